package net.sollazo.compassminimap.client.hud.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import com.mojang.blaze3d.opengl.GlTexture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import standin.RemoteGame;
import standin.TestClient;

/** Job 10: the entities near the player are painted into the icon atlas with GL and drawn from it on both maps. */
class EntityIconsTest {
    @TempDir
    Path dir;

    /** The atlas the last frame drew icons from, as a GL texture id, or 0. */
    private static int atlasDrawn(TestClient client) {
        for (GuiRenderState.Drawn drawn : client.game.lastFrame().drawn()) {
            if (drawn instanceof GuiRenderState.Element element && element.state().textureSetup() != null
                    && element.state().textureSetup().texture0() != null) {
                int id = ((GlTexture) element.state().textureSetup().texture0().texture()).glId();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
                if (GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) == EntityIconAtlas.SIZE) return id;
            }
        }
        return 0;
    }

    /** The ARGB texel at (x, y) of a square GL texture of the given side. */
    private static int texel(int texture, int side, int x, int y) {
        ByteBuffer pixels = BufferUtils.createByteBuffer(side * side * 4);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        int i = (y * side + x) * 4;
        return (pixels.get(i + 3) & 0xFF) << 24 | (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8 | pixels.get(i + 2) & 0xFF;
    }

    private static int textureColor(TestClient client, ResourceLocation location) {
        return texel(((GlTexture) client.game.minecraft().getTextureManager().getTexture(location).getTexture()).glId(), 16, 8, 8);
    }

    @Test
    void aFaceAMobAnItemAndADiscArePaintedIntoTheAtlas() throws Exception {
        try (TestClient client = new TestClient(dir)) {
            client.run("as Alex hello", "run 10 ticks");
            int atlas = atlasDrawn(client);
            assertTrue(atlas != 0, "the minimap draws icons from the atlas");

            // The centre of every painted cell: Alex's face, the pig's head, the dropped diamond and the creeper,
            // which the stand-in has no model for, as a hostile red disc.
            Set<Integer> centres = new HashSet<>();
            int cells = EntityIconAtlas.SIZE / EntityIconAtlas.CELL;
            for (int cell = 0; cell < cells * cells; cell++) {
                int centre = texel(atlas, EntityIconAtlas.SIZE, cell % cells * EntityIconAtlas.CELL + EntityIconAtlas.CELL / 2, cell / cells * EntityIconAtlas.CELL + EntityIconAtlas.CELL / 2);
                if (centre >>> 24 == 0xFF) centres.add(centre);
            }
            assertEquals(4, centres.size(), centres.toString());
            assertTrue(centres.contains(textureColor(client, DefaultPlayerSkin.get(RemoteGame.offlineId("Alex")).texture())));
            assertTrue(centres.contains(textureColor(client, ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/pig.png"))));
            assertTrue(centres.contains(0xFFE0453A));

            client.run("key M", "run 2 ticks");
            assertEquals(atlas, atlasDrawn(client), "the world map draws icons from the same atlas");
        }
    }
}
