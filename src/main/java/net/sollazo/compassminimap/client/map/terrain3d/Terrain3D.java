package net.sollazo.compassminimap.client.map.terrain3d;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.compat.CompatGl;
import net.sollazo.compassminimap.client.compat.gl.ColourMesh;
import net.sollazo.compassminimap.client.compat.gl.OffscreenTarget;
import net.sollazo.compassminimap.client.config.MapFilter;
import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.map.MapSource;
import net.sollazo.compassminimap.client.map.block.BlockSprites;
import net.sollazo.compassminimap.client.map.color.Atmosphere;
import net.sollazo.compassminimap.client.map.color.BiomeTints;
import net.sollazo.compassminimap.client.map.color.ColumnColors;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The 3-D view of the map: terrain tiles meshed on a worker thread, kept in a quadtree of levels
 * and drawn with the camera of a {@link View3D}.
 */
@Environment(EnvType.CLIENT)
public final class Terrain3D implements AutoCloseable
{
    /** levels 0..MAX, 64 blocks .. 64 * 2^MAX */
    private static final int MAX_LEVEL = 4;

    /** Scales the distance at which a finer level is wanted. */
    private static final float LOD_PIXELS = 6.0F;

    /** A tile that was split the frame before stays split until it is this much farther away, so it
     *  does not flicker between levels. */
    private static final double SPLIT_HYSTERESIS = 1.25;

    /** Meshes used within this many frames are never given back to keep under {@link #MAX_MESHES}. */
    private static final long RECENT_FRAMES = 600L;

    /** Height range assumed of a tile that has no mesh yet. */
    private static final float UNKNOWN_MIN_Y = -64.0F;

    private static final float UNKNOWN_MAX_Y = 320.0F;

    /** Frames a mesh may go unused before it is given back. */
    private static final long IDLE_FRAMES = 1200L;

    /** The most meshes kept once the idle ones are gone; beyond it the least recently used go. */
    private static final int MAX_MESHES = 1024;

    private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");

    /** One daemon thread that meshes tiles off the render thread. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        var thread = new Thread(task, "compassminimap-mesher");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });

    /** Used only on the worker thread. */
    private static final RunMesher WORKER_MESHER = new RunMesher();

    /** Positions and colours of one surface's vertices. */
    @Environment(EnvType.CLIENT)
    private static final class Vertices
    {
        final FloatArrayList positions = new FloatArrayList();
        final IntArrayList colours = new IntArrayList();

        void clear()
        {
            positions.clear();
            colours.clear();
        }

