/*
 * Opens the world map with M, seeded from a waypoints file, and checks what it paints by reading
 * the drawn GUI state and the GL textures behind it. The flat base level is compared column by
 * column with the cached chunk tiles. The same map session is then zoomed with the wheel, panned,
 * re-centred from the globe's menu, measured and switched to 3D and back. Last, the seeded
 * waypoint's menu teleports the player. Each step depends on the zoom and offsets left by the step
 * before.
 */
package net.sollazo.compassminimap.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.mojang.blaze3d.opengl.GlTexture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import net.minecraft.client.gui.render.state.GuiElementRenderState;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.MapColor;
import net.sollazo.compassminimap.client.map.ChunkTile;
import net.sollazo.compassminimap.client.map.MapCache;
import standin.TestClient;
import standin.Vertices;
import standin.Vertices.Vertex;

/** Job 4: the world map, opened with M. */
class WorldMapTest {
    @TempDir
    Path dir;

    /**
     * Keeps only textured elements whose pipeline location path matches, which is how flat tiles
     * and the 3D target are told apart.
     */
    private static List<GuiElementRenderState> elements(GuiRenderState frame, String pipeline) {
        return frame.drawn().stream().filter(d -> d instanceof GuiRenderState.Element e && e.state().pipeline().getLocation()
                .getPath().equals(pipeline)).map(d -> ((GuiRenderState.Element) d).state()).toList();
    }

    /** The texels of an element's texture, RGBA, with its width first. */
    private static ByteBuffer texels(GuiElementRenderState element, int[] size) {
        // Binds the element's first texture and reads mip level 0 back as RGBA bytes. The caller's
        // array receives width and height so it can index the buffer.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, ((GlTexture) element.textureSetup().texture0().texture()).glId());
        size[0] = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        size[1] = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        ByteBuffer pixels = BufferUtils.createByteBuffer(size[0] * size[1] * 4);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        return pixels;
    }

    /** The status line's text: the block under the pointer. */
    private static String cursor(TestClient client) {
        // The status line is found by position alone, at x 8 and 16 pixels above the screen's
        // bottom. It throws if nothing is drawn there.
        return client.game.lastFrame().drawn().stream().filter(d -> d instanceof GuiRenderState.Text t && t.x() == 8
                && t.y() == client.game.minecraft().screen.height - 16).map(d -> ((GuiRenderState.Text) d).text()).findFirst().orElseThrow();
    }

    private static String block(double x, double z) {
        // Floors rather than truncates, so a point at -0.5 reads as block -1, matching how the
        // status line names blocks.
        return "X " + Mth.floor(x) + ", Z " + Mth.floor(z);
    }

    private static WorldMapScreen map(TestClient client) {
        return (WorldMapScreen) client.game.minecraft().screen;
    }

    /**
     * The flat map's base level at zoom 2, centred on the player: each scanned grass column's texel is green, each
     * deep water column's blue.
     */
    private static int checkTiles(TestClient client) {
        LocalPlayer player = client.game.minecraft().player;
        // At zoom 2 the half-width in blocks is width / 4, so these are the world coordinates at
        // the map's top-left corner.
        double minX = player.getX() - map(client).width / 4.0, minZ = player.getZ() - map(client).height / 4.0;
        int checked = 0;
        for (GuiElementRenderState element : elements(client.game.lastFrame(), "pipeline/gui_shapes_textured")) {
            int[] size = new int[2];
            ByteBuffer pixels = texels(element, size);
            List<Vertex> quads = Vertices.of(element);
            Vertex a = quads.get(0), c = quads.get(2);
            // The base level holds one texel per block.
            if (Math.round((c.u() - a.u()) * size[0] / ((c.x() - a.x()) / 2)) != 1) continue;
            // Five by five chunks around the player's chunk; the shift by 4 turns block
            // coordinates into chunk coordinates.
            for (int cx = (player.getBlockX() >> 4) - 2; cx <= (player.getBlockX() >> 4) + 2; cx++) {
                for (int cz = (player.getBlockZ() >> 4) - 2; cz <= (player.getBlockZ() >> 4) + 2; cz++) {
                    ChunkTile tile = MapCache.get().tileAt(cx, cz);
                    for (int i = 0; i < 256; i++) {
                        int x = i & 15, z = i >> 4;
                        // Only water deeper than 3 counts, which presumably keeps shallow shading
                        // out of the blue check.
                        boolean water = tile.colorId(x, z) == MapColor.WATER.id && tile.waterDepth(x, z) > 3;
                        // Columns with an overlay state, and columns that are neither grass nor
                        // deep water, give no clear expected colour and are skipped.
                        if (tile.overState(x, z) != null || !water && tile.colorId(x, z) != MapColor.GRASS.id) continue;
                        // Screen position of the column's centre at zoom 2: for a column 10.5
                        // blocks east of minX, sx is 21.
                        float sx = (float) (((cx << 4) + x + 0.5 - minX) * 2), sy = (float) (((cz << 4) + z + 0.5 - minZ) * 2);
                        // Vertices come four per quad, with index 0 taken as the top-left corner
                        // and index 2 as the opposite one.
                        for (int q = 0; q < quads.size(); q += 4) {
                            Vertex p = quads.get(q), r = quads.get(q + 2);
                            if (sx < p.x() || sx >= r.x() || sy < p.y() || sy >= r.y()) continue;
                            // Linear interpolation of u across the quad gives the texel column; v
                            // is done the same way for the row.
                            int tx = (int) ((p.u() + (r.u() - p.u()) * (sx - p.x()) / (r.x() - p.x())) * size[0]);
                            int ty = (int) ((p.v() + (r.v() - p.v()) * (sy - p.y()) / (r.y() - p.y())) * size[1]);
                            // Four bytes per RGBA texel, stored row after row.
                            int at = (tx + ty * size[0]) * 4;
                            int red = pixels.get(at) & 0xFF, green = pixels.get(at + 1) & 0xFF, blue = pixels.get(at + 2) & 0xFF;
                            String texel = (cx * 16 + x) + "," + (cz * 16 + z) + ": " + red + "," + green + "," + blue;
                            assertTrue(water ? blue > red && blue > green : green >= red && green > blue, texel);
                            checked++;
                        }
                    }
                }
            }
        }
        return checked;
    }

