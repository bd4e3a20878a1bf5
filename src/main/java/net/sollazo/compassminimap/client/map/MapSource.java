package net.sollazo.compassminimap.client.map;

import net.sollazo.compassminimap.client.map.color.TerrainLight;

/** Everything the map paint reads of a provider. */
public interface MapSource {

    ChunkTile tileAt(int chunkX, int chunkZ);

    /** Light at a chunk. */
    TerrainLight.Light lightAt(int chunkX, int chunkZ);

    /** Light at a chunk's ground. */
    TerrainLight.Light groundLightAt(int chunkX, int chunkZ);

    int seaLevel();

    /** Whether the source shows the sky. */
    boolean showsSky();

    /** Changes whenever the source's data changes. */
    int version();

    /** Version of the map settings; 0 by default. */
    default int mapVersion() {
        // Implementations that override this can signal changes to map settings separately from
        // version().
        return 0;
    }

    /** Receives one changed chunk rectangle. */
    @FunctionalInterface
    interface ChangeVisitor {
        void changed(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ);
    }

    /** Visits the chunk rectangles changed since {@code sinceVersion}. */
    boolean changesSince(int sinceVersion, ChangeVisitor visitor);

    /** Whether the chunks in the inclusive rectangle are loaded; true by
     * default. */
    default boolean loaded(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        return true;
    }

    /** The tile's height at a world position, or {@code MIN_VALUE} where
     * there is no tile. */
    default int heightAt(int worldX, int worldZ) {
        // The shift floor-divides, so -1 falls in chunk -1, and ChunkTile.index masks the low four
        // bits.
        ChunkTile tile = tileAt(worldX >> 4, worldZ >> 4);
        return tile == null ? Integer.MIN_VALUE : tile.height(worldX, worldZ);
    }

    /** Top of the column at a world position, NaN where there is no tile
     * or no data; see {@link #top}. */
    default float topAt(int worldX, int worldZ, boolean ground) {
        ChunkTile tile = tileAt(worldX >> 4, worldZ >> 4);
        return tile == null ? Float.NaN : top(tile, ChunkTile.index(worldX, worldZ), ground);
    }

    /** The surface in blocks ({@code surface / 16}), or with {@code ground}
     * on a column without water the block above the ground top; NaN where
     * the column has no data or no colour. */
    static float top(ChunkTile tile, int cell, boolean ground) {
        // The surface is stored in sixteenths of a block: 1032 gives 64.5.
        int surface = tile.surface[cell];
        // Colour id 0 counts as no colour, the same as NO_DATA.
        if (surface == ChunkTile.NO_DATA || tile.colorIds[cell] == 0) return Float.NaN;
        // Ground mode applies only to dry columns. Ground 63 gives 64, a whole block with no
        // fractional part.
        return ground && tile.waterDepth[cell] == 0
                ? tile.ground[cell] + 1 : surface / 16f;
    }
}
