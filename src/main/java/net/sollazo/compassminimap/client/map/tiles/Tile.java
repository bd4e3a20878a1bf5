package net.sollazo.compassminimap.client.map.tiles;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** One occupied map slot and its progress through the rendering passes. */
@Environment(EnvType.CLIENT)
final class Tile {

    final int x;
    final int z;
    /**
     * The slot is fixed for the tile's life; a reused slot always gets a new Tile.
     */
    final int slot;

    /** Bit per drawn chunk of the tile. */
    int drawn;
    /** Chunks known to differ from the current chunk data. */
    int stale;
    /** Frame the tile was last used in. */
    long seen;

    Tile(int x, int z, int slot) {
        this.x = x;
        this.z = z;
        this.slot = slot;
    }
}
