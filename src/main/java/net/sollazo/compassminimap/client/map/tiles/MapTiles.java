package net.sollazo.compassminimap.client.map.tiles;

import com.mojang.blaze3d.opengl.GlStateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sollazo.compassminimap.client.compat.CompatGui;
import net.sollazo.compassminimap.client.config.MapFilter;
import net.sollazo.compassminimap.client.map.MapSource;
import net.sollazo.compassminimap.client.map.block.BlockSprites;
import net.sollazo.compassminimap.client.map.color.Atmosphere;
import net.sollazo.compassminimap.client.map.color.BiomeTints;
import net.sollazo.compassminimap.client.map.color.ColumnColors;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * The minimap's renderer: a pyramid of {@link Level}s, each level's tiles twice as wide in blocks as
 * the one below it, plus an optional detail layer drawn over them at several texels per block.
 * <p>
 * Each update paints whatever is missing or stale within a time budget, nearest the view's centre
 * first, and each draw composes the shown level with coarser ancestors and finer children wherever
 * the shown level's own tiles are not complete yet.
 */
@Environment(EnvType.CLIENT)
public final class MapTiles implements AutoCloseable {
    static final int TILE = 64;
    /** The coarsest level of the pyramid. */
    private static final int MAX_LEVEL = 4;
    /** How many levels above the shown one the fallback level sits. */
    private static final int FALLBACK_LEVELS = 2;
    /** Smallest atlas side, and the largest. */
    private static final int MIN_ATLAS = 1024, MAX_ATLAS = 4096;
    /** One detail page's side. */
    static final int DETAIL_PAGE = 4096;
    /** Detail pages a detail layer may use. */
    static final int MAX_DETAIL_PAGES = 2;
    /** Texels of surrounding terrain a coarse tile needs loaded around it, for shading. */
    static final int COARSE_PAD = 8;
    /** Frames a texture may sit unused before its memory is given back. */
    private static final long IDLE_FRAMES = 3600;
    /** A tile with every one of its 16 chunks painted. */
    static final int ALL_CHUNKS = 0xFFFF;

    private final long budgetNanos;

    private final BlockSprites sprites = BlockSprites.shared();
    private final TileView tileView = new TileView();
    private final TileImages images = new TileImages();
    private final BaseTilePainter basePainter = new BaseTilePainter(sprites, images);
    private final DetailPainter detailPainter = new DetailPainter(sprites);
    /** The pyramid's levels, base level's index 0 through {@link #MAX_LEVEL}'s at the end. */
    private final Level[] levels = new Level[MAX_LEVEL + 1];
    /** The detail layer in use, and the one it replaced, kept to show until the new one is painted. */
    private Detail detail, previousDetail;
    /** Whether the tiles are painted with block textures rather than flat map colours. */
    private boolean textured;
    private MapFilter filter = MapFilter.NORMAL;
    /** Which {@link MapSource#version()} the map was last processed at. */
    private int processedVersion = -1;
    /** The {@link BiomeTints#generation()} colours were last prepared from. */
    private int tintGeneration;
    /** The map {@link #processedVersion} refers to. */
    private MapSource source;
    /** Whether the last work pass left nothing to do, and whether it waited on unloaded chunks. */
    private boolean settled, waiting;
    /** Drawing cost per chunk of detail, averaged: sizes the next batch. */
    private double nanosPerDetailChunk = 150_000;
    /** The index of the level currently shown. */
    private int shown;
    private boolean detailShown;
    /** How far past the view tiles were asked to be painted, in blocks. */
    private double marginBlocks;
    /** What the last settled work pass was done for, so work resumes when the need changes. */
    private int settledKey;

    public MapTiles(long budgetNanos) {
        this.budgetNanos = budgetNanos;
        for (int d = 0; d <= MAX_LEVEL; d++) levels[d] = new Level(d, tileView, images);
    }

    /** Texels per block on screen: the detail layer's density when it is shown, else 2 textured or 1. */
    public int shownDensity() {
        // detail is never null while detailShown is true, since updateDetail sets the flag only
        // after installing a layer and releaseIdle drops the layer only when it is not shown.
        return detailShown ? detail.density : (textured ? 2 : 1);
    }

