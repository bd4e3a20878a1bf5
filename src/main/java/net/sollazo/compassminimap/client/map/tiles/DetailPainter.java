/*
 * Draws a batch of chunks into the detail pages; for each task, entries 2 and 3 are chunk x and z,
 * and tiles holds the matching tile at the same index, or null to skip it. Sprites are prepared
 * first, then each page holding a task is bound once. Its chunk squares are cleared and redrawn in
 * three blended passes: ground under non-opaque columns, then textured block quads, then lighting.
 * That page's mipmaps are then rebuilt. At the end each drawn chunk's bit is set in its tile's
 * drawn mask and cleared from stale.
 */
package net.sollazo.compassminimap.client.map.tiles;

import java.util.ArrayList;
import java.util.List;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.compat.CompatGl;
import net.sollazo.compassminimap.client.compat.CompatGui;
import net.sollazo.compassminimap.client.compat.gl.OffscreenTarget;
import net.sollazo.compassminimap.client.config.MapFilter;
import net.sollazo.compassminimap.client.helpers.GuiShapes;
import net.sollazo.compassminimap.client.map.ChunkTile;
import net.sollazo.compassminimap.client.map.MapSource;
import net.sollazo.compassminimap.client.map.block.BlockQuads;
import net.sollazo.compassminimap.client.map.block.BlockSprites;
import net.sollazo.compassminimap.client.map.color.ColumnColors;
import net.sollazo.compassminimap.client.map.color.TerrainLight;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Draws rendered 3-D chunks into the offscreen detail pages.
 */
@Environment(EnvType.CLIENT)
final class DetailPainter {

    private final BlockSprites sprites;

    DetailPainter(BlockSprites sprites) {
        this.sprites = sprites;
    }

