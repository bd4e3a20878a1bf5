package net.sollazo.compassminimap.client.map.cache;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.LongFunction;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.map.ChunkTile;
import net.sollazo.compassminimap.client.map.MapCache;
import net.sollazo.compassminimap.client.map.block.BlockTraits;
import net.sollazo.compassminimap.client.map.color.BiomeTints;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.resources.ResourceKey;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;

/**
 * Scans one chunk's columns into a {@link ChunkTile}: the shown block and
 * its tint, the block above it, water depth and floor, block light, and
 * the vertical runs of blocks below the top.
 */
@Environment(EnvType.CLIENT)
public final class ChunkScanner {

    /** How many blocks the surface search climbs above the heightmap. */
    private static final int MAX_LAYER_CLIMB = 3;

    /** How far above a layer's top the floor search starts. */
    private static final int FLOOR_SEARCH_ABOVE = 16;

    /** How far below a tree top the ground under it is searched. */
    private static final int MAX_TREE_HEIGHT = 48;

    /** Deepest water column that is measured. */
    private static final int MAX_WATER_DEPTH = 64;

    /** How far below a column's top a spread may make it read. */
    private static final int MAX_RUN_DEPTH = 64;

    /** How far below its top a column next to an unread one reads. */
    private static final int UNKNOWN_SIDE_DEPTH = 8;

    /** The chunk's own 16x16 columns, ringed by one column on each side. */
    private static final int AREA = 18;

    /** Index steps to the four side neighbours in the area grid. */
    private static final int[] SIDE_STEPS = {-AREA, AREA, -1, 1};

    /** A column keeps at most this many openings. */
    private static final int MAX_SPACES = 32;
    private static final int SEEN_PER_BLOCK = 4;

    /** Distance of an opening not yet reached from a seen one. */
    private static final int UNSEEN = Integer.MAX_VALUE;
    private static final int NO_GROUND = Integer.MIN_VALUE;

    /** How far above a floor the body standing on it is followed. */
    private static final int MAX_BODY_CLIMB = 8;

    /**
     * This position is shared by every lookup. tint() and topSteps() read it, so it must hold the
     * block's own coordinates before they are called.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    /** Per area column: the loaded chunk holding it, if any. */
    private final LevelChunk[] areaChunks = new LevelChunk[AREA * AREA];
    /** Per ring column: the cached tile holding its runs, if any. */
    private final ChunkTile[] areaStored = new ChunkTile[AREA * AREA];
    private final int[] areaTops = new int[AREA * AREA];
    /** How far down a column's read may reach. */
    private final int[] reaches = new int[AREA * AREA];
    private final boolean[] queued = new boolean[AREA * AREA];
    /** A column next to a column with no known top. */
    private final boolean[] besideUnknown = new boolean[AREA * AREA];
    private final IntArrayFIFOQueue queue = new IntArrayFIFOQueue();

    /**
     * The open spaces of each column: the block each rests on and the
     * highest open block, MAX_SPACES slots per column.
     */
    private final int[] spaceCounts = new int[AREA * AREA];
    /**
     * Slot s of area column i lives at i * MAX_SPACES + s.
     */
    private final int[] spaceSupports = new int[AREA * AREA * MAX_SPACES];
    private final int[] spaceHighs = new int[AREA * AREA * MAX_SPACES];

    /** Steps from a seen opening to each opening, or UNSEEN. */
    private final int[] spaceDistances = new int[AREA * AREA * MAX_SPACES];

    private int areaBaseX;
    private int areaBaseZ;
    private BlockColors colors;
    /** Runs of the column being read. */
    private int runCount;
    /** What the current run is merged by: the block, or the state for kind 4. */
    private Object runKey;
    /**
     * All six run arrays start at 64 and double together in keepRun, so one index addresses one
     * run.
     */
    private int[] runTops = new int[64];
    private int[] runBottoms = new int[64];
    private BlockState[] runStates = new BlockState[64];
    private byte[] runColorIds = new byte[64];
    private int[] runTints = new int[64];
    private int[] runKinds = new int[64];
    private final int[] bodyTops = new int[256];
    /** What lies over the column read last, set by surfaceY and floorY. */
    private BlockState topState;
    private int topY;
    /**
     * Highest body block found by the last surfaceY or floorY call, or Integer.MIN_VALUE when none
     * was found.
     */
    private int topBody;
    private final QuickTints quickTints = new QuickTints();