    /**
     * Moves the view, takes in the map's changes, and paints missing or stale tiles within the time
     * budget.
     */
    public void update(GuiGraphics graphics, MapSource cache, double minX, double minZ, double maxX, double maxZ,
                       float zoom, double margin, int step, int pixelsPerBlock, boolean shaderSafe, MapFilter filter) {
        tileView.frame++;
        tileView.minX = minX;
        tileView.minZ = minZ;
        tileView.maxX = maxX;
        tileView.maxZ = maxZ;
        tileView.zoom = zoom;
        marginBlocks = margin;
        // the step's power of two picks the level, capped at the coarsest one
        shown = Math.min(MAX_LEVEL, Integer.numberOfTrailingZeros(Math.max(1, step)));
        Level top = levels[shown];
        boolean textured = pixelsPerBlock > 1;
        // A source swap, or a map version newer than what was processed, throws away every painted
        // tile rather than replaying changes.
        boolean reset = cache != this.source || this.processedVersion < cache.mapVersion();
        if (textured != this.textured || filter != this.filter || reset) {
            this.textured = textured;
            this.filter = filter;
            if (reset) {
                this.source = cache;
                this.processedVersion = cache.version();
            }
            forgetAll();
        }

        if (tintGeneration != BiomeTints.generation()) {
            tintGeneration = BiomeTints.generation();
            markAllStale();
            settled = false;
        }
        if (processedVersion != cache.version()) {
            boolean complete = cache.changesSince(processedVersion, this::markChanged);
            if (!complete) markAllStale(); // the changes are not all known - repaint every painted chunk
            processedVersion = cache.version();
            settled = false;
        }

        int[] view = tileRange(top, 0);
        // size the atlas for the screen plus a screen's worth of margin
        double width = (tileView.maxX - tileView.minX) * zoom;
        double height = (tileView.maxZ - tileView.minZ) * zoom;
        double pad = Math.max(width, height);
        // E.g. width 256 and height 128 give pad 256 and (8 + 2) * (6 + 2) = 80 tiles.
        int lvlTiles = (Mth.ceil((width + pad) / TILE) + 2)
                * (Mth.ceil((height + pad) / TILE) + 2);
        boolean remade = top.ensure(atlasSide(lvlTiles));
        // shrink the margin until its tiles fit three quarters of the atlas
        int[] wide = tileRange(top, margin);
        // Margin under 16 drops to 0, so the loop ends; at 0 it ends even if the view alone
        // exceeds three quarters of the slots.
        while (count(wide) > top.slots.length * 3 / 4 && margin > 0) {
            margin = margin < 16 ? 0 : margin / 2;
            wide = tileRange(top, margin);
        }
        int fb = Math.min(MAX_LEVEL, shown + FALLBACK_LEVELS);
        Level fallback = levels[fb];
        int[] fallbackRange = tileRange(fallback, margin);
        // The fallback gets an atlas of the same side as the shown level. A remade atlas forces a
        // fresh work pass.
        if (fb != shown) remade |= fallback.ensure(atlasSide(lvlTiles));
        updateDetail(graphics, step, pixelsPerBlock, shaderSafe, view);
        // The key covers everything that decides which tiles work wants, so a settled map resumes
        // work when any of it moves.
        int key = Objects.hash(shown, view[0], view[1], view[2], view[3], wide[0], wide[1], wide[2], wide[3], detailShown);
        if (key != settledKey || remade) {
            settledKey = key;
            settled = false;
        }
        markSeen(top, view);
        markSeen(fallback, tileRange(fallback, 0));
        if (detailShown) markSeen(detail, view);
        // A settled map does no work at all until a change, stale mark, or new key clears settled.
        if (!settled) settled = work(graphics, cache, top, view, wide, fallback, fallbackRange);
        releaseIdle();
    }

    /** Stamps the tiles in a range as in use this frame. */
    private void markSeen(Slots grid, int[] rect) {
        for (int z = rect[1]; z <= rect[3]; z++)
            for (int x = rect[0]; x <= rect[2]; x++) {
                Tile tile = grid.get(x, z);
                if (tile != null) tile.seen = tileView.frame;
            }
    }