        void add(float x, float y, float z, int argb)
        {
            this.positions.add(x);
            this.positions.add(y);
            this.positions.add(z);
            this.colours.add(argb);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Workspace
    {
        final RunGrid grid = new RunGrid();

        final Vertices solid = new Vertices();

        final Vertices water = new Vertices();

        final Vertices glow = new Vertices();

        /** The height range actually meshed. */
        float minY;
        float maxY;

        int level;
        int x;
        int z;

        /** Epoch at schedule time: a result from an older epoch is dropped. */
        int epoch;

        /** A change landed under this tile while it was being meshed. */
        boolean stale;

        boolean failed;

        void mesh()
        {
            this.solid.clear();
            this.water.clear();
            this.glow.clear();
            this.minY = Float.POSITIVE_INFINITY;
            this.maxY = Float.NEGATIVE_INFINITY;

            // A failure loses only this tile; it is installed without buffers.
            try
            {
                WORKER_MESHER.mesh(this.grid,
                    (x, y, z, argb) -> record(this.solid, x, y, z, argb),
                    (x, y, z, argb) -> record(this.water, x, y, z, argb),
                    (x, y, z, argb) -> record(this.glow, x, y, z, argb));
            } catch(RuntimeException e)
            {
                this.failed = true;
                LOGGER.error("Could not build a 3D map mesh", e);
            }
        }

        private void record(Vertices surface, float x, float y, float z, int argb)
        {
            // The range covers solid, water and glow vertices alike. With no vertices it stays at
            // the infinities set in mesh().
            this.minY = Math.min(this.minY, y);
            this.maxY = Math.max(this.maxY, y);
            surface.add(x, y, z, argb);
        }
    }

    @Environment(EnvType.CLIENT)
    private record Request(int level, int x, int z, int priority, double distance)
    {
        /** Never built. */
        static final int MISSING = 0;

        /** Built and gone stale. */
        static final int CHANGED = 1;

        /** Not yet in view, requested ahead of time. */
        static final int AHEAD = 2;
    }

    /**
     * One tile's mesh at {@code (level, x, z)} in tile-grid coordinates; a tile spans
     * {@code 64 << level} blocks.
     */
    @Environment(EnvType.CLIENT)
    private static final class TileMesh
    {
        final int level;
        final int x;
        final int z;

        final ColourMesh solid;

        final ColourMesh water;

        /** The glow pass, or {@code null} if the tile has none. */
        final ColourMesh glow;

        /** The height range of the vertices actually uploaded. */
        final float minY;
        final float maxY;

        /** Frame it was last asked for; unused meshes give their memory back ({@link #releaseIdle}). */
        long used;

        /** The terrain under it changed since it was meshed; build it again, keep the old one meanwhile. */
        boolean dirty;

        TileMesh(int level, int x, int z, ColourMesh solid, ColourMesh water, ColourMesh glow, float minY, float maxY)
        {
            this.level = level;
            this.x = x;
            this.z = z;
            this.solid = solid;
            this.water = water;
            this.glow = glow;
            this.minY = minY;
            this.maxY = maxY;
        }

        /** Whether there is solid or water to draw. */
        boolean drawn()
        {
            return this.solid != null || this.water != null;
        }

        void close()
        {
            if(this.solid != null)
                this.solid.close();
            if(this.water != null)
                this.water.close();
            if(this.glow != null)
                this.glow.close();
        }
    }

    private final long budgetNanos;

    private final RunSampler sampler = new RunSampler();

    /** Workspaces available for meshing at once. */
    private static final int WORKSPACES = 3;

    private final ArrayDeque<Workspace> free = new ArrayDeque<>();

    private final List<Workspace> flying = new ArrayList<>();

    /** Workspaces the worker has finished, waiting to be installed on the render thread. */
    private final ConcurrentLinkedQueue<Workspace> finished = new ConcurrentLinkedQueue<>();

    /** Incremented by anything that closes every tile. */
    private int epoch;

    private final BlockSprites sprites = BlockSprites.shared();

    private final Long2ObjectOpenHashMap<TileMesh>[] meshes = new Long2ObjectOpenHashMap[MAX_LEVEL + 1];

    /** Tiles already considered this frame, so that each is requested once. */
    private final LongOpenHashSet asked[] = new LongOpenHashSet[MAX_LEVEL + 1];

    /** The tiles that were split the frame before this one; swapped with [split] rather than copied. */
    private LongOpenHashSet[] wasSplit = new LongOpenHashSet[MAX_LEVEL + 1];

    private LongOpenHashSet[] split = new LongOpenHashSet[MAX_LEVEL + 1];

    private final List<TileMesh> shown = new ArrayList<>();

    private final List<Request> builds = new ArrayList<>();

    private final FrustumIntersection frustum = new FrustumIntersection();

    private MapSource source;

    /** The source version whose changes have been handled. */
    private int processedVersion;

    private ColumnColors.Palette palette;
    private MapFilter filter;

    /** BiomeTints generation the meshes were built with. */
    private int tintGeneration;

    private View3D view;

    private long frame;

    /** Holds this frame's terrain before it is laid over the GUI. Created lazily and recreated when
     *  the size changes. */
    private OffscreenTarget screen;

    private boolean offscreen;

    public Terrain3D(long budgetNanos)
    {
        this.budgetNanos = budgetNanos;

        for(var i = 0; i < WORKSPACES; i++)
            this.free.add(new Workspace());

        for(var l = 0; l <= MAX_LEVEL; l++)
        {
            this.meshes[l] = new Long2ObjectOpenHashMap<>();
            this.asked[l] = new LongOpenHashSet();
            this.wasSplit[l] = new LongOpenHashSet();
            this.split[l] = new LongOpenHashSet();
        }
    }

    public void update(MapSource source, View3D view, int pixelsPerBlock, MapFilter filter)
    {
        // Order matters here. sync may close meshes and clear shown before select refills it,
        // build installs into this frame's shown list, and releaseIdle runs last so it sees this
        // frame's used marks.
        this.frame += 1;
        var deadline = System.nanoTime() + this.budgetNanos;

        // More than one pixel per block selects the textured palette, and a palette change closes
        // every mesh in sync.
        this.sync(source, pixelsPerBlock > 1 ? ColumnColors.Palette.TEXTURED : ColumnColors.Palette.MAP, filter);
        this.view = view;

        this.select();
        this.build(deadline);
        this.releaseIdle();
    }

    /** Closes or marks the meshes that no longer match the source, palette, filter or biome tints. */
    private void sync(MapSource source, ColumnColors.Palette palette, MapFilter filter)
    {
        // A new source, or a map version newer than the one already handled, closes every mesh.
        // Smaller changes below are only marked dirty, so the old meshes keep being drawn.
        if(source != this.source || this.processedVersion < source.mapVersion())
        {
            this.closeMeshes();
            this.source = source;
            this.processedVersion = source.version();
        }
        if(palette != this.palette || filter != this.filter)
        {
            this.palette = palette;
            this.filter = filter;
            this.closeMeshes();
        }
        if(this.tintGeneration != BiomeTints.generation())
        {
            this.tintGeneration = BiomeTints.generation();
            this.markAllDirty();
        }
        if(this.processedVersion != source.version())
        {
            if(!source.changesSince(this.processedVersion, this::markChanged))
                // The changes since processedVersion are not known: rebuild everything.
                this.markAllDirty();
            this.processedVersion = source.version();
        }
    }

    /**
     * Marks, rather than closes, the tiles over the changed chunks and their surrounding ring: the old
     * mesh stays drawn until the new one arrives.
     */
    private void markChanged(int x0, int z0, int x1, int z1)
    {
        for(var l = 0; l <= MAX_LEVEL; l++)
        {
            var size = 64 << l;
            // The ring is 16 << l blocks, the same pad build uses when it checks for loaded
            // chunks, so every tile whose meshed area reaches a changed chunk is marked. Example
            // at level 1: size 128 and pad 32; chunk 3 covers blocks 48..63, which widens to
            // 16..95, so only tile 0 is marked.
            var pad = 1 << (4 + l);
            var tx0 = Math.floorDiv((x0 << 4) - pad, size);
            var tz0 = Math.floorDiv((z0 << 4) - pad, size);
            var tx1 = Math.floorDiv((x1 << 4) + 15 + pad, size);
            var tz1 = Math.floorDiv((z1 << 4) + 15 + pad, size);
            for(var tz = tz0; tz <= tz1; tz++)
                for(var tx = tx0; tx <= tx1; tx++)
                {
                    var meshTile = this.meshes[l].get(ChunkPos.asLong(tx, tz));
                    if(meshTile != null)
                        meshTile.dirty = true;
                }
            // Tiles in flight are flagged as well, because their grids were filled before the
            // change.
            for(var work : this.flying)
                if(work.level == l && work.x >= tx0 && work.x <= tx1 && work.z >= tz0 && work.z <= tz1)
                    work.stale = true;
        }
    }

    private void markAllDirty()
    {
        // A workspace in flight was filled before this change; marking it stale makes install flag
        // the new mesh dirty.
        for(var work : this.flying)
            work.stale = true;
        for(var tiles : this.meshes)
            for(var tile : tiles.values())
                tile.dirty = true;
    }

    /**
     * Picks the tiles shown this frame and fills the build requests, walking the quadtree down from
     * the coarsest level.
     */
    private void select()
    {
        this.shown.clear();
        this.builds.clear();
        for(var set : this.asked)
            set.clear();
        // Last frame's parents become this frame's: cleared and repopulated as [split] below.
        var old = this.wasSplit;
        this.wasSplit = this.split;
        this.split = old;
        for(var set : this.split)
            set.clear();
        this.frustum.set(new Matrix4f(this.view.projection()).mul(this.view.view()));

        // Coarsest tiles covering the reach around the view.
        var size = 1024;
        var x0 = Math.floorDiv(Mth.floor(this.view.x() - this.view.reach()), size);
        var z0 = Math.floorDiv(Mth.floor(this.view.z() - this.view.reach()), size);
        var x1 = Math.floorDiv(Mth.floor(this.view.x() + this.view.reach()), size);
        var z1 = Math.floorDiv(Mth.floor(this.view.z() + this.view.reach()), size);
        for(var z = z0; z <= z1; z++)
            for(var x = x0; x <= x1; x++)
                this.visit(MAX_LEVEL, x, z);

        // Missing tiles sort before changed ones, and tiles requested ahead come last; within each
        // group the nearest come first.
        this.builds.sort(Comparator.comparingInt(Request::priority).thenComparingDouble(Request::distance));
    }

    /**
     * Quadtree recursion: a tile is split when a finer level is wanted at its distance, and drawn
     * itself while its children are not all ready.
     */
    private void visit(int level, int x, int z)
    {
        var distance = this.distance(level, x, z);
        if(distance < 0)
            return;

        var key = ChunkPos.asLong(x, z);
        var lodDistance = this.lodDistance(level, x, z);
        // Dividing by SPLIT_HYSTERESIS makes a tile that was split last frame look nearer. It
        // therefore stays split until it is 1.25 times farther than the distance that first split
        // it.
        var split = level > 0 && wantedLevel(this.wasSplit[level].contains(key) ? lodDistance / SPLIT_HYSTERESIS : lodDistance) < level;
        var drawn = this.prepare(level, x, z, distance, split);

        // Not built yet: show whatever finer meshes already exist under it meanwhile.
        if(!drawn && level > 0 && !split)
        {
            // Bits 0 and 1 of i pick the four children (0,0), (1,0), (0,1) and (1,1) at twice the
            // parent's coordinates.
            for(var i = 0; i < 4; i++)
                this.standIn(level - 1, x * 2 + (i & 1), z * 2 + (i >> 1));
            return;
        }

        if(split)
        {
            var covered = true;
            for(var i = 0; i < 4; i++)
            {
                var childX = x * 2 + (i & 1);
                var childZ = z * 2 + (i >> 1);
                var childDistance = this.distance(level - 1, childX, childZ);
                // A child outside the frustum or the reach does not count against covered, since
                // it would not be drawn anyway.
                if(childDistance >= 0)
                    covered &= this.prepare(level - 1, childX, childZ, childDistance, false);
                else
                {
                    // Out of view but within reach: request it ahead of time.
                    var ahead = this.lodDistance(level - 1, childX, childZ);
                    if(ahead <= this.view.reach())
                        this.prepare(level - 1, childX, childZ, ahead, true);
                }
            }
            // Split once the children are ready, or when there is no parent mesh to show meanwhile.
            if(covered || !drawn)
            {
                this.split[level].add(key);
                for(var i = 0; i < 4; i++)
                    this.visit(level - 1, x * 2 + (i & 1), z * 2 + (i >> 1));
                return;
            }
        }
        if(drawn)
        {
            var tile = this.meshes[level].get(ChunkPos.asLong(x, z));
            // A built mesh with neither solid nor water stays in meshes so it is not requested
            // again, but it is never drawn.
            if(tile.drawn())
                this.shown.add(tile);
        }
    }

    /** Shows the finest meshes already built under a tile that has none of its own. */
    private void standIn(int level, int x, int z)
    {
        if(this.distance(level, x, z) < 0)
            return;
        var tile = this.meshes[level].get(ChunkPos.asLong(x, z));
        if(tile != null)
        {
            tile.used = this.frame;
            if(tile.drawn())
                this.shown.add(tile);
        } else if(level > 0)
        {
            for(var i = 0; i < 4; i++)
                this.standIn(level - 1, x * 2 + (i & 1), z * 2 + (i >> 1));
        }
    }

    /** Horizontal distance to the tile combined with the view's height above the ground; picks the level. */
    private double lodDistance(int level, int x, int z)
    {
        var size = 64 << level;
        var boxX0 = (double)x * size - this.view.x();
        var boxZ0 = (double)z * size - this.view.z();
        // This is the same per-axis gap as in distance(), but the vertical part is the view's
        // height above groundY, not the tile's height range. A high view therefore picks coarser
        // levels even straight overhead.
        var distanceX = Math.max(0, Math.max(boxX0, -(boxX0 + size)));
        var distanceZ = Math.max(0, Math.max(boxZ0, -(boxZ0 + size)));
        var distanceY = Math.max(0, this.view.y() - this.view.groundY());
        return Math.sqrt(distanceX * distanceX + distanceY * distanceY + distanceZ * distanceZ);
    }

    private int wantedLevel(double distanceFromAnchor)
    {
        var windows = LOD_PIXELS * distanceFromAnchor / this.view.focalPixels();
        // windows = LOD_PIXELS * distance / focalPixels, and the level is floor(log2(windows)),
        // capped at MAX_LEVEL. With focalPixels 600, 200 blocks gives 2 and level 1, and 400
        // blocks gives 4 and level 2; anything under 2 stays at level 0.
        return windows < 2 ? 0 : Math.min(MAX_LEVEL, Mth.floor(Math.log(windows) / Math.log(2)));
    }

    /**
     * Distance from the view to the tile's box, or -1 when the box is outside the frustum or the reach.
     * A tile without a mesh is assumed to span {@link #UNKNOWN_MIN_Y}..{@link #UNKNOWN_MAX_Y}.
     */
    private double distance(int level, int x, int z)
    {
        var size = 64 << level;
        // Boxes are measured relative to the view, the same space place() draws tiles in, so the
        // frustum built from projection * view applies to them directly.
        var boxX0 = (double)x * size - this.view.x();
        var boxZ0 = (double)z * size - this.view.z();
        var boxX1 = boxX0 + size;
        var boxZ1 = boxZ0 + size;
        var mesh = this.meshes[level].get(ChunkPos.asLong(x, z));
        // Only a drawn mesh's height range is used. An empty or failed build leaves minY and maxY
        // infinite or partial.
        var hasMesh = mesh != null && mesh.drawn();
        var y0 = (hasMesh ? mesh.minY : UNKNOWN_MIN_Y) - this.view.y();
        var y1 = (hasMesh ? mesh.maxY : UNKNOWN_MAX_Y) - this.view.y();
        if(!this.frustum.testAab((float)boxX0, (float)y0, (float)boxZ0, (float)boxX1, (float)y1, (float)boxZ1))
            return -1;
        // On each axis the gap is zero when the view lies within the box's span, and otherwise it
        // is the distance to the nearer face.
        var distanceX = Math.max(0, Math.max(boxX0, -boxX1));
        var distanceY = Math.max(0, Math.max(y0, -y1));
        var distanceZ = Math.max(0, Math.max(boxZ0, -boxZ1));
        var distance = Math.sqrt(distanceX * distanceX + distanceY * distanceY + distanceZ * distanceZ);
        return distance > this.view.reach() ? -1 : distance;
    }

    /** Marks the tile used, requests a build if it is missing or dirty, and tells whether it has a mesh. */
    private boolean prepare(int level, int x, int z, double distance, boolean ahead)
    {
        var key = ChunkPos.asLong(x, z);
        // A tile can be prepared twice in one frame, first as the child of a split parent and then
        // in its own visit; the asked set keeps that to one build request.
        var first = this.asked[level].add(key);
        var tile = this.meshes[level].get(key);
        if(tile != null)
            tile.used = this.frame;

        if((tile == null || tile.dirty) && first)
        {
            var priority = ahead ? Request.AHEAD : tile == null ? Request.MISSING : Request.CHANGED;
            this.builds.add(new Request(level, x, z, priority, distance));
        }
        return tile != null;
    }

    private void build(long deadline)
    {
        var builtThisFrame = false;
        Workspace result;
        // At least one finished result is installed per frame even when the deadline has already
        // passed, so installs always make progress; after that the time budget ends the loop.
        while(!(builtThisFrame && System.nanoTime() >= deadline) && (result = this.finished.poll()) != null)
        {
            this.install(result);
            builtThisFrame = true;
        }

        builtThisFrame = false;
        for(var request : this.builds)
        {
            // At most WORKSPACES tiles are in flight at once. As with installs, one request is
            // always dispatched before the deadline is checked.
            if(this.free.isEmpty() || (builtThisFrame && System.nanoTime() >= deadline))
                return;
            // Already being meshed: skip it rather than stop.
            if(this.flying(request.level(), request.x(), request.z()))
                continue;

            // Only tiles whose chunks, with the surrounding ring, are loaded are meshed.
            var size = 64 << request.level();
            var pad = 16 << request.level();
            var minChunkX = Math.floorDiv(request.x() * size - pad, 16);
            var minChunkZ = Math.floorDiv(request.z() * size - pad, 16);
            var maxChunkX = Math.floorDiv((request.x() + 1) * size + pad, 16);
            var maxChunkZ = Math.floorDiv((request.z() + 1) * size + pad, 16);
            if(!this.source.loaded(minChunkX, minChunkZ, maxChunkX, maxChunkZ))
                continue;

            var work = this.free.poll();
            work.level = request.level();
            work.x = request.x();
            work.z = request.z();
            work.epoch = this.epoch;
            work.stale = false;
            work.failed = false;
            // The grid is filled here on the render thread, and the worker then reads only this
            // workspace. Because there is a single worker thread, one shared RunMesher serves
            // every tile.
            this.sampler.fill(work.grid, this.source, request.level(), request.x(), request.z(), this.palette, this.filter, this.sprites);
            this.flying.add(work);
            WORKER.execute(() -> {
                work.mesh();
                this.finished.add(work);
            });
            builtThisFrame = true;
        }
    }

    private boolean flying(int level, int x, int z)
    {
        for(var work : this.flying)
            if(work.level == level && work.x == x && work.z == z && work.epoch == this.epoch)
                return true;
        return false;
    }

    private void install(Workspace result)
    {
        // The workspace goes back to the pool before the epoch check, so a result dropped as
        // outdated still frees its slot.
        this.flying.remove(result);
        this.free.add(result);

        // closeMeshes bumped the epoch after this tile was scheduled, so its source, palette or
        // filter no longer apply.
        if(result.epoch != this.epoch)
            return;

        // A failed mesh is installed without buffers, so that it is not requested again every frame.
        var solid = result.failed ? null : upload(result.solid);
        var water = result.failed ? null : upload(result.water);
        var glow = result.failed ? null : upload(result.glow);
        var tile = new TileMesh(result.level, result.x, result.z, solid, water, glow, result.minY, result.maxY);
        // A new mesh counts as used this frame, so releaseIdle cannot close it before it is asked
        // for.
        tile.used = this.frame;
        // Changed while it was being meshed: build it again.
        tile.dirty = result.stale;

        var previous = this.meshes[result.level].put(ChunkPos.asLong(result.x, result.z), tile);
        if(previous != null)
        {
            // install runs after select has filled shown, so the replaced mesh may already be
            // queued for this frame. It is swapped out or dropped here before previous.close(),
            // otherwise draw would use a closed mesh.
            var at = this.shown.indexOf(previous);
            if(at >= 0)
            {
                if(tile.drawn())
                    this.shown.set(at, tile);
                else
                    this.shown.remove(at);
            }
            previous.close();
        }
    }

    private static ColourMesh upload(Vertices surface)
    {
        var vertices = surface.colours.size();
        if(vertices == 0)
            return null;
        var builder = ColourMesh.builder();
        // elements() is the backing array and can be longer than the list, so the vertex count
        // comes from colours; positions holds three floats per vertex.
        var positions = surface.positions.elements();
        var colours = surface.colours.elements();
        for(var i = 0; i < vertices; i++)
            builder.vertex(positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2], colours[i]);
        return builder.build();
    }