    public void scan(ClientLevel level, LevelChunk chunk, int layerId, ChunkTile tile, BlockColors colors,
                     LongFunction<ChunkTile> cached) {
        this.level = level;
        int cx = chunk.getPos().x, cz = chunk.getPos().z;
        boolean surface = layerId == MapCache.SURFACE;
        quickTints.begin(level, cx, cz);
        // The biome tables are per chunk, and the default of -1 makes an unseen biome read as
        // unknown.
        biomeIds.clear();
        biomeIndices.clear();
        biomeIndices.defaultReturnValue(-1);
        int baseX = cx << 4, baseZ = cz << 4;
        for (int dz = 0; dz < 16; dz++) {
            for (int dx = 0; dx < 16; dx++) {
                int idx = ChunkTile.index(dx, dz);
                int height = surface ? surfaceY(chunk, baseX + dx, baseZ + dz)
                        : floorY(chunk, baseX + dx, baseZ + dz, layerId);
                // These are copied now because the next surfaceY or floorY call overwrites them.
                BlockState overState = topState;
                int overY = topY;
                bodyTops[idx] = topBody;

                tile.heights[idx] = height;
                // Every field is reset here, so a column that skips some of the steps below keeps
                // nothing from an earlier fill.
                tile.overStates[idx] = null;
                tile.overTints[idx] = ChunkTile.NO_TINT;
                tile.tints[idx] = ChunkTile.NO_TINT;
                tile.waterDepth[idx] = 0;
                tile.floorStates[idx] = null;
                tile.floorColorIds[idx] = 0;
                tile.floorTints[idx] = ChunkTile.NO_TINT;
                tile.blockLight[idx] = 0;
                if (height == ChunkTile.NO_DATA) {
                    tile.surface[idx] = ChunkTile.NO_DATA;
                    tile.ground[idx] = ChunkTile.NO_DATA;
                    tile.states[idx] = null;
                    tile.colorIds[idx] = 0;
                    continue;
                }

                pos.set(baseX + dx, height, baseZ + dz);
                BlockState raw = chunk.getBlockState(pos);
                int traits = BlockTraits.of(raw);
                // An underwater plant is replaced by the state its fluid gives, so the column
                // shows the fluid.
                if (BlockTraits.underwaterPlant(traits)) {
                    raw = raw.getFluidState().createLegacyBlock();
                    traits = BlockTraits.of(raw);
                }
                tile.states[idx] = raw;
                // Surface heights are in sixteenths: height 64 with a full top gives 64 * 16 + 16
                // = 1040.
                tile.surface[idx] = (height << 4) + topSteps(raw, traits);
                tile.ground[idx] = groundY(chunk, baseX + dx, height, baseZ + dz, raw);
                // groundY moves pos while it searches, so pos is set back to the shown block
                // before its tint is taken.
                pos.set(baseX + dx, height, baseZ + dz);
                tile.colorIds[idx] = (byte) BlockTraits.colourId(traits);
                tile.tints[idx] = tint(colors, raw);

                if (overState != null) {
                    pos.set(baseX + dx, overY, baseZ + dz);
                    tile.overStates[idx] = overState;
                    tile.overTints[idx] = tint(colors, overState);
                    // pos is restored to the shown block for scanWater and the light read.
                    pos.set(baseX + dx, height, baseZ + dz);
                }

                scanWater(chunk, baseX + dx, height, baseZ + dz, tile, idx, colors);

                pos.set(baseX + dx, height + 1, baseZ + dz);
                tile.blockLight[idx] = (byte)
                        level.getBrightness(LightLayer.BLOCK, pos);
            }
        }
        // Runs are read after the loop because scanRuns needs bodyTops of all 256 columns.
        scanRuns(chunk, tile, layerId, colors, cached);
        // Index i of biomes is the biome index used by the tint references. The biome-derived
        // fields are cleared because they depend on it.
        tile.biomes = biomeIds.isEmpty() ? ChunkTile.NO_BIOMES : biomeIds.toArray(new ResourceLocation[0]);
        tile.shownBiomes = null;
        tile.biomeColours = null;
    }

    private ClientLevel level;