    /**
     * Decides whether the detail layer is shown this frame, and at which density, swapping in a layer
     * of the right density when needed.
     */
    private void updateDetail(GuiGraphics graphics, int step, int density, boolean shaderSafe, int[] view) {
        detailShown = false;
        // Detail is shown only for a step of exactly 1, with at least 2 texels per block,
        // unscaled, and not under the height filter.
        if (step != 1 || shaderSafe || density < 2 || filter == MapFilter.HEIGHT) return;
        // the tiles the view can touch decide which density fits the pages
        int visible = ((int) Math.ceil((tileView.maxX - tileView.minX) / TILE) + 3)
                * ((int) Math.ceil((tileView.maxZ - tileView.minZ) / TILE) + 3);
        if (!fits(visible, density)) {
            // fall back to half the density when that fits
            if (density < 4 || !fits(visible, density / 2)) return;
            density /= 2;
        }
        if (detail == null || detail.density != density) {
            CompatGui.flush(graphics);
            // A previous layer of the wanted density is taken back rather than made anew. The
            // outgoing layer becomes the previous one and stays drawn until the new one covers it.
            Detail kept = previousDetail != null && previousDetail.density == density ? previousDetail : null;
            if (previousDetail != null && previousDetail != kept) previousDetail.release();
            previousDetail = detail;
            detail = kept != null ? kept : new Detail(density, tileView);
            settled = false;
        }
        detail.ensure(visible);
        detailShown = true;
    }

    /** Whether the detail pages can hold {@code visible} tiles at {@code density} texels a block. */
    private static boolean fits(int visible, int density) {
        // E.g. 4 texels a block: 4096 / 256 = 16 tiles a side, and two pages hold 512 tiles. At 16
        // texels, 4 a side gives only 32.
        int tilesPerSide = DETAIL_PAGE / (TILE * density);
        return visible <= MAX_DETAIL_PAGES * tilesPerSide * tilesPerSide;
    }

    /** Marks the painted tiles a changed chunk area affects as stale. */
    private void markChanged(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        // a column's shading depends on its neighbours, so the chunks one past the area repaint too
        for (int z = minChunkZ - 1; z <= maxChunkZ + 1; z++)
            for (int x = minChunkX - 1; x <= maxChunkX + 1; x++) {
                // Bit index is row-major within the tile's 4x4 chunks, e.g. chunk (5, 6) sets bit
                // (2 << 2) | 1 = 9 of tile (1, 1). Negative chunks work too: x = -1 gives x & 3 =
                // 3 and x >> 2 = -1.
                int bit = 1 << (((z & 3) << 2) | (x & 3));
                markStale(levels[0].get(x >> 2, z >> 2), bit);
                if (detail != null) markStale(detail.get(x >> 2, z >> 2), bit);
                if (previousDetail != null) markStale(previousDetail.get(x >> 2, z >> 2), bit);
            }
        // coarse levels repaint every tile within their shading reach of the area
        for (int i = 1; i <= MAX_LEVEL; i++) {
            Level lvl = levels[i];
            if (lvl.tiles.isEmpty()) continue;
            // Reach in blocks doubles with each level: 18 at level 1, 144 at level 4.
            int pad = 9 << i;
            int minX = Math.floorDiv((minChunkX << 4) - pad, lvl.tileBlocks);
            int minZ = Math.floorDiv((minChunkZ << 4) - pad, lvl.tileBlocks);
            int maxX = Math.floorDiv((maxChunkX << 4) + 15 + pad, lvl.tileBlocks);
            int maxZ = Math.floorDiv((maxChunkZ << 4) + 15 + pad, lvl.tileBlocks);
            for (int z = minZ; z <= maxZ; z++)
                for (int x = minX; x <= maxX; x++) {
                    // Coarse tiles keep a single drawn bit, so bit 1 is the whole tile.
                    markStale(lvl.get(x, z), 1);
                }
        }
    }

    /** Marks the given painted chunks of a tile as in need of a repaint. */
    private static void markStale(Tile tile, int chunks) {
        // Only chunks already painted become stale, and chunks never painted stay missing.
        if (tile != null) tile.stale |= tile.drawn & chunks;
    }

