package net.sollazo.compassminimap.client.map;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sollazo.compassminimap.client.helpers.Perf;
import net.sollazo.compassminimap.client.map.cache.CaveDetector;
import net.sollazo.compassminimap.client.map.cache.ChunkScanner;
import net.sollazo.compassminimap.client.map.cache.MapStorage;
import net.sollazo.compassminimap.client.map.color.TerrainLight;
import net.sollazo.compassminimap.client.platform.Events;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Store of scanned chunk tiles for the current level.
 *
 * Tiles live in layers: the surface plane in one, and one further plane
 * per 16-block level when the player is under a ceiling or in a cave.
 * Loaded chunks are scanned into the shown layer within a time budget
 * per tick; region data is loaded, saved and evicted through storage.
 */
public final class MapCache implements MapSource {

    private static final MapCache INSTANCE = new MapCache();

    private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");

    /** The shown layer's number for the open sky. */
    public static final int SURFACE = Integer.MIN_VALUE;

    /** Block height of one dig level. */
    public static final int LAYER_HEIGHT = 16;

    /** How far past a level's edge the player may move before the shown level changes. */
    private static final int LAYER_HYSTERESIS = 2;

    /** Share of each tick for scanning chunks inside a presentation area. */
    private static final long VISIBLE_BUDGET_NANOS = 4_000_000;

    /** Share of each tick for background scanning. */
    private static final long BACKGROUND_BUDGET_NANOS = 500_000;

    /** Background chunks (re-)scanned per tick. */
    private static final int REFRESH_BUDGET = 3;

    /** Radius in chunks around the player that is rescanned in turn. */
    private static final int REFRESH_RADIUS = 4;

    /** Ticks after loading before a chunk is queued for scanning again. */
    private static final int SETTLE_TICKS = 40;

    /** Offsets around the player, sorted outward, so `% size` walks them repeatedly. */
    private static final int[][] REFRESH_ORDER = spiral(REFRESH_RADIUS);

    /** Number of recent changes remembered for incremental redraws. */
    private static final int CHANGE_LOG_SIZE = 32768;

    /** Ticks between incremental saves of this session's changes. */
    private static final int SAVE_INTERVAL_TICKS = 600;

    /** Ticks between evictions of out-of-reach map data. */
    private static final int EVICT_INTERVAL_TICKS = 200;

    /** Ticks a region may go unneeded before its data leaves memory. */
    private static final int EVICT_IDLE_TICKS = 20 * 60;

    /** Regions around the player's region that the shown layer never evicts. */
    private static final int KEEP_RADIUS = 1;

    /**
     * Per-layer tile store. A region key is in regionLastUse only once its saved data has been
     * merged; loadingRegions holds regions whose load is still running, and failedRegions holds
     * regions whose load failed. dirtyRegions holds regions with changes not yet written.
     */
    private static final class Layer {
        final int id;
        final Long2ObjectOpenHashMap<ChunkTile> tiles = new Long2ObjectOpenHashMap<>();
        final LongOpenHashSet dirtyRegions = new LongOpenHashSet();
        final Long2LongOpenHashMap regionLastUse = new Long2LongOpenHashMap();
        final LongOpenHashSet loadingRegions = new LongOpenHashSet();
        final LongOpenHashSet failedRegions = new LongOpenHashSet();
        final MapStorage storage;

        Layer(int id, MapStorage storage) {
            this.id = id;
            this.storage = storage;
        }
    }

    private final Int2ObjectOpenHashMap<Layer> layers = new Int2ObjectOpenHashMap<>();

    /**
     * Linked set: no duplicates, and chunks are iterated in insertion order.
     */
    private final LongLinkedOpenHashSet pending = new LongLinkedOpenHashSet();

    /**
     * Chunks scanned before all their neighbours were loaded; they are
     * queued again when a neighbour loads.
     */
    private final LongOpenHashSet incomplete = new LongOpenHashSet();

    /** Freshly loaded chunks, with the tick at which each is queued again. */
    private final LongArrayFIFOQueue settling = new LongArrayFIFOQueue();
    private final LongArrayFIFOQueue settleTicks = new LongArrayFIFOQueue();