    /**
     * The block's tint at pos: a biome reference when it came from one
     * biome tint lookup whose four biomes are indexed, the baked colour
     * otherwise.
     */
    private int tint(BlockColors colors, BlockState state) {
        // Tracking is reset so that lookups() counts only this colour call.
        quickTints.beginColor();
        int baked;
        try {
            baked = colors.getColor(state, quickTints, pos, 0);
        } catch (RuntimeException ignored) {
            return BiomeTints.saved(colors.getColor(state, level, pos, 0));
        }
        /* Only a colour that is exactly the one lookup's result can be
         * stored as a biome reference. */
        int kind = -1;
        if (quickTints.lookups() == 1 && baked == quickTints.lastTint()) {
            kind = BiomeTints.kind(quickTints.lastResolver());
        }
        if (kind < 0) {
            return BiomeTints.saved(baked);
        }
        int b00 = biomeIndex(quickTints.lastBiome(0));
        int b10 = biomeIndex(quickTints.lastBiome(1));
        int b01 = biomeIndex(quickTints.lastBiome(2));
        int b11 = biomeIndex(quickTints.lastBiome(3));
        // Any index of -1, from an unkeyed biome or one past MAX_BIOMES, falls back to the baked
        // colour.
        if (b00 >= 0 && b10 >= 0 && b01 >= 0 && b11 >= 0) {
            return BiomeTints.reference(kind, b00, b10, b01, b11);
        }
        return BiomeTints.saved(baked);
    }

    /** The biomes referenced by this chunk's tints, by index. */
    private final List<ResourceLocation> biomeIds = new ArrayList<>();
    private final Reference2IntOpenHashMap<Holder<Biome>> biomeIndices = new Reference2IntOpenHashMap<>();

    /** Most biomes one chunk's tints may reference. */
    private static final int MAX_BIOMES = 64;

    /**
     * Gives each biome a stable index in the order first seen, starting at 0, or -1 when the biome
     * has no key or MAX_BIOMES are already used.
     */
    private int biomeIndex(Holder<Biome> biome) {
        int index = biomeIndices.getInt(biome);
        if (index >= 0) {
            return index;
        }
        Optional<ResourceKey<Biome>> key = biome.unwrapKey();
        if (key.isEmpty() || biomeIds.size() >= MAX_BIOMES) {
            return -1;
        }
        index = biomeIds.size();
        biomeIds.add(key.get().location());
        biomeIndices.put(biome, index);
        return index;
    }

    /** The ground under a tree top, or the top itself when it is no tree. */
    private int groundY(LevelChunk chunk, int x, int top, int z, BlockState raw) {
        if (!isTree(raw)) {
            return top;
        }
        // The search goes down no further than the world bottom or MAX_TREE_HEIGHT below the top;
        // a top of 100 searches down to 52.
        int floor = Math.max(Compat.minBuildHeight(level), top - MAX_TREE_HEIGHT);
        for (int y = top - 1; y >= floor; y--) {
            pos.set(x, y, z);
            BlockState state = chunk.getBlockState(pos);
            if (!state.isAir() && !isTree(state)
                    && BlockTraits.ground(BlockTraits.of(state))) {
                return y;
            }
        }
        return top;
    }