    private void markAllStale() {
        for (Level level : levels)
            for (Tile tile : level.tiles.values()) tile.stale = tile.drawn;
        for (Detail layer : new Detail[]{detail, previousDetail})
            if (layer != null) for (Tile tile : layer.tiles.values()) tile.stale = tile.drawn;
        settled = false;
    }

    /** Forgets every layer's painted texels. */
    private void forgetAll() {
        for (Level level : levels) level.forget();
        if (detail != null) detail.forget();
        if (previousDetail != null && previousDetail != detail) previousDetail.release();
        previousDetail = null;
        settled = false;
    }

    private int[] tileRange(Level level, double margin) {
        return new int[]{
                Math.floorDiv(Mth.floor(tileView.minX - margin), level.tileBlocks),
                Math.floorDiv(Mth.floor(tileView.minZ - margin), level.tileBlocks),
                Math.floorDiv(Mth.floor(tileView.maxX + margin), level.tileBlocks),
                Math.floorDiv(Mth.floor(tileView.maxZ + margin), level.tileBlocks)};
    }

    private static int count(int[] range) {
        return (range[2] - range[0] + 1) * (range[3] - range[1] + 1);
    }

    /** The atlas side for {@code tiles} tiles with a quarter's headroom, a power of two within bounds. */
    private static int atlasSide(int tiles) {
        // E.g. 80 tiles: sqrt(100) = 10 tiles a side, 640, which the bounds lift to 1024.
        int side = Mth.ceil(Math.sqrt(tiles * 1.25));
        return Mth.clamp(Mth.smallestEncompassingPowerOfTwo(side * TILE), MIN_ATLAS, MAX_ATLAS);
    }

    /**
     * Paints whatever is missing or stale within the deadline: the fallback level's missing tiles,
     * then the shown level's and the detail layer's missing and stale ones in view, then the
     * fallback's stale tiles, and last the shown level's margin around the view.
     *
     * @return {@code true} once nothing was painted, cut off, or waited on.
     */
    private boolean work(GuiGraphics graphics, MapSource cache, Level top, int[] view,
                         int[] wide, Level fallback, int[] fallbackRange) {
        long deadline = System.nanoTime() + budgetNanos;
        waiting = false;
        boolean backlog = false;
        // A one-element array lets the visitor lambdas record that something was painted this
        // frame.
        boolean[] painted = new boolean[1];
        // Each stage runs only if every earlier stage finished, because || short-circuits: once
        // one hits the deadline, the rest wait for the next frame. fallback == top happens only
        // when the shown level is the coarsest, and then the stage does nothing.
        backlog = backlog || !rings(fallback, fallbackRange, (x, z) -> fallback == top
                || coarseTile(cache, fallback, x, z, false, deadline, painted));
        backlog = backlog || !rings(top, view, (x, z) -> top.index == 0
                ? baseChunks(cache, top, x, z, false, deadline, painted)
                : coarseTile(cache, top, x, z, false, deadline, painted));
        backlog = backlog || !detailWork(graphics, cache, view, false, deadline, painted);
        backlog = backlog || !rings(top, view, (x, z) -> top.index == 0
                ? baseChunks(cache, top, x, z, true, deadline, painted)
                : coarseTile(cache, top, x, z, true, deadline, painted));
        backlog = backlog || !detailWork(graphics, cache, view, true, deadline, painted);
        backlog = backlog || !rings(fallback, fallbackRange, (x, z) -> fallback == top
                || coarseTile(cache, fallback, x, z, true, deadline, painted));
        backlog = backlog || !rings(top, wide, (x, z) -> top.index == 0
                ? baseChunks(cache, top, x, z, false, deadline, painted)
                : coarseTile(cache, top, x, z, false, deadline, painted));
        backlog = backlog || !rings(top, wide, (x, z) -> top.index == 0
                ? baseChunks(cache, top, x, z, true, deadline, painted)
                : coarseTile(cache, top, x, z, true, deadline, painted));
        if (painted[0]) GlStateManager._bindTexture(0);
        // A pass that painted anything reports unsettled, so the next frame runs another pass to
        // confirm nothing is left.
        return !backlog && !painted[0] && !waiting;
    }

