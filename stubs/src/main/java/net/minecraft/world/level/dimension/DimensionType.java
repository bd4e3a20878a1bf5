// Stand-in for Minecraft's dimension type: the extent, ceiling and sky of a dimension.
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height, boolean hasCeiling, boolean hasSkyLight) {
    public boolean hasCeiling() {
        return hasCeiling;
    }

    public boolean hasSkyLight() {
        return hasSkyLight;
    }

    /** A dimension without sky light keeps one time of day. */
    public boolean hasFixedTime() {
        return !hasSkyLight;
    }
}