    /**
     * Reads the runs of every column. Openings seen from outside spread
     * to neighbouring columns, which then read further down; each column
     * of the chunk then keeps its runs down to the reach found.
     */
    private void scanRuns(LevelChunk chunk, ChunkTile tile, int layerId, BlockColors colors,
                          LongFunction<ChunkTile> cached) {
        this.colors = colors;
        boolean surface = layerId == MapCache.SURFACE;
        // Area index i maps to world x areaBaseX + i % AREA. For chunk 2, areaBaseX is 31.
        areaBaseX = (chunk.getPos().x << 4) - 1;
        areaBaseZ = (chunk.getPos().z << 4) - 1;
        for (int i = 0; i < AREA * AREA; i++) {
            // ax and az run from -1 to 16 relative to the chunk; i = 0 is the corner (-1, -1).
            int ax = i % AREA - 1, az = i / AREA - 1;
            areaChunks[i] = null;
            areaStored[i] = null;
            areaTops[i] = NO_GROUND;
            spaceCounts[i] = 0;
            queued[i] = false;
            besideUnknown[i] = false;
            if (ax >= 0 && ax < 16 && az >= 0 && az < 16) {
                areaChunks[i] = chunk;
                areaTops[i] = bodyTops[ChunkTile.index(ax, az)];
            } else if (ax >= 0 && ax < 16 || az >= 0 && az < 16) {
                /* Side ring columns only; the corners stay unknown. */
                int worldX = areaBaseX + 1 + ax, worldZ = areaBaseZ + 1 + az;
                ChunkTile kept = cached.apply(ChunkPos.asLong(worldX >> 4, worldZ >> 4));
                int column = ChunkTile.index(worldX, worldZ);
                // A cached tile is used only when it holds runs and this column has a top.
                if (kept != null && kept.hasRuns() && kept.runFloors[column] != ChunkTile.NO_DATA) {
                    areaStored[i] = kept;
                }

                LevelChunk now = level.getChunkSource().getChunkNow(worldX >> 4, worldZ >> 4);
                if (now != null) {
                    areaChunks[i] = now;
                    if (surface) {
                        surfaceY(now, worldX, worldZ);
                    } else {
                        floorY(now, worldX, worldZ, layerId);
                    }
                    areaTops[i] = topBody;
                } else if (areaStored[i] != null) {
                    // With no loaded chunk, the top comes from the cache: the higher of the stored
                    // height and the block holding the first run's top. A top of 1040 sixteenths
                    // gives floorDiv(1039, 16) = 64. floorDiv keeps negative heights right: -16
                    // gives -2, not the -1 that plain division would give.
                    areaTops[i] = kept.runStart[column + 1] > kept.runStart[column]
                            ? Math.max(kept.heights[column], Math.floorDiv(kept.runTops[kept.runStart[column]] - 1, 16))
                            : kept.heights[column];
                }
            }
        }

        for (int i = 0; i < AREA * AREA; i++) {
            reaches[i] = areaTops[i];
        }
        for (int i = 0; i < AREA * AREA; i++) {
            if (areaTops[i] != NO_GROUND) {
                // An inner column beside an unknown one reads UNKNOWN_SIDE_DEPTH below its top, so
                // a top of 70 reads down to 62.
                if (inner(i)) {
                    /* Next to an unknown column, read a little below the top. */
                    for (int s = 0; s < SIDE_STEPS.length; s++) {
                        if (areaTops[i + SIDE_STEPS[s]] == NO_GROUND) {
                            reaches[i] = Math.min(reaches[i], areaTops[i] - UNKNOWN_SIDE_DEPTH);
                            besideUnknown[i] = true;
                        }
                    }
                } else if (areaStored[i] != null) {
                    reaches[i] = Math.min(reaches[i], storedReach(i));
                }
                if (areaChunks[i] != null) {
                    read(i, false, colors);
                } else {
                    storedSpaces(i);
                }
                // Every known column is queued so its seen openings can spread.
                enqueue(i);
            }
        }

        while (!queue.isEmpty()) {
            int source = queue.dequeueInt();
            // The flag is cleared before spreading so that spread() can queue this column again.
            queued[source] = false;

            /* The column check keeps side steps from wrapping across rows. */
            for (int s = 0; s < SIDE_STEPS.length; s++) {
                int target = source + SIDE_STEPS[s];
                if (target >= 0 && target < AREA * AREA
                        && Math.abs(target % AREA - source % AREA) <= 1
                        && areaTops[target] != NO_GROUND) {
                    spread(source, target);
                }
            }
        }

        int countOut = 0;
        for (int i = 0; i < 256; i++) {
            tile.runStart[i] = countOut;
            // Maps a tile index to its area index: tile 0 is area 19, tile 255 is area 304.
            int column = ((i >> 4) + 1) * AREA + (i & 15) + 1;
            if (areaTops[column] == NO_GROUND) {
                tile.runFloors[i] = ChunkTile.NO_DATA;
                continue;
            }

            int floor = read(column, true, colors);
            // Each column keeps at most 16 runs.
            fitRuns(ChunkTile.MAX_RUNS);
            // Floors are kept in sixteenths, for example block 64 becomes 1024. A column open to
            // the bottom stores Integer.MIN_VALUE + 1, so it stays distinct from
            // Integer.MIN_VALUE, which means the column has no top.
            tile.runFloors[i] = floor == NO_GROUND ? ChunkTile.VOID_FLOOR
                    : floor * 16;
            int runs = runCount;
            System.arraycopy(runTops, 0, tile.runTops, countOut, runs);
            System.arraycopy(runBottoms, 0, tile.runBottoms, countOut, runs);
            System.arraycopy(runStates, 0, tile.runStates, countOut, runs);
            System.arraycopy(runColorIds, 0, tile.runColorIds, countOut, runs);
            System.arraycopy(runTints, 0, tile.runTints, countOut, runs);
            countOut += runs;
        }
        // runStart has 257 entries, so column i's runs are runStart[i] up to runStart[i + 1] - 1.
        tile.runStart[256] = countOut;
    }