    /** Visits one tile of a range. */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface TileVisitor {
        /** Handles a tile; returns {@code false} once the deadline ran out, which aborts the walk. */
        boolean visit(int x, int z);
    }

    /**
     * Walks {@code view}'s range in square rings of growing radius around the tile under the view's
     * centre, so the nearest tiles are visited first.
     *
     * @return {@code false} if the visitor aborted the walk.
     */
    private boolean rings(Level lvl, int[] view, TileVisitor visitor) {
        double focusX = (tileView.minX + tileView.maxX) / 2;
        double focusZ = (tileView.minZ + tileView.maxZ) / 2;
        // The centre is clamped into the range so the walk always starts on a tile of the range,
        // and the radius reaches its farthest edge.
        int cx = Mth.clamp(Math.floorDiv(Mth.floor(focusX), lvl.tileBlocks),
                view[0], view[2]);
        int cz = Mth.clamp(Math.floorDiv(Mth.floor(focusZ), lvl.tileBlocks),
                view[1], view[3]);
        int radius = Math.max(Math.max(cx - view[0], view[2] - cx), Math.max(cz - view[1], view[3] - cz));
        for (int r = 0; r <= radius; r++) {
            for (int z = cz - r; z <= cz + r; z++) {
                if (z < view[1] || z > view[3]) continue;
                // the ring's top and bottom rows are walked whole, the rows between only at both ends
                boolean edge = z == cz - r || z == cz + r;
                // Between the top and bottom rows, x steps by 2r, from the left column straight to
                // the right one. Radius 0 visits the single centre tile.
                for (int x = cx - r; x <= cx + r; x += edge || r == 0 ? 1 : 2 * r) {
                    if (x < view[0] || x > view[2]) continue;
                    if (!visitor.visit(x, z)) return false;
                }
            }
        }
        return true;
    }

    /** Paints a base-level tile's missing or stale chunks; {@code false} means the {@code deadline} hit. */
    private boolean baseChunks(MapSource cache, Level lvl, int tx, int tz, boolean wantStale,
                               long deadline, boolean[] painted) {
        Tile tile = lvl.get(tx, tz);
        // Stale passes skip tiles with nothing stale. Missing passes skip tiles already complete.
        if (wantStale ? (tile == null || tile.stale == 0)
                : (tile != null && tile.drawn == ALL_CHUNKS)) return true;
        // wait until the tile's chunks and their neighbours are loaded
        if (!cache.loaded((tx << 2) - 1, (tz << 2) - 1, (tx << 2) + 4, (tz << 2) + 4)) {
            waiting = true;
            return true;
        }
        if (tile == null) {
            // a tile with no terrain gets no texture
            if (!hasTerrain(cache, tx << 2, tz << 2, (tx << 2) + 3, (tz << 2) + 3)) return true;
            tile = lvl.allocate(tx, tz);
            if (tile == null) return true; // no free slot in the atlas
        }
        int todo = wantStale ? tile.stale : (~tile.drawn) & ALL_CHUNKS;
        for (int index = 0; index < 16; index++) {
            if ((todo & (1 << index)) == 0) continue;
            // The deadline is checked only after something was painted this frame, so every pass
            // paints at least one chunk however small the budget is.
            if (painted[0] && System.nanoTime() >= deadline) return false;
            basePainter.drawBaseChunk(cache, lvl, tile, (tx << 2) + (index & 3), (tz << 2) + (index >> 2),
                    filter, palette());
            tile.drawn |= 1 << index;
            tile.stale &= ~(1 << index);
            painted[0] = true;
        }
        return true;
    }

