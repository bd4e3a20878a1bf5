/*
 * Keeps the viewport bounds and zoom last reported by the renderer, and converts world X and Z
 * coordinates into screen offsets measured from its minimum corner.
 */
package net.sollazo.compassminimap.client.map.tiles;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The viewport as the renderer last reported it.
 */
@Environment(EnvType.CLIENT)
final class TileView {
    long frame;
    double minX;
    double minZ;
    double maxX;
    double maxZ;
    float zoom;

    /**
     * The result is the offset from minX multiplied by zoom: with minX 100 and zoom 2, worldX 110
     * gives 20.
     */
    float screenX(double worldX) {
        return (float) ((worldX - minX) * zoom);
    }

    float screenZ(double worldZ) {
        return (float) ((worldZ - minZ) * zoom);
    }
}
