/*
 * Holds every minimap and map setting as one immutable value. The compact constructor clamps each
 * number into its MIN/MAX range and replaces non-finite numbers and null enums with fallbacks, so
 * every instance, including those built by a with method, is in range. Each with method copies all
 * eighteen components with one of them replaced. pixelsPerBlock, the two detail methods and
 * entityInRange turn the stored values into pixels per block and a height check.
 */
package net.sollazo.compassminimap.client.config;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record MinimapConfig(
        boolean visible,
        float scale,
        float zoom,
        int minimapDetail,
        int mapDetail,
        boolean rotate,
        float positionX,
        float positionY,
        boolean showEntities,
        int entityRange,
        boolean chunkGrid,
        boolean deathWaypoints,
        MinimapStyle style,
        float waypointScale,
        float entityScale,
        MapFilter filter,
        boolean map3d,
        boolean drawingsOnMinimap
) {
    /**
     * Size range; through LEGACY_SCALE_FACTOR the legacy scale key accepts 0.75 to 3.0.
     */
    public static final float MIN_SCALE = 0.5F;
    public static final float MAX_SCALE = 2.0F;
    /** Ratio between the legacy {@code scale} key and the current size. */
    public static final float LEGACY_SCALE_FACTOR = 1.5F;
    /**
     * With ZOOM_PIXELS_PER_BLOCK this range spans 0.1875 to 3 map pixels per block.
     */
    public static final float MIN_ZOOM = 0.25F;
    public static final float MAX_ZOOM = 4.0F;
    /** Map pixels per block at zoom 1. */
    public static final float ZOOM_PIXELS_PER_BLOCK = 0.75F;
    /**
     * Detail is an exponent: over this range the detail methods give 1 to 16 pixels per block.
     */
    public static final int MIN_DETAIL = 1;
    public static final int MAX_DETAIL = 5;
    /**
     * Limits for the height difference that entityInRange compares against.
     */
    public static final int MIN_ENTITY_RANGE = 1;
    public static final int MAX_ENTITY_RANGE = 384;
    public static final float MIN_WAYPOINT_SCALE = 0.25F;
    public static final float MAX_WAYPOINT_SCALE = 2.0F;

    public static final float MIN_ENTITY_SCALE = 0.25F;
    public static final float MAX_ENTITY_SCALE = 2.0F;

    /**
     * Defaults: visible, size and zoom 1, minimap detail 4 (8 pixels per block), map detail 3 (4),
     * rotating with the player, top-left position, entity range 18, no chunk grid, death waypoints
     * on, compass style, both marker scales 1, normal filter, flat map, drawings shown.
     */
    public static final MinimapConfig DEFAULT = new MinimapConfig(true, 1.0F, 1.0F, 4, 3, true,
            0.0F, 0.0F, true, 18, false, true, MinimapStyle.COMPASS, 1.0F, 1.0F, MapFilter.NORMAL, false, true);

    /**
     * scale, zoom, waypointScale and entityScale become 1.0 when NaN or infinite and are then
     * clamped, so scale 3.0 becomes 2.0 and zoom 0.1 becomes 0.25. Positions fall back to 0 and
     * are clamped to 0..1, detail and entity range are clamped, null style and filter become
     * COMPASS and NORMAL, and booleans are kept as given.
     */
    public MinimapConfig {
        scale = Float.isFinite(scale) ? scale : 1.0F;
        scale = Math.min(MAX_SCALE, Math.max(MIN_SCALE, scale));
        zoom = Float.isFinite(zoom) ? zoom : 1.0F;
        zoom = Math.min(MAX_ZOOM, Math.max(MIN_ZOOM, zoom));
        minimapDetail = Math.min(MAX_DETAIL, Math.max(MIN_DETAIL, minimapDetail));
        mapDetail = Math.min(MAX_DETAIL, Math.max(MIN_DETAIL, mapDetail));
        entityRange = Math.min(MAX_ENTITY_RANGE, Math.max(MIN_ENTITY_RANGE, entityRange));
        positionX = Float.isFinite(positionX) ? Math.min(1.0F, Math.max(0.0F, positionX)) : 0.0F;
        positionY = Float.isFinite(positionY) ? Math.min(1.0F, Math.max(0.0F, positionY)) : 0.0F;
        if (style == null) style = MinimapStyle.COMPASS;
        waypointScale = Float.isFinite(waypointScale) ? waypointScale : 1.0F;
        waypointScale = Math.min(MAX_WAYPOINT_SCALE, Math.max(MIN_WAYPOINT_SCALE, waypointScale));
        entityScale = Float.isFinite(entityScale) ? entityScale : 1.0F;
        entityScale = Math.min(MAX_ENTITY_SCALE, Math.max(MIN_ENTITY_SCALE, entityScale));
        if (filter == null) filter = MapFilter.NORMAL;
    }

    /** Map pixels per block at the current zoom. */
    public float pixelsPerBlock() {
        // Zoom 1 gives 0.75 and zoom 4 gives 3.0.
        return zoom * ZOOM_PIXELS_PER_BLOCK;
    }

    public int minimapPixelsPerBlock() {
        // Evaluates as 1 << (minimapDetail - 1), since subtraction binds tighter than the shift:
        // detail 1 gives 1, 4 gives 8, 5 gives 16. The constructor's clamp keeps the shift between
        // 0 and 4.
        return 1 << minimapDetail - 1;
    }

    public int mapPixelsPerBlock() {
        // Same doubling for the map's detail; the default 3 gives 4.
        return 1 << mapDetail - 1;
    }

    /** The maximum range shows entities at any height difference. */
    public boolean entityInRange(double dy) {
        // dy is compared by absolute value, so entities above and below count alike: with range
        // 18, a dy of -18 passes and 18.5 fails.
        return entityRange >= MAX_ENTITY_RANGE || Math.abs(dy) <= entityRange;
    }

    /**
     * Each with method goes through the constructor, so an out-of-range argument is clamped rather
     * than stored: withScale(5) gives scale 2.0.
     */
    public MinimapConfig withScale(float value) {
        return new MinimapConfig(visible, value, zoom, minimapDetail, mapDetail, rotate, positionX, positionY,
                showEntities, entityRange, chunkGrid, deathWaypoints, style, waypointScale, entityScale, filter, map3d,
                drawingsOnMinimap);
    }

    public MinimapConfig withZoom(float value) {
        return new MinimapConfig(visible, scale, value, minimapDetail, mapDetail, rotate, positionX, positionY,
                showEntities, entityRange, chunkGrid, deathWaypoints, style, waypointScale, entityScale, filter, map3d,
                drawingsOnMinimap);
    }

    public MinimapConfig withMinimapDetail(int value) {
        return new MinimapConfig(visible, scale, zoom, value, mapDetail, rotate, positionX, positionY, showEntities,
                entityRange, chunkGrid, deathWaypoints, style, waypointScale, entityScale, filter, map3d, drawingsOnMinimap);
    }

    public MinimapConfig withMapDetail(int value) {
        return new MinimapConfig(visible, scale, zoom, minimapDetail, value, rotate, positionX, positionY, showEntities,
                entityRange, chunkGrid, deathWaypoints, style, waypointScale, entityScale, filter, map3d, drawingsOnMinimap);
    }

    public MinimapConfig withRotate(boolean value) {
        return new MinimapConfig(visible, scale, zoom, minimapDetail, mapDetail, value, positionX, positionY, showEntities,
                entityRange, chunkGrid, deathWaypoints, style, waypointScale, entityScale, filter, map3d, drawingsOnMinimap);
    }

    public MinimapConfig withVisible(boolean value) {
        return new MinimapConfig(value, scale, zoom, minimapDetail, mapDetail, rotate, positionX, positionY, showEntities,
                entityRange, chunkGrid, deathWaypoints, style, waypointScale, entityScale, filter, map3d, drawingsOnMinimap);
    }

    /**
     * x and y are each clamped to 0..1, and a NaN falls back to 0.
     */
    public MinimapConfig withPosition(float x, float y) {
        return new MinimapConfig(visible, scale, zoom, minimapDetail, mapDetail, rotate, x, y, showEntities,
                entityRange, chunkGrid, deathWaypoints, style, waypointScale, entityScale, filter, map3d, drawingsOnMinimap);
    }

    public MinimapConfig withShowEntities(boolean value) {
        return new MinimapConfig(visible, scale, zoom, minimapDetail, mapDetail, rotate, positionX, positionY, value,
                entityRange, chunkGrid, deathWaypoints, style, waypointScale, entityScale, filter, map3d, drawingsOnMinimap);
    }

    public MinimapConfig withEntityRange(int value) {
        return new MinimapConfig(visible, scale, zoom, minimapDetail, mapDetail, rotate, positionX, positionY,
                showEntities, value, chunkGrid, deathWaypoints, style, waypointScale, entityScale, filter, map3d,
                drawingsOnMinimap);
    }

    public MinimapConfig withChunkGrid(boolean value) {
        return new MinimapConfig(visible, scale, zoom, minimapDetail, mapDetail, rotate, positionX, positionY, showEntities,
                entityRange, value, deathWaypoints, style, waypointScale, entityScale, filter, map3d, drawingsOnMinimap);
    }

    /**
     * A null style becomes COMPASS, just as a null in withFilter becomes NORMAL.
     */
    public MinimapConfig withStyle(MinimapStyle value) {
        return new MinimapConfig(visible, scale, zoom, minimapDetail, mapDetail, rotate, positionX, positionY, showEntities,
                entityRange, chunkGrid, deathWaypoints, value, waypointScale, entityScale, filter, map3d, drawingsOnMinimap);
    }

    public MinimapConfig withDeathWaypoints(boolean value) {
        return new MinimapConfig(visible, scale, zoom, minimapDetail, mapDetail, rotate, positionX, positionY, showEntities,
                entityRange, chunkGrid, value, style, waypointScale, entityScale, filter, map3d, drawingsOnMinimap);
    }

    public MinimapConfig withFilter(MapFilter value) {
        return new MinimapConfig(visible, scale, zoom, minimapDetail, mapDetail, rotate, positionX, positionY, showEntities,
                entityRange, chunkGrid, deathWaypoints, style, waypointScale, entityScale, value, map3d, drawingsOnMinimap);
    }

    public MinimapConfig withEntityScale(float value) {
        return new MinimapConfig(visible, scale, zoom, minimapDetail, mapDetail, rotate, positionX, positionY, showEntities,
                entityRange, chunkGrid, deathWaypoints, style, waypointScale, value, filter, map3d, drawingsOnMinimap);
    }

    public MinimapConfig withWaypointScale(float value) {
        return new MinimapConfig(visible, scale, zoom, minimapDetail, mapDetail, rotate, positionX, positionY, showEntities,
                entityRange, chunkGrid, deathWaypoints, style, value, entityScale, filter, map3d, drawingsOnMinimap);
    }

    public MinimapConfig withDrawingsOnMinimap(boolean value) {
        return new MinimapConfig(visible, scale, zoom, minimapDetail, mapDetail, rotate, positionX, positionY,
                showEntities, entityRange, chunkGrid, deathWaypoints, style, waypointScale, entityScale, filter, map3d, value);
    }

    public MinimapConfig withMap3d(boolean value) {
        return new MinimapConfig(visible, scale, zoom, minimapDetail, mapDetail, rotate, positionX, positionY,
                showEntities, entityRange, chunkGrid, deathWaypoints, style, waypointScale, entityScale, filter, value, drawingsOnMinimap);
    }
}