    /**
     * Paints a whole coarse-level tile at once, once the chunks it and its shading margin cover are
     * loaded; {@code false} means the {@code deadline} hit.
     */
    private boolean coarseTile(MapSource cache, Level lvl, int tx, int tz, boolean wantStale,
                               long deadline, boolean[] painted) {
        Tile tile = lvl.get(tx, tz);
        if (wantStale ? (tile == null || tile.stale == 0)
                : (tile != null && tile.drawn != 0)) return true;
        if (painted[0] && System.nanoTime() >= deadline) return false;
        int margin = COARSE_PAD * lvl.texelBlocks;
        // floorDiv keeps chunk coordinates right for negative block positions.
        if (!cache.loaded(Math.floorDiv(tx * lvl.tileBlocks - margin, 16),
                Math.floorDiv(tz * lvl.tileBlocks - margin, 16),
                Math.floorDiv((tx + 1) * lvl.tileBlocks + margin, 16),
                Math.floorDiv((tz + 1) * lvl.tileBlocks + margin, 16))) {
            waiting = true;
            return true;
        }
        if (tile == null) {
            tile = lvl.allocate(tx, tz);
            if (tile == null) return true;
        }
        basePainter.drawCoarseTile(cache, lvl, tile, filter, palette());
        tile.drawn = 1; // a coarse tile is painted whole: one bit marks it done
        tile.stale = 0;
        painted[0] = true;
        return true;
    }

    /** Whether any chunk of the area holds terrain. */
    private static boolean hasTerrain(MapSource cache, int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        for (int z = minChunkZ; z <= maxChunkZ; z++)
            for (int x = minChunkX; x <= maxChunkX; x++)
                if (cache.tileAt(x, z) != null) return true;
        return false;
    }

    /**
     * Paints the detail layer's missing or stale chunks in view, nearest the centre first, in one batch
     * sized from the time left and the measured cost per chunk.
     *
     * @return {@code false} when the batch was cut short.
     */
    private boolean detailWork(GuiGraphics graphics, MapSource cache, int[] view, boolean wantStale,
                               long deadline, boolean[] painted) {
        if (!detailShown) return true;
        long now = System.nanoTime();
        // at least one chunk when nothing was painted yet this frame
        int chunks = painted[0] ? (int) ((deadline - now) / nanosPerDetailChunk)
                : Math.max(1, (int) ((deadline - now) / nanosPerDetailChunk));
        List<long[]> pending = new ArrayList<>();
        boolean[] truncated = {false};
        // the detail layer's tiles share the base level's tile coordinates
        rings(levels[0], view, (bx, bz) -> {
            Tile tile = detail.get(bx, bz);
            int todo = wantStale ? (tile == null ? 0 : tile.stale)
                    : (tile == null ? ALL_CHUNKS : (~tile.drawn) & ALL_CHUNKS);
            for (int bit = 0; bit < 16 && todo != 0; bit++) {
                if ((todo & (1 << bit)) == 0) continue;
                if (pending.size() >= chunks) { truncated[0] = true; return false; }
                int cx = (bx << 2) + (bit & 3), cz = (bz << 2) + (bit >> 2);
                // a chunk waits until it and its neighbours are loaded
                if (!cache.loaded(cx - 1, cz - 1, cx + 1, cz + 1)) {
                    waiting = true;
                } else {
                    pending.add(new long[]{bx, bz, cx, cz});
                }
            }
            return true;
        });
        if (pending.isEmpty()) return !truncated[0];
        CompatGui.flush(graphics);
        long batchStart = System.nanoTime();
        Tile[] held = new Tile[pending.size()];
        for (int i = 0; i < held.length; i++) {
            held[i] = detail.get((int) pending.get(i)[0], (int) pending.get(i)[1]);
            if (held[i] != null) held[i].seen = tileView.frame;
        }
        List<Tile> tiles = new ArrayList<>(pending.size());
        for (int i = 0; i < pending.size(); i++) {
            Tile tile = held[i] != null ? held[i] : detail.get((int) pending.get(i)[0], (int) pending.get(i)[1]);
            if (tile == null) tile = detail.allocate((int) pending.get(i)[0], (int) pending.get(i)[1]);
            tiles.add(tile);
        }
        detailPainter.render(graphics, cache, detail, pending, tiles, filter);
        // Moving average that gives the newest batch a weight of 0.2, e.g. an average of 150000 ns
        // and a batch costing 200000 ns per chunk give 160000 ns.
        nanosPerDetailChunk = nanosPerDetailChunk * 0.8 + (double) (System.nanoTime() - batchStart) / pending.size() * 0.2;
        painted[0] = true;
        return !truncated[0];
    }

