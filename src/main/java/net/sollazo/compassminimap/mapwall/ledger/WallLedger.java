package net.sollazo.compassminimap.mapwall.ledger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sollazo.compassminimap.net.WallProtocol;
import net.sollazo.compassminimap.net.Wire;

/** Galleries, their walls, and which server map holds which picture. */
public final class WallLedger {
    public static final class Wall {
        public final int id;
        public final String dimension;
        public final int originX, originZ, scale;
        public final WallProtocol.Layout layout;
        public final long created;
        // Per frame, in reading order; -1 is empty. Maps and pictures line up by index.
        public final int[] maps;
        public final long[] hashes;
        /** Frames still waiting; saved in the ledger so a restart keeps them. */
        public final List<Integer> waiting = new ArrayList<>();

        Wall(int id, String dimension, int originX, int originZ, int scale,
             WallProtocol.Layout layout, long created, int frames) {
            this.id = id;
            this.dimension = dimension;
            this.originX = originX;
            this.originZ = originZ;
            this.scale = scale;
            this.layout = layout;
            this.created = created;
            this.maps = new int[frames];
            this.hashes = new long[frames];
            Arrays.fill(maps, NO_MAP);
        }

        /** 1-based row and column of frame index, or 0, 0 when there is no such frame. */
        public int[] rowCol(int frame) {
            int index = -1;
            for (int r = 0; r < layout.rows(); r++)
                for (int c = 0; c < layout.cols(); c++)
                    if (layout.has(c, r) && ++index == frame) return new int[] {r + 1, c + 1};
            return new int[] {0, 0};
        }

        public WallProtocol.WallView view() {
            // One map can fill several frames, so each map is counted once.
            int filled = (int) Arrays.stream(maps).filter(m -> m != NO_MAP).distinct().count();
            return new WallProtocol.WallView(id, dimension, originX, originZ, scale, layout,
                    filled, waiting.size(), created);
        }
    }

    public static final class Gallery {
        public final UUID owner;
        public String name;
        public final List<Wall> walls = new ArrayList<>();
        // How many frames reference each server map, and the pictures already in.
        private final Map<Integer, Integer> uses = new HashMap<>();
        private final Map<Long, Integer> byPicture = new HashMap<>();
        /** Maps reserved for this gallery but not placed yet. */
        private int reserved;

        Gallery(UUID owner, String name) {
            this.owner = owner;
            this.name = name;
        }

        public int owned() {
            return uses.size();
        }

        public int reserved() {
            return reserved;
        }

        public Wall wall(int id) {
            for (Wall wall : walls) if (wall.id == id) return wall;
            return null;
        }

        /** The map whose frame carries this picture, or NO_MAP. */
        public int mapWithPicture(long hash) {
            return byPicture.getOrDefault(hash, NO_MAP);
        }
    }

    /** No map in that frame. */
    public static final int NO_MAP = -1;

    /** Format version written by toBytes; read rejects newer ones. */
    private static final int VERSION = 1;
    /** Bounds a count read from the file so a corrupt length is not allocated. */
    private static final int MAX_READ_COUNT = 16 * 1024 * 1024;

    /**
     * Insertion order keeps galleries in a stable order in the saved bytes.
     */
    private final Map<UUID, Gallery> galleries = new LinkedHashMap<>();
    private int nextWallId = 1;
    // Live maps across all galleries, and reserved ones, kept as counters so the server cap is
    // a field read instead of a walk over every gallery.
    private int liveMaps;
    private int reservedMaps;

    /**
     * Every call stores the given name, so the latest name wins.
     */
    public Gallery gallery(UUID owner, String name) {
        var gallery = galleries.computeIfAbsent(owner, id -> new Gallery(id, name));
        gallery.name = name;
        return gallery;
    }

    public Gallery existing(UUID owner) {
        return galleries.get(owner);
    }

    /**
     * This is the figure the server cap is checked against: placed maps plus maps promised but not
     * yet placed.
     */
    public int serverMaps() {
        return liveMaps + reservedMaps;
    }

    public void reserve(Gallery gallery, int maps) {
        gallery.reserved += maps;
        reservedMaps += maps;
    }

    public void release(Gallery gallery, int maps) {
        // Never frees more than the gallery holds, so the counters cannot go below zero.
        int freed = Math.min(maps, gallery.reserved);
        gallery.reserved -= freed;
        reservedMaps -= freed;
    }

    public Wall newWall(String dimension, int originX, int originZ, int scale,
                        WallProtocol.Layout layout, long created) {
        // An id is used up even if the wall is never listed, so ids are not handed out twice.
        return new Wall(nextWallId++, dimension, originX, originZ, scale, layout,
                created, layout.count());
    }