    /** Draws the terrain into an offscreen target first, then lays that over the GUI. */
    public void drawOnScreen(GuiGraphics graphics, float partialTick)
    {
        var mc = Minecraft.getInstance();
        var width = mc.getMainRenderTarget().width;
        var height = mc.getMainRenderTarget().height;
        if(this.screen == null || this.screen.width != width || this.screen.height != height)
        {
            if(this.screen != null)
                this.screen.close();
            this.screen = OffscreenTarget.create(width, height, true);
        }
        this.screen.clear();
        this.offscreen = true;
        try
        {
            this.draw(partialTick);
        } finally
        {
            // The main target is rebound even if draw throws, so the GUI is not left drawing into
            // the offscreen target.
            this.offscreen = false;
            CompatGl.bindMainTarget();
        }
        // The target holds premultiplied colour: GL_ONE, GL_ONE_MINUS_SRC_ALPHA.
        var blit = GuiShapes.beginTextured(graphics, this.screen.colorTextureId());
        CompatGl.blendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        blit.quad(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0, 1, 1, 0, -1).end();
        CompatGl.defaultBlendFunc();
    }

    public void draw(float partialTick)
    {
        if(this.shown.isEmpty() || this.source == null)
            return;
        var atmosphere = Atmosphere.now(this.source, partialTick);

        // White leaves the solid pass untinted when the atmosphere is not visible.
        var tint = atmosphere.visible() ? atmosphere.iconColor(0) : 0xFFFFFFFF;

        CompatGl.enableDepthTest();
        CompatGl.depthFunc(GL11.GL_LEQUAL);
        CompatGl.depthMask(true);
        CompatGl.disableBlend();
        CompatGl.enableCull();
        Compat.clear(GL11.GL_DEPTH_BUFFER_BIT);

        // Tint the solid pass with the sky's colour.
        CompatGl.shaderColor((tint >> 16 & 0xFF) / 255.0F, (tint >> 8 & 0xFF) / 255.0F, (tint & 0xFF) / 255.0F, 1.0F);

        var model = new Matrix4f();
        for(var tile : this.shown)
        {
            if(tile.solid != null)
                tile.solid.draw(this.place(model, tile), this.view.projection());
        }

        // Water is blended and tests depth without writing it.
        CompatGl.enableBlend();
        if(this.offscreen)
            // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA for colour; GL_ONE, GL_ONE_MINUS_SRC_ALPHA for alpha
            CompatGl.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        else
            CompatGl.defaultBlendFunc();
        CompatGl.depthMask(false);
        for(var tile : this.shown)
        {
            if(tile.water != null)
                tile.water.draw(this.place(model, tile), this.view.projection());
        }

        // The glow is added on top, depth-tested and offset towards the camera.
        var glow = atmosphere.visible() ? atmosphere.glow() : 0;
        // The glow pass runs only when the glow colour has nonzero alpha. Depth writes are still
        // off from the water pass.
        if(glow >>> 24 > 0)
        {
            CompatGl.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
            CompatGl.shaderColor((glow >> 16 & 0xFF) / 255.0F, (glow >> 8 & 0xFF) / 255.0F, (glow & 0xFF) / 255.0F, (glow >>> 24) / 255.0F);
            CompatGl.polygonOffset(-1.0F, -10.0F);
            CompatGl.enablePolygonOffset();
            for(var tile : this.shown)
            {
                if(tile.glow != null)
                    tile.glow.draw(this.place(model, tile), this.view.projection());
            }
            // The offset and blend are reset so they do not carry into later drawing.
            CompatGl.polygonOffset(0.0F, 0.0F);
            CompatGl.disablePolygonOffset();
            CompatGl.defaultBlendFunc();
        }

        CompatGl.depthMask(true);
        CompatGl.disableBlend();
        CompatGl.shaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // Depth is cleared again and the tint reset so later drawing is neither tested against the
        // terrain nor tinted.
        Compat.clear(GL11.GL_DEPTH_BUFFER_BIT);
        CompatGl.enableCull();
    }