    private final TerrainLight light = new TerrainLight(false);
    private final TerrainLight groundLight = new TerrainLight(true);

    private final ChunkScanner scanner = new ChunkScanner();
    private final CaveDetector caves = new CaveDetector();

    /**
     * Four ints per log entry: min chunk x, min chunk z, max chunk x, max chunk z.
     */
    private final int[] changeAreas = new int[CHANGE_LOG_SIZE * 4];
    private final int[] changeVersions = new int[CHANGE_LOG_SIZE];
    private int changeCount;

    /** The version of the last wholesale change; older changes cannot be replayed. */
    private int globalChangeVersion;

    private ChunkTile scratch = new ChunkTile();

    /** Screen areas currently presented; the shown layer keeps their data from eviction. */
    public enum View { MINIMAP, WORLD_MAP }

    /**
     * Indexed by View ordinal; null means the view is not presented.
     */
    private final int[][] views = new int[View.values().length][];
    private final LongArrayList visible = new LongArrayList();

    private ClientLevel level;

    /** The shown layer; null until the first tick in a level. */
    private Layer layer;

    /** Bumps on every reset; region loads from an older session are ignored. */
    private int session;

    private boolean stopped;

    private int version;
    private int refreshCursor;

    private int saveTimer;
    private long ticks;

    private MapCache() {
    }

    public static MapCache get() {
        return INSTANCE;
    }

    public static void register() {
        Events.CHUNK_LOAD.add(INSTANCE::onChunkLoad);
        // An unloaded chunk is no longer re-queued when a neighbour loads.
        Events.CHUNK_UNLOAD.add((level, chunk) -> INSTANCE.incomplete.remove(chunk.getPos().toLong()));
        Events.TICK.add(mc -> {
            if (Perf.MAP_OFF) {
                return;
            }

            long t = Perf.start();
            INSTANCE.tick(mc);
            Perf.end("cache.tick", t);
        });
        Events.DISCONNECT.add(mc -> INSTANCE.reset(null));
        Events.STOPPING.add(mc -> {
            // Set before the reset, so later ticks do nothing.
            INSTANCE.stopped = true;
            INSTANCE.reset(null);
            // Flush pending region writes before the game exits.
            MapStorage.flush();
        });
    }

    /**
     * Registers a screen area by its corners in block coordinates,
     * snapped to chunk granularity.
     */
    public void setView(View view, double minX, double minZ, double maxX, double maxZ) {
        int[] rect = views[view.ordinal()];

        if (rect == null) {
            rect = new int[4];
            views[view.ordinal()] = rect;
        }

        // Floor first, then an arithmetic shift, so negative coordinates round down. For example,
        // -0.5 floors to -1, which is chunk -1.
        rect[0] = Mth.floor(minX) >> 4;
        rect[1] = Mth.floor(minZ) >> 4;
        rect[2] = Mth.floor(maxX) >> 4;
        rect[3] = Mth.floor(maxZ) >> 4;
    }

    public void clearView(View view) {
        views[view.ordinal()] = null;
    }

    private boolean inView(int chunkX, int chunkZ) {
        for (int[] rect : views) {
            // Bounds are inclusive on every side.
            if (rect != null && chunkX >= rect[0] && chunkX <= rect[2] && chunkZ >= rect[1] && chunkZ <= rect[3]) {
                return true;
            }
        }

        return false;
    }

    /** Bumps on every stored map change. */
    @Override
    public int version() {
        return version;
    }

    /** Two-entry memo for repeated tile lookups. */
    private long memoKeyA = Long.MIN_VALUE, memoKeyB = Long.MIN_VALUE;
    private ChunkTile memoA, memoB;
    private boolean memoToggle;