    /** A ring column's reach from its cached tile: its floor, or the world bottom when unmeasured. */
    private int storedReach(int i) {
        int floor = areaStored[i].runFloors[ChunkTile.index(areaBaseX + i % AREA, areaBaseZ + i / AREA)];
        // A floor of 1024 gives a reach of block 64.
        return floor == ChunkTile.VOID_FLOOR ? Compat.minBuildHeight(level) : Math.floorDiv(floor, 16);
    }

    /** Inside the one-column ring. */
    private static boolean inner(int i) {
        int ax = i % AREA, az = i / AREA;
        return ax >= 1 && ax <= 16 && az >= 1 && az <= 16;
    }

    private void enqueue(int i) {
        if (!queued[i]) {
            queued[i] = true;
            queue.enqueue(i);
        }
    }

    /**
     * Carries the seen openings of one column to a neighbour: a loaded
     * neighbour reads down to the opening's support, and overlapping
     * openings there are marked seen.
     */
    private void spread(int source, int target) {
        int minimum = Compat.minBuildHeight(level);
        for (int s = source * MAX_SPACES; s < source * MAX_SPACES + spaceCounts[source]; s++) {
            if (spaceDistances[s] == UNSEEN) {
                continue;
            }
            if (areaChunks[target] != null) {
                // The read end is one above the opening's support, but never more than
                // MAX_RUN_DEPTH below the target's top and never under the world bottom. For
                // example, support 40 and target top 70 give max(41, 6) = 41, while support 0 and
                // top 70 give 6.
                int end = spaceSupports[s] < minimum ? minimum
                        : Math.max(Math.max(spaceSupports[s] + 1, areaTops[target] - MAX_RUN_DEPTH), minimum);
                // The target is re-read only when its reach moves down. Reaches only ever fall, so
                // every column is re-read a bounded number of times and the queue empties.
                if (end < reaches[target]) {
                    reaches[target] = end;
                    read(target, false, colors);
                    enqueue(target);
                    /* The new openings may reach the target's other neighbours. */
                    for (int turn = 0; turn < SIDE_STEPS.length; turn++) {
                        int side = target + SIDE_STEPS[turn];
                        if (side >= 0 && side < AREA * AREA
                                && Math.abs(side % AREA - target % AREA) <= 1
                                && spaceCounts[side] > 0) {
                            enqueue(side);
                        }
                    }
                }
            }
            for (int t = target * MAX_SPACES; t < target * MAX_SPACES + spaceCounts[target]; t++) {
                int shared = Math.min(spaceHighs[s], spaceHighs[t])
                        - Math.max(spaceSupports[s], spaceSupports[t]);
                int steps = spaceDistances[s] + 1;
                // The distance grows by one per step and may reach at most four times the overlap.
                // A one-block overlap passes an opening on only while the distance stays at most
                // 4; two blocks allow up to 8.
                if (shared > 0 && steps < spaceDistances[t] && steps <= 4 * shared) {
                    spaceDistances[t] = steps;
                    enqueue(target);
                }
            }
        }
    }

