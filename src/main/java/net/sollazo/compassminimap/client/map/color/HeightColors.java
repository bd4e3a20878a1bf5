package net.sollazo.compassminimap.client.map.color;

import net.sollazo.compassminimap.client.map.ChunkTile;
import net.sollazo.compassminimap.client.map.MapSource;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Topographic colouring for the relief view: a hypsometric tint by ground
 * height, water tinted by depth, and contour lines read off the ground surface
 * itself.
 */
@Environment(EnvType.CLIENT)
public final class HeightColors {
    /** Ground heights (relative to sea level) and the tint stops they sit at. */
    private static final int[] LAND_HEIGHTS = {-16, 0, 6, 16, 32, 52, 76, 104, 136, 170};
    /**
     * There is one colour per entry of LAND_HEIGHTS, in the same order, so the two arrays must
     * stay the same length.
     */
    private static final int[] LAND_COLOURS = {
            0x5C8A55, 0x7FAF6B, 0x9CC27A, 0xC4CF8E, 0xD8C68E, 0xC9A472,
            0xA77E5A, 0x8F8A84, 0xD9D9D9, 0xFFFFFF};

    /** Depth tint for water, in blocks below the surface. */
    private static final int SHALLOW = 0xA4D4F2;
    private static final int DEEP = 0x1F4F8F;
    private static final float DEPTH_SCALE = 14f;

    /** A contour line every this many blocks, and how much darker it reads. */
    public static final int CONTOUR = 8;
    private static final float MINOR_LINE = 0.80f;
    private static final float MAJOR_LINE = 0.62f;
    private static final int MAJOR_EVERY = 4;

    private HeightColors() {
    }

    /** Hypsometric tint for a ground point {@code elevation} above the sea. */
    public static int land(float elevation) {
        // Elevations outside the stops clamp to the first or last colour.
        if (elevation <= LAND_HEIGHTS[0]) return LAND_COLOURS[0];
        for (int i = 1; i < LAND_HEIGHTS.length; i++) {
            if (elevation <= LAND_HEIGHTS[i]) {
                // Between two stops the colour blends linearly. At elevation 11, between 6 and 16,
                // t = 0.5.
                float t = (elevation - LAND_HEIGHTS[i - 1]) / (LAND_HEIGHTS[i] - LAND_HEIGHTS[i - 1]);
                return ColumnColors.mix(LAND_COLOURS[i - 1], LAND_COLOURS[i], t);
            }
        }
        return LAND_COLOURS[LAND_COLOURS.length - 1];
    }

    /** Water tint by depth: bright shallows, dark deep water. */
    public static int water(float depth) {
        // Depth 0 gives SHALLOW, and depth 14 lands about 63% of the way to DEEP. DEEP is
        // approached but never reached.
        float t = 1f - (float) Math.exp(-depth / DEPTH_SCALE);
        return ColumnColors.mix(SHALLOW, DEEP, t);
    }

    /**
     * Darken {@code rgb} where this point lies on a contour. A line is drawn
     * where the north or west neighbour lies in a different band, so each crossing
     * is marked once; every {@link #MAJOR_EVERY}th band gets a darker line.
     *
     * @param thisLevel ground elevation of the point being drawn
     * @param north     ground elevation just towards -z
     * @param west      ground elevation just towards -x
     * @param interval  spacing of the contour lines
     */
    public static int contour(int rgb, float thisLevel, float north, float west, int interval) {
        // Flooring before floorDiv keeps the bands even across zero. With an interval of 8,
        // elevation -0.5 falls in band -1, not band 0.
        int level = Math.floorDiv((int) Math.floor(thisLevel), interval);
        int line = Integer.MIN_VALUE;
        int northLevel = Math.floorDiv((int) Math.floor(north), interval);
        int westLevel = Math.floorDiv((int) Math.floor(west), interval);
        // The self-comparison is false only for NaN, so a missing or watery neighbour never draws
        // a line.
        if (north == north && northLevel != level) line = Math.max(level, northLevel);
        if (west == west && westLevel != level) line = Math.max(line, Math.max(level, westLevel));
        if (line == Integer.MIN_VALUE) return rgb;
        // floorMod puts major lines on bands 0, 4, -4 and so on, which is every 32 blocks at the
        // default spacing.
        float strength = Math.floorMod(line, MAJOR_EVERY) == 0 ? MAJOR_LINE : MINOR_LINE;
        return scale(rgb, strength);
    }

    /**
     * The contoured ABGR colour of column {@code (x, z)} on the heightmap grid,
     * or 0 where nothing was mapped. Water is tinted by depth; land gets
     * contour lines only against neighbouring land columns.
     */
    public static int column(MapSource cache, ChunkTile tile, TerrainLight.Light light, int x, int z, int seaLevel) {
        if (tile == null) return 0;
        int i = ChunkTile.index(x, z);
        if (tile.heights[i] == Integer.MIN_VALUE || tile.colorIds[i] == 0) return 0;
        int depth = tile.waterDepth[i] & 0xFF;
        // Water returns here, so it gets neither contours nor relief shading.
        if (depth > 0) return ColumnColors.abgr(water(depth));

        float elevation = tile.ground[i] - seaLevel;
        int rgb = land(elevation);
        rgb = contour(rgb, elevation,
                elevation(cache, tile, x, z, x, z - 1, seaLevel),
                elevation(cache, tile, x, z, x - 1, z, seaLevel),
                CONTOUR);
        int abgr = ColumnColors.abgr(rgb);
        return light == null ? abgr : ColumnColors.shade(abgr, light.shadow(x, z), light.highlight(x, z));
    }

    /** Ground elevation of a neighbouring land column, or NaN where there is none. */
    private static float elevation(MapSource cache, ChunkTile own, int ownX, int ownZ, int x, int z, int seaLevel) {
        // Only a step across a chunk edge goes to the cache. That tile may be absent, which gives
        // NaN.
        ChunkTile tile = (x >> 4) == (ownX >> 4) && (z >> 4) == (ownZ >> 4)
                ? own : cache.tileAt(x >> 4, z >> 4);
        if (tile == null) return Float.NaN;
        int i = ChunkTile.index(x, z);
        if (tile.heights[i] == Integer.MIN_VALUE || tile.colorIds[i] == 0 || (tile.waterDepth[i] & 0xFF) > 0) {
            return Float.NaN;
        }
        return tile.ground[i] - seaLevel;
    }

    /**
     * The factors used here are below 1, so one channel cannot overflow into the next.
     */
    private static int scale(int rgb, float factor) {
        return (Math.round(((rgb >> 16) & 0xFF) * factor) << 16)
                | (Math.round(((rgb >> 8) & 0xFF) * factor) << 8)
                | Math.round((rgb & 0xFF) * factor);
    }
}