    @Override
    public ChunkTile tileAt(int chunkX, int chunkZ) {
        long key = ChunkPos.asLong(chunkX, chunkZ);

        // Memo hits skip touchRegion, so repeated lookups of one chunk do not restamp its region.
        // A memoised null stays until clearMemo, so every path that adds or drops tiles must clear
        // it.
        if (key == memoKeyA) {
            return memoA;
        }

        if (key == memoKeyB) {
            return memoB;
        }

        ChunkTile tile = null;

        if (layer != null) {
            touchRegion(layer, MapStorage.regionKey(chunkX, chunkZ));
            tile = layer.tiles.get(key);
        }

        // Missing tiles are remembered too.
        if (memoToggle) {
            memoKeyA = key;
            memoA = tile;
        } else {
            memoKeyB = key;
            memoB = tile;
        }

        memoToggle = !memoToggle;
        return tile;
    }

    @Override
    public int mapVersion() {
        return globalChangeVersion;
    }

    @Override
    public boolean changesSince(int sinceVersion, MapSource.ChangeVisitor visitor) {
        if (sinceVersion >= version) {
            return true;
        }

        // A wholesale change happened since then: nothing can be replayed.
        if (sinceVersion < globalChangeVersion) {
            return false;
        }

        // Four ints per entry in changeAreas and one in changeVersions; slot i % size wraps, so
        // only the last CHANGE_LOG_SIZE entries survive.
        int oldest = Math.max(0, changeCount - CHANGE_LOG_SIZE);

        for (int i = changeCount - 1; i >= oldest; i--) {
            int slot = i % CHANGE_LOG_SIZE;

            // Entries were logged in rising version order, so the first one not newer than
            // sinceVersion ends the replay.
            if (changeVersions[slot] <= sinceVersion) {
                return true;
            }

            visitor.changed(changeAreas[slot * 4], changeAreas[slot * 4 + 1], changeAreas[slot * 4 + 2], changeAreas[slot * 4 + 3]);
        }

        // The walk reached the oldest retained entry without finding one at or before
        // sinceVersion. That is complete only if nothing was overwritten. With 32770 changes, for
        // example, entries 0 and 1 are gone, so false is returned.
        return changeCount <= CHANGE_LOG_SIZE;
    }

    private void logChange(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        int slot = changeCount % CHANGE_LOG_SIZE;
        changeAreas[slot * 4] = minChunkX;
        changeAreas[slot * 4 + 1] = minChunkZ;
        changeAreas[slot * 4 + 2] = maxChunkX;
        changeAreas[slot * 4 + 3] = maxChunkZ;
        changeVersions[slot] = version;
        changeCount++;
    }

    /** Whether a region overlaps what presentations are showing right now. */
    private boolean inView(long region) {
        // A region spans 32 by 32 chunks. For example, region (-1, 0) covers chunks -32 to -1 in x
        // and 0 to 31 in z.
        int minX = ChunkPos.getX(region) << MapStorage.REGION_SHIFT;
        int minZ = ChunkPos.getZ(region) << MapStorage.REGION_SHIFT;
        int maxX = minX + 32 - 1;
        int maxZ = minZ + 32 - 1;

        for (int[] rect : views) {
            if (rect != null && maxX >= rect[0] && minX <= rect[2] && maxZ >= rect[1] && minZ <= rect[3]) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean showsSky() {
        return level != null && layer != null && layer.id == SURFACE && level.dimensionType().hasSkyLight() && !level.dimensionType().hasFixedTime();
    }

    /** Lighting for a chunk of the shown layer. */
    @Override
    public TerrainLight.Light lightAt(int chunkX, int chunkZ) {
        return light.get(this, chunkX, chunkZ);
    }

    /** Ground lighting for a chunk of the shown layer. */
    @Override
    public TerrainLight.Light groundLightAt(int chunkX, int chunkZ) {
        return groundLight.get(this, chunkX, chunkZ);
    }

    @Override
    public int seaLevel() {
        // 63 is returned outside a level.
        return level == null ? 63 : level.getSeaLevel();
    }

    /** The current level's dimension id, or null outside a level. */
    public String dimension() {
        return level == null ? null : level.dimension().location().toString();
    }

    /** The shown layer's id, or null when there is none. */
    public Integer shownLayer() {
        return layer == null ? null : layer.id;
    }

    private void onChunkLoad(ClientLevel l, LevelChunk chunk) {
        // A chunk from a new level resets the cache before queuing, so the queue holds only the
        // new level's chunks.
        if (l != level) {
            reset(l);
        }

        ChunkPos pos = chunk.getPos();

        // Scan now, and again once the chunk has settled.
        pending.add(pos.toLong());
        settling.enqueue(pos.toLong());
        settleTicks.enqueue(ticks + SETTLE_TICKS);

        // Neighbours scanned while this chunk was missing are scanned again.
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                long neighbour = ChunkPos.asLong(pos.x + dx, pos.z + dz);

                if ((dx != 0 || dz != 0) && incomplete.contains(neighbour)) {
                    pending.add(neighbour);
                }
            }
        }
    }