    /**
     * Reads one column's openings down to its reach, keeping runs when
     * asked, and returns the solid block it stopped on, the lowest shown
     * block, or {@link #NO_GROUND} when the column stays open.
     */
    private int read(int area, boolean keepRuns, BlockColors colors) {
        LevelChunk chunk = areaChunks[area];
        int x = areaBaseX + area % AREA, z = areaBaseZ + area / AREA;
        int top = areaTops[area];
        int stop = reaches[area];
        int minimum = Compat.minBuildHeight(level);
        /* Openings below this height start unseen. */
        int floorRead = besideUnknown[area] ? Integer.MIN_VALUE
                : !inner(area) && areaStored[area] != null
                        ? storedReach(area) : Integer.MAX_VALUE;
        spaceCounts[area] = 0;
        runCount = 0;
        runKey = null;

        boolean open = true;
        // openHigh is the highest open block of the current opening. It starts at the build
        // limit so the space above the top is treated as open to the sky.
        int openHigh = Compat.maxBuildHeight(level);
        int lowestShown = top;
        int loadedSectionIndex = Integer.MIN_VALUE;
        LevelChunkSection section = null;
        for (int y = top; y >= minimum; y--) {
            int sectionIndex = chunk.getSectionIndex(y);
            if (sectionIndex != loadedSectionIndex) {
                loadedSectionIndex = sectionIndex;
                section = chunk.getSection(sectionIndex);
            }
            if (open && section.hasOnlyAir()) {
                /* open above an empty section: skip it */
                y = chunk.getSectionYFromSectionIndex(sectionIndex) << 4;
                runKey = null;
                continue;
            }
            BlockState raw = section.getBlockState(x & 15, y & 15, z & 15);
            int traits = BlockTraits.of(raw);
            if (BlockTraits.underwaterPlant(traits)) {
                raw = raw.getFluidState().createLegacyBlock();
                traits = BlockTraits.of(raw);
            }
            boolean showing = BlockTraits.body(traits);
            boolean solid = BlockTraits.kind(traits) == BlockTraits.GROUND;
            if (solid && open) {
                addSpace(area, y, openHigh,
                        openHigh != Compat.maxBuildHeight(level) && y < floorRead ? UNSEEN : 0);
                open = false;
            } else if (!solid && !open) {
                open = true;
                openHigh = y;
            }
            if (showing) {
                lowestShown = y;
            }
            if (keepRuns) {
                keepRun(raw, traits, colors, x, y, z);
            }
            // The read stops only on a solid block at or below the reach, so a returned height is
            // always a solid block.
            if (solid && y <= stop) {
                return y;
            }
        }
        if (!open) {
            return lowestShown;
        }
        // A column open to the world bottom gets a last opening resting one below the world, at
        // minimum - 1.
        addSpace(area, minimum - 1, openHigh, 0);
        return Integer.MIN_VALUE;
    }

    private void addSpace(int area, int support, int high, int distance) {
        // Openings past MAX_SPACES are dropped.
        if (spaceCounts[area] < MAX_SPACES) {
            int out = area * MAX_SPACES + spaceCounts[area]++;
            spaceSupports[out] = support;
            spaceHighs[out] = high;
            spaceDistances[out] = distance;
        }
    }

    /** Rebuilds a ring column's openings from its cached runs. */
    private void storedSpaces(int source) {
        ChunkTile kept = areaStored[source];
        int column = ChunkTile.index(areaBaseX + source % AREA, areaBaseZ + source / AREA);
        spaceCounts[source] = 0;
        int high = Compat.maxBuildHeight(level);

        for (int r = kept.runStart[column]; r < kept.runStart[column + 1]; r++) {
            /* Runs without a state or of kind 1 close the opening above them. */
            if (kept.runStates[r] == null || BlockTraits.kind(kept.runStates[r]) == BlockTraits.GROUND) {
                // Run heights are in sixteenths. A top of 1040 rests the opening on block 64, and
                // a bottom of 960 ends the next opening at block 59.
                int support = Math.floorDiv(kept.runTops[r] - 1, 16);
                if (support < high) {
                    addSpace(source, support, high, 0);
                }
                high = Math.floorDiv(kept.runBottoms[r], 16) - 1;
            }
        }

        int floor = kept.runFloors[column];
        // Integer.MIN_VALUE + 1 marks a column open to the bottom, so its last opening rests below
        // the world as read() records it.
        if (floor == ChunkTile.VOID_FLOOR) {
            addSpace(source, Compat.minBuildHeight(level) - 1, high, 0);
        }
    }