    void render(GuiGraphics graphics, MapSource cache, Detail detail,
                List<long[]> batch, List<Tile> tiles, MapFilter filter) {
        // Every chunk in the batch is prepared before any pass draws with the atlas.
        for (long[] task : batch)
            this.sprites.prepare(cache.tileAt((int) task[2], (int) task[3]));
        int atlas = this.sprites.textureId(filter == MapFilter.MONOCHROME);
        // Flush pending GUI vertices before drawing offscreen.
        CompatGui.flush(graphics);
        int perPage = detail.perPage();
        int density = detail.density;
        int texels = 16 * density;
        for (int pageIndex = 0; pageIndex < detail.pages.size(); pageIndex++) {
            // Indices of the batch tasks whose tile sits on this page; a page with none is not
            // bound.
            List<Integer> mine = new ArrayList<>();
            for (int i = 0; i < batch.size(); i++) {
                Tile tile = tiles.get(i);
                if (tile != null && tile.slot / perPage == pageIndex) mine.add(i);
            }
            if (mine.isEmpty()) continue;
            OffscreenTarget target = detail.pages.get(pageIndex);
            target.bindWrite();
            // An orthographic projection spanning the page, so drawing coordinates are page
            // pixels.
            Compat.beginOrtho(new Matrix4f().setOrtho(0, MapTiles.DETAIL_PAGE, 0, MapTiles.DETAIL_PAGE, -1000, 1000));
            // Each chunk's 16 * density square is wiped first, because the later passes blend over
            // whatever is already there.
            for (int i : mine) {
                Tile tile = tiles.get(i);
                target.clearRect(detail.pixelX(tile, (int) batch.get(i)[2]),
                        detail.pixelZ(tile, (int) batch.get(i)[3]), texels, texels);
            }
            Matrix4f pose = new Matrix4f();
            ChunkTile[] chunks = new ChunkTile[mine.size()];
            TerrainLight.Light[] light = new TerrainLight.Light[mine.size()];
            // Looked up once per page; a missing chunk gets no light, which skips it in the
            // surface and lighting passes.
            for (int j = 0; j < mine.size(); j++) {
                long[] task = batch.get(mine.get(j));
                chunks[j] = cache.tileAt((int) task[2], (int) task[3]);
                light[j] = chunks[j] == null ? null : cache.lightAt((int) task[2], (int) task[3]);
            }
            // Ground goes first so see-through surface quads blend over it, and lighting goes last
            // on top of both.
            GuiShapes under = GuiShapes.begin(pose);
            accumulateAlpha();
            for (int j = 0; j < mine.size(); j++) {
                if (chunks[j] == null) continue;
                long[] task = batch.get(mine.get(j));
                Tile tile = tiles.get(mine.get(j));
                drawUnder(under, chunks[j], (int) task[2], (int) task[3],
                        detail.pixelX(tile, (int) task[2]), detail.pixelZ(tile, (int) task[3]), density, filter);
            }
            under.end();
            boolean grey = filter == MapFilter.MONOCHROME;
            GuiShapes.Textured surface = GuiShapes.beginTextured(pose, atlas);
            accumulateAlpha();
            for (int j = 0; j < mine.size(); j++) {
                if (light[j] == null) continue;
                long[] task = batch.get(mine.get(j));
                Tile tile = tiles.get(mine.get(j));
                BlockQuads.drawChunk(surface, chunks[j], light[j], this.sprites, (int) task[2], (int) task[3],
                        detail.pixelX(tile, (int) task[2]), detail.pixelZ(tile, (int) task[3]), density, grey);
            }
            surface.end();
            GuiShapes lighting = GuiShapes.begin(pose);
            accumulateAlpha();
            for (int j = 0; j < mine.size(); j++) {
                if (light[j] == null) continue;
                long[] task = batch.get(mine.get(j));
                Tile tile = tiles.get(mine.get(j));
                BlockQuads.drawChunkLighting(lighting, light[j], (int) task[2], (int) task[3],
                        detail.pixelX(tile, (int) task[2]), detail.pixelZ(tile, (int) task[3]), density, grey);
            }
            lighting.end();
            // Restores the default blend so later drawing on the main target is not affected by
            // accumulateAlpha.
            CompatGl.defaultBlendFunc();
            Compat.endOrtho();
            CompatGl.bindMainTarget();
            // Rebuilt after drawing because the page's minifying filter samples mip levels.
            target.generateMipmaps();
        }
        CompatGl.bindMainTarget();
        for (int i = 0; i < batch.size(); i++) {
            Tile tile = tiles.get(i);
            if (tile == null) continue;
            // One bit per chunk of the 4x4 tile, at (cz & 3) * 4 + (cx & 3); cx 5 and cz -2 give 2
            // * 4 + 1 = bit 9.
            int bit = 1 << ((((int) batch.get(i)[3]) & 3) << 2 | ((int) batch.get(i)[2]) & 3);
            tile.drawn |= bit;
            tile.stale &= ~bit;
        }
    }

    /** The ground beneath empty, floored or non-opaque columns. */
    private void drawUnder(GuiShapes shapes, ChunkTile map, int cx, int cz, float px, float pz, int density, MapFilter filter) {
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int i = (lz << 4) | lx;
                // Only columns that are empty, floored or not opaque get a ground rectangle.
                if (map.states[i] != null && map.floorStates[i] == null
                        && this.sprites.get(map.states[i]).opaque()) continue;
                int abgr = ColumnColors.ground(map, (cx << 4) + lx, (cz << 4) + lz,
                        ColumnColors.Palette.TEXTURED, this.sprites, 0);
                if (filter == MapFilter.MONOCHROME) abgr = ColumnColors.grey(abgr);
                if (abgr == 0) continue;
                float x = px + lx * density;
                float y = pz + lz * density;
                // Colours come from ColumnColors in ABGR, so red and blue are swapped before being
                // given to the shape.
                shapes.rect(x, y, x + density, y + density, Compat.swapRedBlue(abgr));
            }
        }
    }

    /** See-through blocks accumulate alpha instead of punching through it. */
    private static void accumulateAlpha() {
        // Colour blends normally, while destination alpha becomes src + dst * (1 - src), so
        // layered translucent quads build up coverage instead of replacing it.
        CompatGl.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
    }
}
