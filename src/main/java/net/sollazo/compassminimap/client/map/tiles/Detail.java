/*
 * Keeps the offscreen pages that rendered chunk detail is drawn into, and maps a global slot index
 * to a page and a pixel rectangle. Each page is DETAIL_PAGE pixels square and holds perSide x
 * perSide tiles of tilePixels each. A slot lives on page slot / perPage, at column and row (slot %
 * perPage) % perSide and (slot % perPage) / perSide. ensure grows the page list, capped at
 * MAX_DETAIL_PAGES, and resizes the inherited slot array to match. add queues screen quads with
 * page UVs into the Quads list whose index equals the page's.
 */
package net.sollazo.compassminimap.client.map.tiles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sollazo.compassminimap.client.compat.CompatGl;
import net.sollazo.compassminimap.client.compat.gl.OffscreenTarget;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Rendered 3-D detail being drawn into offscreen pages.
 */
@Environment(EnvType.CLIENT)
final class Detail extends Slots {

    final int density;
    final int tilePixels;
    final int perSide;
    final List<OffscreenTarget> pages = new ArrayList<>();
    /**
     * Parallel to pages: the quads at index n sample page n.
     */
    final List<Quads> quads = new ArrayList<>();

    Detail(int density, TileView view) {
        super(view);
        this.density = density;
        this.tilePixels = MapTiles.TILE * density;
        // Integer division, so any leftover strip at a page's right and bottom edges holds no
        // tile.
        this.perSide = MapTiles.DETAIL_PAGE / this.tilePixels;
    }

    int perPage() {
        return this.perSide * this.perSide;
    }

    /**
     * Rounds needed up to whole pages, with at least one: with perPage 4, needed 10 gives 3 pages
     * and needed 0 gives 1. Pages are never removed here, so the slot array only grows.
     */
    void ensure(int needed) {
        this.used = this.view.frame;
        int pagesWanted = Math.min(MapTiles.MAX_DETAIL_PAGES,
                Math.max(1, (needed + perPage() - 1) / perPage()));
        while (this.pages.size() < pagesWanted) {
            OffscreenTarget page = OffscreenTarget.create(MapTiles.DETAIL_PAGE, MapTiles.DETAIL_PAGE);
            page.clear();
            CompatGl.bindMainTarget();
            // Clamped at the edges, mipmapped when minified, nearest when magnified.
            CompatGl.bindTexture(page.colorTextureId());
            CompatGl.texParameter(GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            CompatGl.texParameter(GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            CompatGl.texParameter(GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST_MIPMAP_LINEAR);
            CompatGl.texParameter(GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            page.generateMipmaps();
            this.pages.add(page);
            this.quads.add(new Quads());
        }
        CompatGl.bindMainTarget();
        if (this.slots.length != this.pages.size() * perPage())
            this.slots = Arrays.copyOf(this.slots, this.pages.size() * perPage());
    }

    /**
     * Drops every page and tile; a later ensure rebuilds from scratch.
     */
    void release() {
        for (OffscreenTarget page : this.pages) page.close();
        this.pages.clear();
        this.quads.clear();
        this.tiles.clear();
        this.slots = new Tile[0];
    }

    OffscreenTarget page(Tile tile) {
        return this.pages.get(tile.slot / perPage());
    }

    int pixelX(Tile tile, int cx) {
        // Column of the slot on its page, plus the chunk's column within the tile (cx & 3), times
        // 16 * density pixels per chunk.
        return (tile.slot % perPage() % this.perSide) * this.tilePixels + (cx & 3) * 16 * this.density;
    }

    int pixelZ(Tile tile, int cz) {
        return (tile.slot % perPage() / this.perSide) * this.tilePixels + (cz & 3) * 16 * this.density;
    }

    @Override
    void clearSlot(int slot) {
        OffscreenTarget page = this.pages.get(slot / perPage());
        page.bindWrite();
        page.clearRect((slot % perPage() % this.perSide) * this.tilePixels,
                (slot % perPage() / this.perSide) * this.tilePixels, this.tilePixels,
                this.tilePixels);
        CompatGl.bindMainTarget();
    }

    void add(Tile tile, double wx0, double wz0, double wx1, double wz1) {
        // The tile origin in blocks; offsets from it are scaled by density to page pixels, and
        // dividing by DETAIL_PAGE turns them into UVs.
        double ox = tile.x * 64.0;
        double oz = tile.z * 64.0;
        float slotX = (tile.slot % perPage() % this.perSide) * this.tilePixels;
        float slotY = (tile.slot % perPage() / this.perSide) * this.tilePixels;
        this.quads.get(tile.slot / perPage()).add(this.view.screenX(wx0), this.view.screenZ(wz0),
                this.view.screenX(wx1), this.view.screenZ(wz1), (float) ((slotX + (wx0 - ox) * this.density) / MapTiles.DETAIL_PAGE),
                (float) ((slotY + (wz0 - oz) * this.density) / MapTiles.DETAIL_PAGE),
                (float) ((slotX + (wx1 - ox) * this.density) / MapTiles.DETAIL_PAGE),
                (float) ((slotY + (wz1 - oz) * this.density) / MapTiles.DETAIL_PAGE), 1f / MapTiles.DETAIL_PAGE);
    }
}
