package net.sollazo.compassminimap.client.map;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.sollazo.compassminimap.client.map.cache.MapStorage;
import net.sollazo.compassminimap.client.map.color.TerrainLight;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A read-only map source backed by saved map regions on disk. */
public final class SavedMap implements MapSource {
    /**
     * All state here is touched on the client thread only; background reads hand their result back
     * through Minecraft.execute.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");
    /** How often we look for map regions nobody has asked about recently. */
    private static final long EVICT_INTERVAL_MILLIS = 10_000L;
    /** A map region untouched for this long is dropped to keep memory bounded. */
    private static final long EVICT_IDLE_MILLIS = 60_000L;
    /** How many changed rectangles are remembered. */
    private static final int CHANGE_LOG_SIZE = 4096;

    private final MapStorage storage;
    private final int seaLevel;
    private final Long2ObjectOpenHashMap<ChunkTile> tiles = new Long2ObjectOpenHashMap<>();
    /** Regions that currently have chunk tiles, keyed to when they were last asked about. */
    private final Long2LongOpenHashMap regionLastUse = new Long2LongOpenHashMap();
    /** Regions with a disk read in flight, so concurrent lookups start only one read. */
    private final LongOpenHashSet loadingRegions = new LongOpenHashSet();
    /** Regions whose last read failed — never retry them, just count them complete. */
    private final LongOpenHashSet failedRegions = new LongOpenHashSet();
    private final TerrainLight light = new TerrainLight(false);
    private final TerrainLight groundLight = new TerrainLight(true);

    /** Recent changed rectangles as {version, minX, minZ, maxX, maxZ}, oldest first. */
    private final List<int[]> changes = new ArrayList<>();
    /** The oldest version {@link #changesSince} can still answer from. */
    private int forgottenVersion;

    private int version;
    private long lastEvict = Util.getMillis();
    private boolean closed;
    /** The region rectangle the compass currently displays, as min/max X and Z. */
    private int[] viewRegions;

    public SavedMap(String worldId, String dimension, int layerId, int seaLevel) {
        this.storage = MapStorage.forLayer(worldId, dimension, layerId);
        this.seaLevel = seaLevel;
    }

