/*
 * Starts a game with the ring style and one saved waypoint, then inspects the last GUI frame after
 * 40 ticks. The compass letters must be drawn as text. Among the vertices of all drawn elements,
 * the waypoint's colour and the arrow outline must appear. The terrain texture is read back from
 * GL and its texels are compared with the colour ids of the 3 by 3 cached chunk tiles around the
 * player. Pressing F1 must leave the next frame empty.
 */
package net.sollazo.compassminimap.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import net.minecraft.world.level.material.MapColor;
import net.sollazo.compassminimap.client.map.ChunkTile;
import net.sollazo.compassminimap.client.map.MapCache;
import standin.TestClient;
import standin.Vertices;
import standin.Vertices.Vertex;

/** Job 3: the HUD minimap as each frame draws it. */
class MinimapHudTest {
    @TempDir
    Path dir;

    /**
     * Keeps only the Text entries of the frame, in the order they were drawn.
     */
    private static List<String> texts(GuiRenderState frame) {
        return frame.drawn().stream().filter(d -> d instanceof GuiRenderState.Text).map(d -> ((GuiRenderState.Text) d).text()).toList();
    }

    @Test
    void theHudDrawsTerrainDialArrowAndWaypointUntilF1() throws Exception {
        Path mod = dir.resolve("config/compass-styled-minimap");
        Files.createDirectories(mod.resolve("waypoints"));
        // Both files exist before the game starts, so the ring style and the Base waypoint at
        // 10,70,12 with colour #12AB34 are loaded at startup.
        Files.writeString(mod.resolve("config.json"), "{\"minimap\": {\"style\": \"ring\"}}");
        Files.writeString(mod.resolve("waypoints/sp_world.json"), "{\"waypoints\": [{\"id\": \"6f1c7a52-4d3e-4f63-9a8e-0d6f3f1b2c11\","
                + " \"name\": \"Base\", \"x\": 10, \"y\": 70, \"z\": 12, \"dimension\": \"minecraft:overworld\","
                + " \"color\": \"#12AB34\", \"death\": false}]}");
        try (TestClient client = new TestClient(dir)) {
            client.run("run 40 ticks");
            GuiRenderState frame = client.game.lastFrame();
            assertTrue(texts(frame).containsAll(List.of("N", "E", "S", "W")), texts(frame).toString());

            // All elements of the frame are collected, and their vertices are flattened into one
            // list so any single vertex can match a colour.
            List<GuiElementRenderState> elements = frame.drawn().stream()
                    .filter(d -> d instanceof GuiRenderState.Element).map(d -> ((GuiRenderState.Element) d).state()).toList();
            List<Vertex> all = elements.stream().flatMap(e -> Vertices.of(e).stream()).toList();
            // The mask drops the alpha byte, so the waypoint matches at any opacity; the arrow
            // outline below is compared with its full ARGB value.
            assertTrue(all.stream().anyMatch(v -> (v.argb() & 0xFFFFFF) == 0x12AB34), "the waypoint's colour is drawn");
            assertTrue(all.stream().anyMatch(v -> v.argb() == 0xFF1A1A1C), "the player arrow's outline is drawn");

            // The terrain canvas: a texture whose texels hold the colours of the scanned columns.
            GuiElementRenderState terrain = elements.stream()
                    .filter(e -> e.pipeline().getLocation().getPath().equals("pipeline/gui_shapes_textured")).findFirst().orElseThrow();
            // The terrain canvas is the first element drawn with the gui_shapes_textured pipeline,
            // and this is its GL texture id.
            int texture = ((GlTexture) terrain.textureSetup().texture0().texture()).glId();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            // The size is asked from GL, so the index arithmetic below works for any canvas size.
            int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
            // Reads the whole texture as RGBA bytes, four bytes for each texel.
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            // Block coordinates are shifted right by 4 to get chunk coordinates, for example block
            // x -20 gives chunk -2.
            int cx = client.game.minecraft().player.getBlockX() >> 4, cz = client.game.minecraft().player.getBlockZ() >> 4;
            int water = 0, grass = 0;
            for (int chunkX = cx - 1; chunkX <= cx + 1; chunkX++) {
                for (int chunkZ = cz - 1; chunkZ <= cz + 1; chunkZ++) {
                    ChunkTile tile = MapCache.get().tileAt(chunkX, chunkZ);
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            // Columns whose tile holds an over state are skipped, so only plain
                            // colour ids are compared with texels.
                            if (tile.overState(x, z) != null) continue;
                            // The canvas wraps, so world x and z are taken modulo its width and
                            // height. floorMod keeps negative values in range: x = -1 on a
                            // 256-wide canvas gives column 255. The result is times 4 to step over
                            // RGBA bytes.
                            int i = (Math.floorMod((chunkX << 4) + x, width) + Math.floorMod((chunkZ << 4) + z, height) * width) * 4;
                            // Masking with 0xFF turns the signed bytes into 0 to 255.
                            int r = pixels.get(i) & 0xFF, g = pixels.get(i + 1) & 0xFF, b = pixels.get(i + 2) & 0xFF;
                            if (tile.colorId(x, z) == MapColor.WATER.id) {
                                assertTrue(b > r && b > g, "water texel " + r + "," + g + "," + b);
                                water++;
                            } else if (tile.colorId(x, z) == MapColor.GRASS.id) {
                                assertTrue(g >= r && g > b, "grass texel " + r + "," + g + "," + b);
                                grass++;
                            }
                        }
                    }
                }
            }
            // Only grass has to be present; water is counted for the message, and the loop above
            // may find none.
            assertTrue(grass > 0, "grass columns: " + grass + ", water columns: " + water);

            // F1 hides the HUD, so one tick later the frame must have drawn nothing.
            client.run("key F1", "run 1 ticks");
            frame = client.game.lastFrame();
            assertTrue(frame.drawn().isEmpty(), frame.drawn().toString());
        }
    }
}