    private Matrix4f place(Matrix4f model, TileMesh tile)
    {
        var size = 64 << tile.level;
        var eyeX = (double)tile.x * size - this.view.x();
        var eyeZ = (double)tile.z * size - this.view.z();
        // Vertices are local to the tile's corner horizontally but keep their own height, so only
        // the horizontal origin moves, and y is shifted by the view's height. Example: a level 1
        // tile at x 3 starts at block 384.
        return model.set(this.view.view()).translate((float)eyeX, (float)-this.view.y(), (float)eyeZ);
    }

    /**
     * Gives back meshes unused for {@link #IDLE_FRAMES}, then, while over {@link #MAX_MESHES}, the least
     * recently used ones that have not been used within {@link #RECENT_FRAMES}.
     */
    private void releaseIdle()
    {
        var total = 0;
        for(var tiles : this.meshes)
        {
            // Tiles in shown were marked used this frame, so neither pass here closes a mesh that
            // draw is about to use.
            tiles.values().removeIf(tile -> {
                var idle = this.frame - tile.used > IDLE_FRAMES;
                if(idle)
                    tile.close();
                return idle;
            });
            total += tiles.size();
        }
        if(total <= MAX_MESHES)
            return;

        var oldest = Long.MAX_VALUE;
        for(var tiles : this.meshes)
            for(var tile : tiles.values())
                oldest = Math.min(oldest, tile.used);
        // If even the oldest mesh was used within RECENT_FRAMES, nothing may go, so the sort is
        // skipped.
        if(this.frame - oldest < RECENT_FRAMES)
            return;

        var ranked = new ArrayList<TileMesh>(total);
        for(var tiles : this.meshes)
            ranked.addAll(tiles.values());
        ranked.sort(Comparator.comparingLong(tile -> tile.used));
        for(var i = 0; i < total - MAX_MESHES; i++)
        {
            var tile = ranked.get(i);
            // The list is sorted by last use, so the first recent mesh ends the pass, and the
            // count may stay above MAX_MESHES.
            if(this.frame - tile.used < RECENT_FRAMES)
                return;
            this.meshes[tile.level].remove(ChunkPos.asLong(tile.x, tile.z));
            tile.close();
        }
    }

    private void closeMeshes()
    {
        // Results still on the worker carry the old epoch and are dropped by install.
        this.epoch += 1;
        for(var tiles : this.meshes)
        {
            for(var tile : tiles.values())
                tile.close();
            tiles.clear();
        }
        this.shown.clear();
    }

    @Override
    public void close()
    {
        this.closeMeshes();
        if(this.screen != null)
        {
            this.screen.close();
            this.screen = null;
        }
        this.source = null;
        this.palette = null;
        this.filter = null;
    }

    /** The number of built meshes that have something to draw. */
    public int builtMeshes()
    {
        var count = 0;
        for(var tiles : this.meshes)
            for(var tile : tiles.values())
                if(tile.drawn())
                    count++;
        return count;
    }
}