    public void draw(GuiGraphics graphics, float partialTick) {
        Level level = levels[shown];
        if (!level.allocated()) return;
        for (Level lvl : levels) {
            // Every level is cleared because placeCell queues quads into ancestors and children,
            // not just the shown level.
            lvl.colourQuads.data.clear();
            lvl.glowQuads.data.clear();
        }
        int[] view = tileRange(level, 0);
        for (int z = view[1]; z <= view[3]; z++)
            for (int x = view[0]; x <= view[2]; x++) placeCell(level, x, z);
        // the sky's light tints the map; without a world the neutral answer is used
        Atmosphere sky = source == null ? Atmosphere.now(partialTick) : Atmosphere.now(source, partialTick);
        // 0xFFFFFFFF stands for no tint, and then the second, tinted pass is skipped.
        int tint = sky.visible() ? sky.tint() : 0xFFFFFFFF;
        // coarsest level first, so finer levels draw over it
        for (int i = MAX_LEVEL; i >= 0; i--) {
            Level lvl = levels[i];
            if (!lvl.allocated()) continue;
            lvl.colourQuads.draw(graphics, lvl.colour, 0xFFFFFFFF, false);
            if (tint != 0xFFFFFFFF) lvl.colourQuads.draw(graphics, lvl.colour, tint, false);
        }
        if (detailShown) drawDetailTiles(graphics, view, tint);
        // at night the glow textures draw darkened, then their light blended on top
        if (sky.visible() && (sky.night() >>> 24) > 0) {
            for (int i = MAX_LEVEL; i >= 0; i--) {
                Level lvl = levels[i];
                if (!lvl.allocated()) continue;
                lvl.glowQuads.draw(graphics, lvl.glow, sky.night(), false);
                lvl.glowQuads.draw(graphics, lvl.glow, sky.glow(), true);
            }
        }
    }

    /**
     * Queues one cell of the shown level. A fully painted tile covers it alone. Otherwise the nearest
     * painted ancestor's colour goes under the painted children and the cell's own partial texels, and
     * the glow comes from the children when all four are complete, else the ancestor, else the partial
     * tile.
     */
    private void placeCell(Level level, int tx, int tz) {
        double x0 = tx * (double) level.tileBlocks, z0 = tz * (double) level.tileBlocks;
        double x1 = x0 + level.tileBlocks, z1 = z0 + level.tileBlocks;
        Tile own = level.get(tx, tz);
        if (own != null) {
            own.seen = tileView.frame;
            if (own.drawn == level.full()) {
                level.add(level.colourQuads, own, x0, z0, x1, z1);
                level.add(level.glowQuads, own, x0, z0, x1, z1);
                return;
            }
        }
        Level ancestor = null; Tile patch = null;
        // The loop stops at the first painted ancestor, so the nearest one wins.
        for (int a = level.index + 1; a <= MAX_LEVEL && patch == null; a++) {
            Level above = levels[a];
            if (!above.allocated()) continue;
            // E.g. level-1 tile -3 lies under level-3 tile floorDiv(-3, 4) = -1.
            Tile coarse = above.get(Math.floorDiv(tx, 1 << (a - level.index)),
                    Math.floorDiv(tz, 1 << (a - level.index)));
            if (coarse != null && coarse.drawn != 0) {
                coarse.seen = tileView.frame;
                ancestor = above; patch = coarse;
            }
        }
        if (patch != null) ancestor.add(ancestor.colourQuads, patch, x0, z0, x1, z1);
        // The base level has no children, so for it childrenReady stays false.
        boolean childrenReady = level.index > 0;
        if (level.index > 0) {
            Level childLvl = levels[level.index - 1];
            for (int c = 0; c < 4; c++) {
                // Bit 0 of c picks the child's x offset and bit 1 its z offset.
                Tile child = childLvl.allocated() ? childLvl.get(tx * 2 + (c & 1), tz * 2 + (c >> 1)) : null;
                if (child != null && child.drawn != 0) {
                    child.seen = tileView.frame;
                    double cx = child.x * (double) childLvl.tileBlocks, cz = child.z * (double) childLvl.tileBlocks;
                    childLvl.add(childLvl.colourQuads, child, cx, cz, cx + childLvl.tileBlocks, cz + childLvl.tileBlocks);
                }
                childrenReady &= child != null && child.drawn == childLvl.full();
            }
        }
        boolean partial = own != null && own.drawn != 0;
        if (partial) level.add(level.colourQuads, own, x0, z0, x1, z1);
        if (childrenReady) {
            Level childLvl = levels[level.index - 1];
            for (int c = 0; c < 4; c++) {
                // childrenReady guarantees all four children exist here.
                Tile child = childLvl.get(tx * 2 + (c & 1), tz * 2 + (c >> 1));
                double cx = child.x * (double) childLvl.tileBlocks, cz = child.z * (double) childLvl.tileBlocks;
                childLvl.add(childLvl.glowQuads, child, cx, cz, cx + childLvl.tileBlocks, cz + childLvl.tileBlocks);
            }
        } else if (patch != null) {
            ancestor.add(ancestor.glowQuads, patch, x0, z0, x1, z1);
        } else if (partial) {
            level.add(level.glowQuads, own, x0, z0, x1, z1);
        }
    }