    /** Extends the current run with this block or starts a new one. */
    private void keepRun(BlockState raw, int traits, BlockColors colors,
                         int x, int y, int z) {
        if (!BlockTraits.body(traits)) {
            runKey = null;
            return;
        }

        int colorId = BlockTraits.colourId(traits);
        int kind = BlockTraits.kind(traits);
        /* Kind 4 merges by the exact state, the rest by block. */
        Object key = kind == BlockTraits.PROP ? raw : raw.getBlock();
        // Keys are compared by identity. runKey is cleared at every non-body block and skipped
        // section, so only touching blocks merge.
        if (runKey == key) {
            runBottoms[runCount - 1] = y * 16;
            return;
        }

        pos.set(x, y, z);
        if (runCount == runTops.length) {
            int grown = runCount * 2;
            runTops = Arrays.copyOf(runTops, grown);
            runBottoms = Arrays.copyOf(runBottoms, grown);
            runStates = Arrays.copyOf(runStates, grown);
            runColorIds = Arrays.copyOf(runColorIds, grown);
            runTints = Arrays.copyOf(runTints, grown);
            runKinds = Arrays.copyOf(runKinds, grown);
        }
        runKey = key;
        runTops[runCount] = y * 16 + topSteps(raw, traits);
        runBottoms[runCount] = y * 16;
        runStates[runCount] = raw;
        runColorIds[runCount] = (byte) colorId;
        runTints[runCount] = tint(colors, raw);
        runKinds[runCount] = kind;
        runCount++;
    }

    /** Merges the cheapest neighbouring runs until the count fits. */
    private void fitRuns(int maxRuns) {
        while (runCount > maxRuns) {
            int found = 0;
            long seam = Long.MAX_VALUE;

            // The gap is measured in sixteenths, for example a bottom of 960 over a next top of
            // 944 gives 16. The 2^40 penalty exceeds any gap, so runs of the same kind always
            // merge first. Because the comparison is <=, ties go to the lowest pair.
            for (int i = 0; i + 1 < runCount; i++) {
                /* The gap between the runs, with a large penalty for merging different kinds. */
                long candidate = ((long) runBottoms[i] - runTops[i + 1])
                        + (runKinds[i] != runKinds[i + 1] ? 1L << 40 : 0L);
                if (candidate <= seam) {
                    seam = candidate;
                    found = i;
                }
            }

            // The merged run keeps the upper run's top, state and tint and takes the lower run's
            // bottom.
            runBottoms[found] = runBottoms[found + 1];
            int move = runCount - found - 2;
            System.arraycopy(runTops, found + 2, runTops, found + 1, move);
            System.arraycopy(runBottoms, found + 2, runBottoms, found + 1, move);
            System.arraycopy(runStates, found + 2, runStates, found + 1, move);
            System.arraycopy(runColorIds, found + 2, runColorIds, found + 1, move);
            System.arraycopy(runTints, found + 2, runTints, found + 1, move);
            System.arraycopy(runKinds, found + 2, runKinds, found + 1, move);
            runCount--;
        }
    }

    /** Blocks that belong to a tree rather than the ground under it. */
    private static boolean isTree(BlockState state) {
        return state.is(BlockTags.LEAVES)
                || state.is(BlockTags.LOGS)
                || state.is(Blocks.RED_MUSHROOM_BLOCK)
                || state.is(Blocks.BROWN_MUSHROOM_BLOCK)
                || state.is(Blocks.MUSHROOM_STEM)
                || state.is(Blocks.VINE);
    }

    // topSteps(1..16): where this block's top sits above its floor.
    private int topSteps(BlockState state, int traits) {
        int steps = BlockTraits.topSteps(traits);
        if (steps > 0) {
            return steps;
        }

        FluidState fluid = state.getFluidState();
        if (!fluid.isEmpty()) {
            // The fluid height is scaled to sixteenths, rounded and held within 1 to 16; a height
            // of 0.5 gives 8.
            return Mth.clamp(
                    Math.round(fluid.getHeight(level, pos) * 16.0f), 1, 16);
        }
        return 16;
    }

    /** Water under a column: how deep it runs and what it sits on. */
    private void scanWater(LevelChunk chunk, int x, int surfaceY, int z, ChunkTile tile,
                           int idx, BlockColors colors) {
        int depth = 0;
        int floor = Compat.minBuildHeight(level);
        while (depth < MAX_WATER_DEPTH && surfaceY - depth >= floor) {
            pos.set(x, surfaceY - depth, z);
            if (!chunk.getFluidState(pos).is(FluidTags.WATER)) {
                break;
            }
            depth++;
        }
        tile.waterDepth[idx] = (byte) depth;

        // With no water, water at the depth limit, or water reaching the world bottom, no floor is
        // recorded.
        if (depth <= 0 || depth >= MAX_WATER_DEPTH || surfaceY - depth < floor) {
            pos.set(x, surfaceY, z);
            return;
        }

        pos.set(x, surfaceY - depth, z);
        BlockState floorState = chunk.getBlockState(pos);
        int colorId = BlockTraits.colourId(BlockTraits.of(floorState));
        // A floor with colour id 0 is left unset.
        if (colorId != 0) {
            tile.floorStates[idx] = floorState;
            tile.floorColorIds[idx] = (byte) colorId;
            tile.floorTints[idx] = tint(colors, floorState);
        }
        pos.set(x, surfaceY, z);
    }