    @Override
    public ChunkTile tileAt(int chunkX, int chunkZ) {
        if (closed) {
            return null;
        }
        // The first ask for a region starts its read and returns null until the tiles arrive.
        touchRegion(MapStorage.regionKey(chunkX, chunkZ));
        return tiles.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    @Override
    public TerrainLight.Light lightAt(int chunkX, int chunkZ) {
        return light.get(this, chunkX, chunkZ);
    }

    @Override
    public TerrainLight.Light groundLightAt(int chunkX, int chunkZ) {
        return groundLight.get(this, chunkX, chunkZ);
    }

    @Override
    public int seaLevel() {
        return seaLevel;
    }

    /** A saved map never shows sky. */
    @Override
    public boolean showsSky() {
        return false;
    }

    @Override
    public int version() {
        return version;
    }

    @Override
    public boolean changesSince(int versionHandled, MapSource.ChangeVisitor visitor) {
        if (versionHandled >= version) {
            return true;
        }
        // The entries needed were dropped from the log, so the caller must treat everything as
        // changed.
        if (versionHandled < forgottenVersion) {
            return false;
        }
        // Entries are appended in rising version order, so walking from the newest stops at the
        // first one already handled.
        for (int i = changes.size() - 1; i >= 0 && changes.get(i)[0] > versionHandled; i--) {
            int[] change = changes.get(i);
            visitor.changed(change[1], change[2], change[3], change[4]);
        }
        return true;
    }

    /**
     * Tells the source which part of the world the compass displays, so it
     * never drops a region the player is looking at. The rectangle arrives in
     * world blocks and is kept in region units.
     */
    public void setView(double minX, double minZ, double maxX, double maxZ) {
        if (viewRegions == null) {
            viewRegions = new int[4];
        }
        // A region is 32 × 32 chunks of 16 blocks, 512 blocks. The arithmetic shift floors
        // negatives, e.g. -1 → -1, 511 → 0, 512 → 1.
        int regionShift = 4 + MapStorage.REGION_SHIFT; // block to chunk, then chunk to region
        viewRegions[0] = (int) Math.floor(minX) >> regionShift;
        viewRegions[1] = (int) Math.floor(minZ) >> regionShift;
        viewRegions[2] = (int) Math.floor(maxX) >> regionShift;
        viewRegions[3] = (int) Math.floor(maxZ) >> regionShift;
    }

    /**
     * Keys pack region coordinates the way ChunkPos packs chunks. Nothing is in view until setView
     * has been called.
     */
    private boolean inView(long regionKey) {
        int x = ChunkPos.getX(regionKey);
        int z = ChunkPos.getZ(regionKey);
        return viewRegions != null
                && x >= viewRegions[0] && x <= viewRegions[2]
                && z >= viewRegions[1] && z <= viewRegions[3];
    }

    /** Drops map regions nobody has asked about for a while, freeing their tiles. */
    public void tick() {
        long now = Util.getMillis();
        if (closed || now - lastEvict < EVICT_INTERVAL_MILLIS) {
            return;
        }
        lastEvict = now;
        LongArrayList stale = new LongArrayList();
        for (var entry : regionLastUse.long2LongEntrySet()) {
            // Never drop a region the compass is looking at, however idle.
            if (now - entry.getLongValue() >= EVICT_IDLE_MILLIS && !inView(entry.getLongKey())) {
                stale.add(entry.getLongKey());
            }
        }
        for (int i = 0; i < stale.size(); i++) {
            long region = stale.getLong(i);
            // Region coordinates times 32 give the first chunk of the region.
            int baseX = ChunkPos.getX(region) << MapStorage.REGION_SHIFT;
            int baseZ = ChunkPos.getZ(region) << MapStorage.REGION_SHIFT;
            for (int z = baseZ; z < baseZ + 32; z++) {
                for (int x = baseX; x < baseX + 32; x++) {
                    tiles.remove(ChunkPos.asLong(x, z));
                }
            }
            // Touching the region again reads it back from disk.
            regionLastUse.remove(region);
        }
    }

    /**
     * Reads still in flight are discarded on arrival because closed is set. failedRegions is kept.
     */
    public void close() {
        closed = true;
        tiles.clear();
        regionLastUse.clear();
        loadingRegions.clear();
        changes.clear();
        light.clear();
        groundLight.clear();
    }

    @Override
    public String toString() {
        return "regions read " + regionLastUse.size()
                + ", loading " + loadingRegions.size()
                + ", unreadable " + failedRegions.size()
                + ", chunks " + tiles.size()
                + ", version " + version
                + (closed ? ", closed" : "");
    }

    @Override
    public boolean loaded(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        if (closed) {
            return true;
        }
        boolean complete = true;
        // Chunk bounds are inclusive and shift to regions by flooring, e.g. chunks -1..33 cover
        // regions -1..1.
        for (int z = minChunkZ >> MapStorage.REGION_SHIFT; z <= maxChunkZ >> MapStorage.REGION_SHIFT; z++) {
            for (int x = minChunkX >> MapStorage.REGION_SHIFT; x <= maxChunkX >> MapStorage.REGION_SHIFT; x++) {
                long key = ChunkPos.asLong(x, z);
                touchRegion(key);
                // Only regions still reading make the answer incomplete; failed regions count as
                // complete. A region first touched by this call is loading, so the first call over
                // unseen ground returns false.
                complete &= !loadingRegions.contains(key);
            }
        }
        return complete;
    }

    /** Starts reading a region in the background if this is the first ask for it. */
    private void touchRegion(long regionKey) {
        // Only regions whose read finished have a timestamp to refresh; one being read or one that
        // failed is left alone.
        if (regionLastUse.containsKey(regionKey)) {
            regionLastUse.put(regionKey, Util.getMillis());
        } else if (!loadingRegions.contains(regionKey) && !failedRegions.contains(regionKey)) {
            loadingRegions.add(regionKey);
            var minecraft = Minecraft.getInstance();
            // The read completes on another thread, so the result is passed to the client thread
            // before any state changes.
            storage.loadRegionReadOnly(regionKey).whenComplete((tiles, error) ->
                    minecraft.execute(() -> onRegionLoaded(regionKey, tiles, error)));
        }
    }

    /** Absorbs a finished region read on the main thread. */
    private void onRegionLoaded(long regionKey, Long2ObjectMap<ChunkTile> loadedTiles, Throwable error) {
        if (closed) {
            return; // closed while the read was in flight
        }
        loadingRegions.remove(regionKey);
        if (error != null) {
            LOGGER.error("Could not read a saved map region", error);
            // Do not retry a broken file every few frames.
            failedRegions.add(regionKey);
            return;
        }
        // An empty region is still marked as read so it is not read again until evicted; it bumps
        // no version.
        regionLastUse.put(regionKey, Util.getMillis());
        if (loadedTiles.isEmpty()) {
            return;
        }
        // One version per region read; every tile from it carries that version.
        version++;
        for (var entry : loadedTiles.long2ObjectEntrySet()) {
            ChunkTile tile = entry.getValue();
            tile.version = version;
            tiles.put(entry.getLongKey(), tile);
        }
        int baseX = ChunkPos.getX(regionKey) << MapStorage.REGION_SHIFT;
        int baseZ = ChunkPos.getZ(regionKey) << MapStorage.REGION_SHIFT;
        // Records the whole region as an inclusive chunk rectangle, e.g. region (1, -1) covers
        // chunks 32..63 by -32..-1.
        changes.add(new int[] {version, baseX, baseZ, baseX + 31, baseZ + 31});
        if (changes.size() > CHANGE_LOG_SIZE) {
            // A caller at the dropped entry's version still needs only newer entries, which
            // remain, so that version becomes the oldest answerable.
            forgottenVersion = changes.remove(0)[0];
        }
    }
}