    @Test
    void theMapPaintsTheTilesPansZoomsMeasuresTurns3dAndTeleports() throws Exception {
        Path waypoints = dir.resolve("config/compass-styled-minimap/waypoints");
        Files.createDirectories(waypoints);
        Files.writeString(waypoints.resolve("sp_world.json"), "{\"waypoints\": [{\"id\": \"6f1c7a52-4d3e-4f63-9a8e-0d6f3f1b2c11\","
                + " \"name\": \"Base\", \"x\": 20, \"y\": 70, \"z\": 12, \"dimension\": \"minecraft:overworld\","
                + " \"color\": \"#12AB34\", \"death\": false}]}");
        try (TestClient client = new TestClient(dir)) {
            client.run("run 40 ticks", "key M", "run 60 ticks");
            int checked = checkTiles(client);
            // More than 2000 matched columns shows that the base level, not just a few quads, was
            // compared.
            assertTrue(checked > 2000, "columns checked: " + checked);

            // The wheel zooms from 2 to 2.5 about the player; a drag pans, the block under the pointer staying put.
            LocalPlayer player = client.game.minecraft().player;
            double x = player.getX(), z = player.getZ(), middleX = map(client).width / 2.0, middleY = map(client).height / 2.0;
            client.run("scroll 300 120 1");
            // The wheel keeps the player at the centre, so the block under the pointer is the
            // offset from the middle divided by the new zoom, 2.5.
            assertEquals(block(x + (300 - middleX) / 2.5, z + (120 - middleY) / 2.5), cursor(client));
            client.run("drag 300 120 200 70", "scroll 213 120 0");
            // The drag moved 100 by 50 pixels, which is 40 by 20 blocks at 2.5. At y 120, the
            // screen's middle, only the pan shows in Z.
            assertEquals(block(x + 40 + (213 - middleX) / 2.5, z + 20), cursor(client));
            // The player's own dimension from the globe's menu follows the player again.
            client.run("click 12 12");
            double[] own = map(client).contextMenu().entryCenter(0);
            client.run("click " + own[0] + " " + own[1], "scroll 213 120 0");
            // After re-centring, the pan is gone and only the pointer's offset from the middle
            // remains.
            assertEquals(block(x + (213 - middleX) / 2.5, z), cursor(client));

            // Measure from a right-clicked spot to a clicked one: 100 pixels at zoom 2.5.
            client.run("click 100 100 1");
            double[] measure = map(client).contextMenu().entryCenter(1);
            client.run("click " + measure[0] + " " + measure[1], "click 200 100");
            // 100 pixels between the two clicks at zoom 2.5 give 40 blocks.
            assertTrue(client.game.lastFrame().drawn().stream()
                    .anyMatch(d -> d instanceof GuiRenderState.Text t && t.text().equals("40 blocks")));

            // B builds the 3D terrain into its offscreen target, and B again goes back to the flat map.
            client.run("key B", "run 60 ticks");
            int[] size = new int[2];
            ByteBuffer terrain = texels(elements(client.game.lastFrame(), "pipeline/gui_shapes_premultiplied").get(0), size);
            int green = 0;
            for (int i = 0; i < size[0] * size[1] * 4; i += 4) {
                if ((terrain.get(i + 1) & 0xFF) > (terrain.get(i) & 0xFF) && (terrain.get(i + 1) & 0xFF) > (terrain.get(i + 2) & 0xFF)) green++;
            }
            // More than a tenth of the offscreen target must be green-dominant, showing that the
            // grass terrain was rendered.
            assertTrue(green > size[0] * size[1] / 10, "green texels in 3D: " + green);
            assertTrue(client.run("key B", "print").contains("right-click for more"));

            // The waypoint's menu teleports the player there.
            client.run("click " + (middleX + (20.5 - x) * 2.5) + " " + (middleY + (12.5 - z) * 2.5) + " 1");
            double[] teleport = map(client).contextMenu().entryCenter(0);
            client.run("click " + teleport[0] + " " + teleport[1], "run 5 ticks");
            // The teleport lands on the block centre, not on the stored integer coordinates.
            assertEquals(20.5, player.getX());
            assertEquals(12.5, player.getZ());
        }
    }
}