    /**
     * The ground block of a surface column, noting the first kind 3 or 4
     * block above it, or failing that the first kind 5 block, as what
     * lies over it.
     */
    private int surfaceY(LevelChunk chunk, int x, int z) {
        topState = null;
        topBody = Integer.MIN_VALUE;
        int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);

        /* Climb a few blocks while the block above is not kind 0. */
        for (int k = 0; k < MAX_LAYER_CLIMB && y + 1 < Compat.maxBuildHeight(level); k++, y++) {
            pos.set(x, y + 1, z);
            if (BlockTraits.kind(chunk.getBlockState(pos)) == BlockTraits.NONE) {
                break;
            }
        }

        BlockState over = null;
        int overHeight = 0;
        while (y >= Compat.minBuildHeight(level)) {
            pos.set(x, y, z);
            BlockState state = chunk.getBlockState(pos);
            if (state.isAir()) {
                y--;
                continue;
            }

            int traits = BlockTraits.of(state);
            int kind = BlockTraits.kind(traits);
            if (BlockTraits.ground(traits)) {
                // Only the first, highest body block is kept.
                if (topBody == Integer.MIN_VALUE) {
                    topBody = y;
                }
                if (topState == null && over != null) {
                    topState = over;
                    topY = overHeight;
                }
                return y;
            } else if (kind == BlockTraits.COVER || kind == BlockTraits.PROP) {
                if (topBody == Integer.MIN_VALUE) {
                    topBody = y;
                    topState = state;
                    topY = y;
                }
            } else if (kind == BlockTraits.DECOR && over == null) {
                over = state;
                overHeight = y;
            }
            y--;
        }
        // When there is no ground but a kind 3 or 4 body was found, its height is returned and
        // topState is cleared so it does not also lie over itself.
        if (topState != null) {
            topState = null;
            return topBody;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Follows the kind 3 and 4 blocks standing on a floor, up to
     * MAX_BODY_CLIMB blocks, and notes what lies over it.
     */
    private void standingOn(LevelChunk chunk, int x, int y, int z) {
        topBody = y;
        // The climb is capped one below the build limit.
        int limit = Math.min(y + MAX_BODY_CLIMB, Compat.maxBuildHeight(level) - 1);
        for (int up = y + 1; up <= limit; up++) {
            pos.set(x, up, z);
            BlockState state = chunk.getBlockState(pos);
            int kind = BlockTraits.kind(state);
            if (kind == BlockTraits.COVER || kind == BlockTraits.PROP) {
                topBody = up;
                topState = state;
                topY = up;
            } else if (kind == BlockTraits.DECOR) {
                if (topState == null) {
                    topState = state;
                    topY = up;
                }
                break;
            } else {
                break;
            }
        }
    }

    /**
     * The highest ground block of a cave layer that has open space
     * above it, searched from a little above the layer down.
     */
    private int floorY(LevelChunk chunk, int x, int z, int layerId) {
        topState = null;
        topBody = Integer.MIN_VALUE;
        // Layer 3 has base 48, so the search starts at 48 + 15 + 16 = 79.
        int base = layerId * MapCache.LAYER_HEIGHT;
        int y = Math.min(base + MapCache.LAYER_HEIGHT - 1 + FLOOR_SEARCH_ABOVE, Compat.maxBuildHeight(level) - 1);
        int minimum = Compat.minBuildHeight(level);

        boolean open = false;
        while (y >= minimum) {
            int sectionIndex = chunk.getSectionIndex(y);
            LevelChunkSection section = chunk.getSection(sectionIndex);

            if (section.hasOnlyAir()) {
                /* an empty section is all open space */
                open = true;
                y = (chunk.getSectionYFromSectionIndex(sectionIndex) << 4) - 1;
                continue;
            }

            BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
            boolean floor = !state.isAir() && BlockTraits.ground(BlockTraits.of(state));

            if (!floor) {
                open = true;
            } else if (open) {
                standingOn(chunk, x, y, z);
                return y;
            }

            y--;
        }
        return Integer.MIN_VALUE;
    }
}