    /** Adds a wall to the end of a gallery's list unless it is already there. */
    public void list(Gallery gallery, Wall wall) {
        if (!gallery.walls.contains(wall)) gallery.walls.add(wall);
    }

    /** Records that a frame shows a picture. */
    public void putFrame(Gallery gallery, Wall wall, int frame, int map, long hash) {
        wall.maps[frame] = map;
        wall.hashes[frame] = hash;
        if (gallery.uses.merge(map, 1, Integer::sum) == 1) {
            liveMaps++;
            gallery.byPicture.putIfAbsent(hash, map);
        }
    }

    /** Removes a wall and reports the maps that lost their last use. */
    public List<Integer> delete(Gallery gallery, Wall wall) {
        List<Integer> freed = new ArrayList<>();
        if (!gallery.walls.remove(wall)) return freed;
        for (int frame = 0; frame < wall.maps.length; frame++) {
            int map = wall.maps[frame];
            if (map == NO_MAP) continue;
            // Maps still used by another wall in the gallery stay owned and are not reported.
            if (gallery.uses.merge(map, -1, Integer::sum) <= 0) {
                gallery.uses.remove(map);
                // Removes the picture entry only while it still points at this map.
                gallery.byPicture.remove(wall.hashes[frame], map);
                liveMaps--;
                freed.add(map);
            }
        }
        return freed;
    }

    /**
     * The field order here must match read exactly. Map ids and origins are zigzag-coded because
     * they can be negative, and NO_MAP is -1. Reservations are not written.
     */
    public byte[] toBytes() {
        var out = new Wire.Writer().varInt(VERSION).varInt(nextWallId).varInt(galleries.size());
        for (var gallery : galleries.values()) {
            out.uuid(gallery.owner).string(gallery.name).varInt(gallery.walls.size());
            for (var wall : gallery.walls) {
                out.varInt(wall.id).string(wall.dimension).zigzag(wall.originX).zigzag(wall.originZ)
                        .varInt(wall.scale);
                wall.layout.write(out);
                out.varLong(wall.created).varInt(wall.maps.length);
                for (int i = 0; i < wall.maps.length; i++)
                    out.zigzag(wall.maps[i]).varLong(wall.hashes[i]);
                out.varInt(wall.waiting.size());
                for (int frame : wall.waiting) out.varInt(frame);
            }
        }
        return out.toBytes();
    }

    public static WallLedger read(byte[] bytes) {
        var in = new Wire.Reader(bytes);
        int version = in.varInt();
        if (version > VERSION) throw new IllegalArgumentException(
                "written by a newer version of the mod");
        var ledger = new WallLedger();
        // Wall ids never start below 1.
        ledger.nextWallId = Math.max(1, in.varInt());
        int galleryCount = in.count(MAX_READ_COUNT);
        for (int g = 0; g < galleryCount; g++) {
            // An owner that appears twice in the file is merged into one gallery.
            var gallery = ledger.gallery(in.uuid(), in.string(64));
            int wallCount = in.count(MAX_READ_COUNT);
            for (int w = 0; w < wallCount; w++) {
                int id = in.varInt();
                String dimension = in.string(256);
                int originX = (int) in.zigzag(), originZ = (int) in.zigzag();
                // Cap the scale read from the file at 4.
                int scale = Math.min(in.varInt(), WallProtocol.MAX_SCALE);
                var layout = WallProtocol.Layout.read(in);
                long created = in.varLong();
                // Each frame count is checked against the layout before any arrays are allocated
                // from it.
                int frames = in.count(MAX_READ_COUNT);
                // A length another field disagrees with is corrupt, not a list to trust.
                if (frames != layout.count())
                    throw new IllegalArgumentException("wall " + id + " has " + frames
                            + " frames for a layout of " + layout.count());
                var wall = new Wall(id, dimension, originX, originZ, scale, layout, created,
                        frames);
                for (int i = 0; i < frames; i++) {
                    int map = (int) in.zigzag();
                    long hash = in.varLong();
                    if (map == NO_MAP) continue;
                    // Use counts, the picture index and liveMaps are not stored in the file.
                    // Replaying every frame here rebuilds them.
                    ledger.putFrame(gallery, wall, i, map, hash);
                }
                // There can be no more waiting entries than frames.
                int waiting = in.count(frames);
                for (int i = 0; i < waiting; i++) {
                    // The bound frames - 1 keeps the index inside wall.maps.
                    int frame = in.count(frames - 1);
                    // Only frames that hold a map are kept waiting.
                    if (wall.maps[frame] != NO_MAP) wall.waiting.add(frame);
                }
                gallery.walls.add(wall);
                ledger.nextWallId = Math.max(ledger.nextWallId, id + 1);
            }
        }
        return ledger;
    }
}
