package net.sollazo.compassminimap.client.map.tiles;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.level.ChunkPos;

/**
 * Shared bookkeeping for the map's texture slots.
 *
 * <p>The map keeps a fixed pool of tiles and keeps the ones currently on
 * screen, reclaiming slots only from tiles that have not been used for a frame.
 */
@Environment(EnvType.CLIENT)
abstract class Slots {

    final TileView view;
    final Long2ObjectOpenHashMap<Tile> tiles = new Long2ObjectOpenHashMap<>();
    Tile[] slots = new Tile[0];
    long used;

    Slots(TileView view) {
        this.view = view;
    }

    Tile get(int cx, int cz) {
        return this.tiles.get(ChunkPos.asLong(cx, cz));
    }

    Tile allocate(int cx, int cz) {
        int slot = -1;
        long oldest = Long.MAX_VALUE;
        // A free slot is taken at once; otherwise the oldest tile not seen this frame or last is
        // evicted.
        for (int i = 0; i < this.slots.length; i++) {
            Tile t = this.slots[i];
            if (t == null) {
                slot = i;
                break;
            }
            if (t.seen < this.view.frame - 1 && t.seen < oldest) {
                slot = i;
                oldest = t.seen;
            }
        }
        // Every slot is free of stale tiles only when the pool is full of tiles in use, so null is
        // returned.
        if (slot < 0) return null;
        Tile evicted = this.slots[slot];
        // The evicted tile is removed so get no longer finds it.
        if (evicted != null) this.tiles.remove(ChunkPos.asLong(evicted.x, evicted.z));
        Tile tile = new Tile(cx, cz, slot);
        tile.seen = this.view.frame;
        this.slots[slot] = tile;
        this.tiles.put(ChunkPos.asLong(cx, cz), tile);
        // The slot is cleared so the evicted tile's pixels don't show.
        clearSlot(slot);
        return tile;
    }

    /**
     * Drops all tiles but keeps the slot array size and textures.
     */
    void forget() {
        this.tiles.clear();
        Arrays.fill(this.slots, null);
    }

    abstract void clearSlot(int slot);
}