    /**
     * Draws the detail layer's tiles in view, with the previous layer's tiles under cells the current
     * layer has not fully painted.
     */
    private void drawDetailTiles(GuiGraphics graphics, int[] view, int tint) {
        for (Quads quads : detail.quads) quads.data.clear();
        boolean tailShown = previousDetail != null && previousDetail != detail && !previousDetail.pages.isEmpty();
        if (tailShown) for (Quads quads : previousDetail.quads) quads.data.clear();
        for (int z = view[1]; z <= view[3]; z++)
            for (int x = view[0]; x <= view[2]; x++) {
                double x0 = x * (double) TILE, z0 = z * (double) TILE;
                Tile tile = detail.get(x, z);
                if (tile != null) tile.seen = tileView.frame;
                // The previous layer fills cells the current layer has not fully painted.
                if ((tile == null || tile.drawn != ALL_CHUNKS) && tailShown) {
                    Tile old = previousDetail.get(x, z);
                    if (old != null && old.drawn != 0) {
                        old.seen = tileView.frame;
                        // Stamping the previous layer as used keeps releaseIdle from dropping it
                        // while it still shows.
                        previousDetail.used = tileView.frame;
                        previousDetail.add(old, x0, z0, x0 + TILE, z0 + TILE);
                    }
                }
                if (tile != null && tile.drawn != 0) detail.add(tile, x0, z0, x0 + TILE, z0 + TILE);
            }
        // The previous layer goes first so the current layer covers it.
        if (tailShown) drawPages(graphics, previousDetail, tint);
        drawPages(graphics, detail, tint);
    }

    private static void drawPages(GuiGraphics graphics, Detail layer, int tint) {
        for (int page = 0; page < layer.pages.size(); page++) {
            int texture = layer.pages.get(page).colorTextureId();
            layer.quads.get(page).draw(graphics, texture, 0xFFFFFFFF, false);
            if (tint != 0xFFFFFFFF) layer.quads.get(page).draw(graphics, texture, tint, false);
        }
    }

    private ColumnColors.Palette palette() {
        return textured ? ColumnColors.Palette.TEXTURED : ColumnColors.Palette.MAP;
    }

    /**
     * Releases the textures of levels other than the shown one, and of detail layers not in use, once
     * they sat unused for {@link #IDLE_FRAMES}.
     */
    private void releaseIdle() {
        for (Level level : levels) {
            // The shown level is never released here, however long it has been idle.
            if (level.allocated() && level.index != shown && tileView.frame - level.used > IDLE_FRAMES)
                level.release();
        }
        if (previousDetail != null && previousDetail != detail && tileView.frame - previousDetail.used > IDLE_FRAMES) {
            previousDetail.release();
            previousDetail = null;
        }
        if (detail != null && !detailShown && tileView.frame - detail.used > IDLE_FRAMES) {
            detail.release();
            detail = null;
        }
    }

    @Override
    public void close() {
        for (Level level : levels) level.release();
        if (detail != null) detail.release();
        if (previousDetail != null && previousDetail != detail) previousDetail.release();
        detail = previousDetail = null;
        // With the source cleared, the next update resets and forgets all tiles.
        processedVersion = -1;
        source = null;
        settled = false;
    }
}