    private void tick(Minecraft mc) {
        LocalPlayer player = mc.player;

        if (stopped || mc.level == null || player == null) {
            return;
        }

        // The reset runs before ticks, saves and eviction so they act on the current level.
        if (mc.level != level) {
            reset(mc.level);
        }

        ticks++;

        if (++saveTimer >= SAVE_INTERVAL_TICKS) {
            saveDirty(false);
        }

        if (ticks % EVICT_INTERVAL_TICKS == 0) {
            evict(player.chunkPosition());
        }

        // Under a ceiling or in a cave, show the level at the player's feet.
        boolean underground = level.dimensionType().hasCeiling() | caves.update(level, player);
        int wanted = underground ? layerFor(player.getBlockY()) : SURFACE;

        if (layer == null || layer.id != wanted) {
            switchLayer(mc, wanted);
        }

        // Settled chunks that are still loaded are queued again.
        while (!settling.isEmpty() && settleTicks.firstLong() <= ticks) {
            settleTicks.dequeueLong();
            long key = settling.dequeueLong();

            // A chunk unloaded while settling is not queued again.
            if (level.getChunkSource().getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key)) != null) {
                pending.add(key);
            }
        }

        BlockColors colors = mc.getBlockColors();
        ChunkPos center = player.chunkPosition();
        long now = System.nanoTime();

        // Pending chunks inside a presentation area are scanned first.
        long visibleDeadline = now + VISIBLE_BUDGET_NANOS;
        scanVisible(center, colors, visibleDeadline);
        Perf.end("cache.visible", now);

        // Then the remaining pending chunks, nearest first.
        long deadline = System.nanoTime() + BACKGROUND_BUDGET_NANOS;

        // pending is non-empty here, as takeNearest requires.
        while (!pending.isEmpty() && System.nanoTime() < deadline) {
            long key = takeNearest(center);
            scan(ChunkPos.getX(key), ChunkPos.getZ(key), colors);
        }

        // The i == 0 test makes one rescan happen every tick, even when the background budget is
        // already spent.
        for (int i = 0; i < REFRESH_BUDGET && (i == 0 || System.nanoTime() < deadline); i++) {
            // Cursor wraps over 81 offsets for radius 4, walking from the player outward.
            refreshCursor = (refreshCursor + 1) % REFRESH_ORDER.length;
            int[] o = REFRESH_ORDER[refreshCursor];

            // Rescan the chunks around the player in turn.
            scan(center.x + o[0], center.z + o[1], colors);
        }
    }

    /**
     * Which level to show for a feet height: the current one while the
     * player stays within hysteresis of it, so jumps over the boundary
     * don't flicker planes.
     */
    private int layerFor(int feetY) {
        // Example: layer 3 covers feet heights 48 to 63 and stays shown from 46 up to 65.
        if (layer != null && layer.id != SURFACE) {
            int bottom = layer.id * LAYER_HEIGHT;

            if (feetY >= bottom - LAYER_HYSTERESIS && feetY < bottom + LAYER_HEIGHT + LAYER_HYSTERESIS) {
                return layer.id;
            }
        }

        // floorDiv rounds down for negative heights: feet at -1 give layer -1, not 0.
        return Math.floorDiv(feetY, LAYER_HEIGHT);
    }

    private void switchLayer(Minecraft mc, int id) {
        // A layer not yet evicted is reused with its tiles and region state.
        Layer next = layers.get(id);

        if (next == null) {
            next = new Layer(id, MapStorage.forLevel(mc, level, id));
            layers.put(id, next);
        }

        layer = next;
        clearMemo();
        light.clear();
        groundLight.clear();
        // A layer switch is a wholesale change: no earlier change may be replayed against the new
        // layer.
        version++;
        globalChangeVersion = version;

        // Queued work belonged to the other layer.
        pending.clear();
        incomplete.clear();

        ChunkPos center = mc.player.chunkPosition();
        int radius = mc.options.getEffectiveRenderDistance();

        // Queue every chunk within render distance for the new layer.
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                pending.add(ChunkPos.asLong(center.x + dx, center.z + dz));
            }
        }
    }

    /** Scans loaded pending chunks inside a presentation area, nearest first, within the budget. */
    private void scanVisible(ChunkPos center, BlockColors colors, long deadline) {
        visible.clear();

        for (LongIterator it = pending.iterator(); it.hasNext();) {
            long key = it.nextLong();

            if (inView(ChunkPos.getX(key), ChunkPos.getZ(key))) {
                visible.add(key);
            }
        }

        if (visible.isEmpty()) {
            return;
        }

        visible.sort((a, b) -> Long.compare(distanceSquared(a, center), distanceSquared(b, center)));

        for (int i = 0; i < visible.size() && System.nanoTime() < deadline; i++) {
            long key = visible.getLong(i);
            // Removed before scanning. Visible chunks the budget does not reach stay pending for
            // the next tick.
            pending.remove(key);
            scan(ChunkPos.getX(key), ChunkPos.getZ(key), colors);
        }
    }

    private static long distanceSquared(long key, ChunkPos center) {
        long dx = ChunkPos.getX(key) - center.x;
        long dz = ChunkPos.getZ(key) - center.z;
        return dx * dx + dz * dz;
    }

    /** Removes and returns the pending chunk nearest to the center. */
    private long takeNearest(ChunkPos center) {
        long best = 0;
        long bestDistance = Long.MAX_VALUE;

        for (LongIterator it = pending.iterator(); it.hasNext();) {
            long key = it.nextLong();
            long dx = ChunkPos.getX(key) - center.x;
            long dz = ChunkPos.getZ(key) - center.z;
            long distance = dx * dx + dz * dz;

            if (distance < bestDistance) {
                best = key;
                bestDistance = distance;

                // Nothing is nearer than the center chunk itself, so the search stops.
                if (distance == 0) {
                    break;
                }
            }
        }

        pending.remove(best);
        return best;
    }

    private static int[][] spiral(int radius) {
        List<int[]> offsets = new ArrayList<>();

        for (int z = -radius; z <= radius; z++) {
            for (int x = -radius; x <= radius; x++) {
                offsets.add(new int[] { x, z });
            }
        }

        // List.sort is stable, so offsets at equal distance keep their row order.
        offsets.sort((a, b) -> Integer.compare(a[0] * a[0] + a[1] * a[1], b[0] * b[0] + b[1] * b[1]));
        return offsets.toArray(new int[0][]);
    }

    private void reset(ClientLevel newLevel) {
        // Saves run before layers are cleared, since the save needs them. The session bump then
        // makes loads still in flight be ignored.
        saveDirty(true);
        session++;

        layers.clear();
        layer = null;
        caves.reset();
        pending.clear();
        incomplete.clear();
        settling.clear();
        settleTicks.clear();
        clearMemo();
        light.clear();
        groundLight.clear();
        // Setting globalChangeVersion to the new version makes changesSince refuse any older
        // version, forcing a full redraw.
        version++;
        globalChangeVersion = version;
        this.level = newLevel;

        // Store information about the new dimension.
        if (newLevel != null) {
            MapStorage.saveDimensionInfo(Minecraft.getInstance(), newLevel);
        }
    }

    @Override
    public boolean loaded(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        // Without a shown layer, nothing is waiting, so the area counts as loaded.
        if (layer == null) {
            return true;
        }

        boolean loaded = true;

        for (int regionZ = minChunkZ >> MapStorage.REGION_SHIFT; regionZ <= maxChunkZ >> MapStorage.REGION_SHIFT; regionZ++) {
            for (int regionX = minChunkX >> MapStorage.REGION_SHIFT; regionX <= maxChunkX >> MapStorage.REGION_SHIFT; regionX++) {
                long region = ChunkPos.asLong(regionX, regionZ);
                touchRegion(layer, region);
                // Each region is touched, which starts its load if needed. Failed regions count as
                // loaded.
                loaded &= !layer.loadingRegions.contains(region);
            }
        }

        return loaded;
    }

    /** Ensures a region's data is on the way in and counts as recently needed. */
    private void touchRegion(Layer target, long region) {
        // A merged region only has its use stamp refreshed. Loading or failed regions start no
        // second load.
        if (target.regionLastUse.containsKey(region)) {
            target.regionLastUse.put(region, ticks);
            return;
        }

        if (target.loadingRegions.contains(region) || target.failedRegions.contains(region)) {
            return;
        }

        target.loadingRegions.add(region);
        Minecraft mc = Minecraft.getInstance();
        // Captured so that onRegionLoaded can tell a load started before a reset.
        int loadSession = session;

        // The result is handled on the game thread.
        target.storage.loadRegion(region).whenComplete((saved, error) ->
                mc.execute(() -> onRegionLoaded(loadSession, target, region, saved, error)));
    }

    private void onRegionLoaded(int loadSession, Layer target, long region, Long2ObjectMap<ChunkTile> saved, Throwable error) {
        // A reset since the load began, or an eviction of the layer, makes the result stale. It is
        // dropped before loadingRegions is touched.
        if (loadSession != session || layers.get(target.id) != target) {
            return;
        }

        target.loadingRegions.remove(region);

        if (error != null) {
            // A region that could not be read is never saved over.
            LOGGER.error("Could not read a saved map region; it will not be saved this session", error);
            target.failedRegions.add(region);
            return;
        }

        // Tiles already in memory are newer than what was saved.
        target.regionLastUse.put(region, ticks);
        addTiles(target, saved);
    }

    /** Adds saved tiles without ever overwriting in-memory tiles. */
    private void addTiles(Layer target, Long2ObjectMap<ChunkTile> saved) {
        LongArrayList added = new LongArrayList();

        for (ObjectIterator<Long2ObjectMap.Entry<ChunkTile>> it = saved.long2ObjectEntrySet().iterator(); it.hasNext();) {
            var entry = it.next();

            if (!target.tiles.containsKey(entry.getLongKey())) {
                added.add(entry.getLongKey());
            }
        }

        if (added.isEmpty()) {
            return;
        }

        // One version bump covers the whole batch. Tiles merged into other layers take the current
        // version without a bump.
        if (target == layer) {
            // New tiles on the shown layer count as a change.
            clearMemo();
            version++;
        }

        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;

        // The logged change is the bounding box of the added chunks. For example, chunks (3, 5)
        // and (10, 2) log the area 3, 2 to 10, 5.
        for (int i = 0; i < added.size(); i++) {
            long key = added.getLong(i);
            ChunkTile tile = saved.get(key);
            tile.version = version;
            target.tiles.put(key, tile);
            minX = Math.min(minX, ChunkPos.getX(key));
            minZ = Math.min(minZ, ChunkPos.getZ(key));
            maxX = Math.max(maxX, ChunkPos.getX(key));
            maxZ = Math.max(maxZ, ChunkPos.getZ(key));
        }

        if (target == layer) {
            logChange(minX, minZ, maxX, maxZ);
        }
    }

    private void saveDirty(boolean leaving) {
        saveTimer = 0;

        for (Layer each : layers.values()) {
            // Entries are removed through the iterator while walking the set.
            for (LongIterator it = each.dirtyRegions.iterator(); it.hasNext();) {
                long region = it.nextLong();

                // Regions still loading keep their flag: their tiles only
                // reach disk once the load has merged them.
                if (each.regionLastUse.containsKey(region)) {
                    saveRegion(each, region);
                    it.remove();
                } else if (each.failedRegions.contains(region)) {
                    // A region that could not be read is never saved over.
                    it.remove();
                } else if (leaving) {
                    // Leaving the level: write the tiles without waiting for the load.
                    each.storage.saveOverFile(region, regionTiles(each, region));
                    it.remove();
                }
            }
        }
    }

    private void saveRegion(Layer target, long region) {
        List<Map.Entry<Long, ChunkTile>> tiles = regionTiles(target, region);

        target.storage.save(region, tiles, () -> {
            if (layers.get(target.id) != target) {
                return;
            }

            if (!target.regionLastUse.containsKey(region)) {
                // The region was evicted meanwhile: put the snapshot back.
                Long2ObjectOpenHashMap<ChunkTile> kept = new Long2ObjectOpenHashMap<>(tiles.size());

                for (Map.Entry<Long, ChunkTile> entry : tiles) {
                    kept.put(entry.getKey().longValue(), entry.getValue());
                }

                addTiles(target, kept);

                // Counts as recently needed, but only when no load on
                // this region is running; that load stamps use itself.
                if (!target.loadingRegions.contains(region)) {
                    target.regionLastUse.put(region, ticks);
                }
            }

            target.dirtyRegions.add(region);
        });
    }

    private static List<Map.Entry<Long, ChunkTile>> regionTiles(Layer target, long region) {
        final int size = 32;

        int firstX = ChunkPos.getX(region) << MapStorage.REGION_SHIFT;
        int firstZ = ChunkPos.getZ(region) << MapStorage.REGION_SHIFT;
        List<Map.Entry<Long, ChunkTile>> regionTiles = new ArrayList<>();

        for (int z = firstZ; z < firstZ + size; z++) {
            for (int x = firstX; x < firstX + size; x++) {
                long key = ChunkPos.asLong(x, z);
                ChunkTile tile = target.tiles.get(key);

                if (tile != null) {
                    regionTiles.add(Map.entry(key, tile));
                }
            }
        }

        return regionTiles;
    }

    /**
     * Drops regions that have gone unneeded for a while. The shown layer
     * keeps regions next to the player's and those inside a presentation
     * area; layers left empty are removed.
     */
    private void evict(ChunkPos player) {
        long playerRegion = MapStorage.regionKey(player.x, player.z);
        final int size = 32;
        LongArrayList drop = new LongArrayList();
        IntArrayList emptyLayers = new IntArrayList();

        for (Layer each : layers.values()) {
            boolean shown = each == layer;
            drop.clear();

            for (Long2LongMap.Entry entry : each.regionLastUse.long2LongEntrySet()) {
                long region = entry.getLongKey();

                // Only the shown layer protects regions near the player or in view.
                boolean near = shown
                    && (Math.abs(ChunkPos.getX(region) - ChunkPos.getX(playerRegion)) <= KEEP_RADIUS
                    && Math.abs(ChunkPos.getZ(region) - ChunkPos.getZ(playerRegion)) <= KEEP_RADIUS
                    || inView(region));

                if (!near && ticks - entry.getLongValue() >= EVICT_IDLE_TICKS) {
                    drop.add(region);
                }
            }

            for (int i = 0; i < drop.size(); i++) {
                long region = drop.getLong(i);

                // The snapshot in saveRegion reads tiles from the map, so it must be taken before
                // the loop below removes them.
                if (each.dirtyRegions.remove(region)) {
                    saveRegion(each, region);
                }

                int firstX = ChunkPos.getX(region) << MapStorage.REGION_SHIFT;
                int firstZ = ChunkPos.getZ(region) << MapStorage.REGION_SHIFT;

                for (int z = firstZ; z < firstZ + size; z++) {
                    for (int x = firstX; x < firstX + size; x++) {
                        each.tiles.remove(ChunkPos.asLong(x, z));
                    }
                }

                each.regionLastUse.remove(region);
            }

            // Dropped tiles may still sit in the memo.
            if (shown && !drop.isEmpty()) {
                clearMemo();
            }

            // Only hidden layers with no tiles, pending writes or running loads are removed.
            if (!shown && each.tiles.isEmpty() && each.dirtyRegions.isEmpty() && each.loadingRegions.isEmpty()) {
                emptyLayers.add(each.id);
            }
        }

        // Layers are removed after the walk over layers.values(), not during it.
        for (int i = 0; i < emptyLayers.size(); i++) {
            layers.remove(emptyLayers.getInt(i));
        }
    }

    private boolean neighboursLoaded(int chunkX, int chunkZ) {
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if ((dx != 0 || dz != 0) && level.getChunkSource().getChunkNow(chunkX + dx, chunkZ + dz) == null) {
                    return false;
                }
            }
        }

        return true;
    }

    private void clearMemo() {
        memoKeyA = memoKeyB = Long.MIN_VALUE;
        memoA = memoB = null;
    }

    /** Scans a loaded chunk into the scratch tile; replaces the tile only if it changed. */
    private void scan(int chunkX, int chunkZ, BlockColors colors) {
        if (layer == null) {
            return;
        }

        LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);

        if (chunk == null) {
            return;
        }

        // The scratch tile is replaced only once it has been stored, so a stored tile is never
        // reused for the next scan.
        ChunkTile tile = scratch;
        scanner.scan(level, chunk, layer.id, tile, colors, layer.tiles::get);

        long key = ChunkPos.asLong(chunkX, chunkZ);

        // Chunks scanned with a missing neighbour are remembered so that the neighbour's load
        // queues them again.
        if (neighboursLoaded(chunkX, chunkZ)) {
            incomplete.remove(key);
        } else {
            incomplete.add(key);
        }

        ChunkTile old = layer.tiles.get(key);

        // Each stored change gets its own version, and the change is logged as a one-chunk area.
        if (!tile.sameAs(old)) {
            rescanNeighbours(chunkX, chunkZ, old, tile);
            tile.trimRuns();
            version++;
            tile.version = version;
            layer.tiles.put(key, tile);
            scratch = new ChunkTile();
            long region = MapStorage.regionKey(chunkX, chunkZ);
            layer.dirtyRegions.add(region);

            // Make sure the region's saved data is loaded and counts as used.
            touchRegion(layer, region);
            clearMemo();
            logChange(chunkX, chunkZ, chunkX, chunkZ);
        }
    }

    /**
     * When a chunk's border surface changes, the loaded neighbours'
     * shading along the shared border changes with it.
     */
    private void rescanNeighbours(int chunkX, int chunkZ, ChunkTile old, ChunkTile tile) {
        // Sides: 0 is the x = 0 edge toward chunkX - 1, 1 is x = 15 toward chunkX + 1, 2 is z = 0
        // toward chunkZ - 1, and 3 is z = 15 toward chunkZ + 1. With no old tile, every side
        // counts as changed.
        for (int side = 0; side < 4; side++) {
            boolean changed = old == null;

            for (int k = 0; k < 16 && !changed; k++) {
                int x = side == 0 ? 0 : side == 1 ? 15 : k;
                int z = side == 2 ? 0 : side == 3 ? 15 : k;
                int i = ChunkTile.index(x, z);
                // runStart[i + 1] - runStart[i] is compared as the number of runs in column i.
                changed = old.runFloors[i] != tile.runFloors[i] || old.runStart[i + 1] - old.runStart[i] != tile.runStart[i + 1] - tile.runStart[i];
            }

            int nextX = chunkX + (side == 0 ? -1 : side == 1 ? 1 : 0);
            int nextZ = chunkZ + (side == 2 ? -1 : side == 3 ? 1 : 0);

            if (changed && level.getChunkSource().getChunkNow(nextX, nextZ) != null) {
                pending.add(ChunkPos.asLong(nextX, nextZ));
            }
        }
    }
}
