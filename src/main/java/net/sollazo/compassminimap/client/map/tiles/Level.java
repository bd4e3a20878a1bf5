/*
 * Owns one coarse level's colour and glow textures, each side x side with nearest filtering, cut
 * into 64-texel cells on a perSide grid. A texel spans texelBlocks = 2^index blocks and a tile
 * spans 64 << index blocks. ensure reallocates only when no texture exists or the current one is
 * too small, dropping every tile. clearSlot blanks one cell in both textures, and add queues
 * screen quads with atlas UVs for a tile.
 */
package net.sollazo.compassminimap.client.map.tiles;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.compat.CompatGl;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * One coarse map level's atlas.
 *
 * <p>Each level packs its tiles into a square texture. When a larger side is
 * wanted, the atlas is released and allocated again, empty, at the new size.
 */
@Environment(EnvType.CLIENT)
final class Level extends Slots {

    private final TileImages images;

    final int index;
    final int texelBlocks;
    final int tileBlocks;
    int side;
    int perSide;
    /**
     * -1 means no texture is allocated; colour and glow are always created and deleted together.
     */
    int colour = -1;
    int glow = -1;
    final Quads colourQuads = new Quads();
    final Quads glowQuads = new Quads();

    Level(int index, TileView view, TileImages images) {
        super(view);
        this.index = index;
        this.texelBlocks = 1 << index;
        this.tileBlocks = 64 << index;
        this.images = images;
    }

    /**
     * All 16 chunk bits at level 0, where tiles are drawn chunk by chunk, and a single bit for
     * coarser levels, whose tiles are painted whole.
     */
    int full() {
        return this.index == 0 ? (1 << 16) - 1 : 1;
    }

    boolean allocated() {
        return this.colour != -1;
    }

    boolean ensure(int wanted) {
        this.used = this.view.frame;
        // Returns true only after a fresh allocation, which empties every slot.
        if (this.colour != -1 && this.side >= wanted) return false;
        release();
        this.side = wanted;
        // A side of 512 gives 8 cells per row and 64 slots.
        this.perSide = this.side / 64;
        this.slots = new Tile[this.perSide * this.perSide];
        this.colour = atlasTexture(this.side);
        this.glow = atlasTexture(this.side);
        return true;
    }

    void release() {
        if (this.colour != -1) {
            CompatGl.deleteTexture(this.colour);
            CompatGl.deleteTexture(this.glow);
        }
        this.colour = -1;
        this.glow = -1;
        this.tiles.clear();
        this.slots = new Tile[0];
    }

    @Override
    void clearSlot(int slot) {
        int px = (slot % this.perSide) * 64;
        int pz = (slot / this.perSide) * 64;
        CompatGl.bindTexture(this.colour);
        // The same empty image blanks the cell in both textures.
        Compat.uploadPart(this.images.empty(), 0, 0, px, pz, 64, 64);
        CompatGl.bindTexture(this.glow);
        Compat.uploadPart(this.images.empty(), 0, 0, px, pz, 64, 64);
        CompatGl.bindTexture(0);
    }

    void add(Quads quads, Tile tile, double wx0, double wz0, double wx1, double wz1) {
        // Offsets from the tile origin are divided by texelBlocks to get texels, shifted by the
        // slot's cell and divided by side; at index 2 an offset of 100 blocks is 25 texels.
        double ox = (double) tile.x * this.tileBlocks;
        double oz = (double) tile.z * this.tileBlocks;
        float slotX = (tile.slot % this.perSide) * 64;
        float slotY = (tile.slot / this.perSide) * 64;
        quads.add(this.view.screenX(wx0), this.view.screenZ(wz0), this.view.screenX(wx1), this.view.screenZ(wz1),
                (float) ((slotX + (wx0 - ox) / this.texelBlocks) / this.side),
                (float) ((slotY + (wz0 - oz) / this.texelBlocks) / this.side),
                (float) ((slotX + (wx1 - ox) / this.texelBlocks) / this.side),
                (float) ((slotY + (wz1 - oz) / this.texelBlocks) / this.side),
                1f / this.side);
    }

    private static int atlasTexture(int side) {
        int id = CompatGl.newTexture(0, 0, side, side);
        // Nearest filtering, clamped at the edges.
        CompatGl.texParameter(GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        CompatGl.texParameter(GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        CompatGl.texParameter(GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        CompatGl.texParameter(GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        CompatGl.bindTexture(0);
        return id;
    }
}
