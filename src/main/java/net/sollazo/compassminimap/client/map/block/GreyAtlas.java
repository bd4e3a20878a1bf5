/*
 * Keeps one GL texture that holds a greyscale copy of the block atlas. textureId reads the atlas's
 * level zero back from the GPU, greys each pixel through ColumnColors.grey, and uploads the result
 * with generated mipmaps. It rebuilds lazily when no texture exists, when a reload has marked the
 * copy stale, or when the atlas size has changed. register hooks reloads and disconnects.
 */
package net.sollazo.compassminimap.client.map.block;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

import java.util.function.Consumer;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.map.color.ColumnColors;
import net.sollazo.compassminimap.client.platform.Events;
import net.sollazo.compassminimap.client.platform.Platform;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * A greyed copy of the block atlas.
 *
 * <p>Rebuilt after resource reloads or when the atlas size changes; released on
 * disconnect.
 */
@Environment(EnvType.CLIENT)
public final class GreyAtlas {
    /** Mipmap levels allocated for the copy. */
    private static final int MIPMAP_LEVELS = 4;

    /**
     * -1 means no texture is allocated; otherwise the GL id is reused across rebuilds.
     */
    private static int texture = -1;
    private static int width;
    private static int height;
    private static boolean stale = true;

    private GreyAtlas() {
    }

    public static void register() {
        Platform.registerReloadListener("grey_atlas", () -> stale = true);
        // mc.execute defers the release to the client thread, where GL calls must run.
        Events.DISCONNECT.add((Consumer<Minecraft>) mc -> mc.execute(GreyAtlas::close));
    }

    /** The greyed copy's texture id, rebuilt first when stale or when the atlas size changed. */
    public static int textureId() {
        var source = Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getId();
        // Bind the source so the size queries below read its level zero.
        GlStateManager._bindTexture(source);
        var sourceWidth = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        var sourceHeight = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        // If the atlas grows from 1024x1024 to 2048x1024, the width no longer matches, so the copy
        // is rebuilt at the new size.
        if (texture == -1 || stale || sourceWidth != width || sourceHeight != height) {
            rebuild(sourceWidth, sourceHeight);
        }
        GlStateManager._bindTexture(0);
        return texture;
    }

    private static void rebuild(int sourceWidth, int sourceHeight) {
        try (var image = new NativeImage(sourceWidth, sourceHeight, false)) {
            // This reads the texture that is currently bound, so rebuild relies on the source
            // atlas being bound by textureId.
            image.downloadTexture(0, false);
            for (var y = 0; y < sourceHeight; y++) {
                for (var x = 0; x < sourceWidth; x++) {
                    Compat.setPixelABGR(image, x, y, ColumnColors.grey(Compat.pixelABGR(image, x, y)));
                }
            }
            if (texture == -1) {
                texture = TextureUtil.generateTextureId();
            }
            // prepareImage binds the grey texture, so the upload, the mipmaps and the filters
            // below apply to it rather than the atlas.
            TextureUtil.prepareImage(texture, MIPMAP_LEVELS, sourceWidth, sourceHeight);
            Compat.uploadPart(image, 0, 0, 0, 0, sourceWidth, sourceHeight);
            // Mipmaps from the greyed pixels, for drawing zoomed out.
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST_MIPMAP_LINEAR);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        }
        // These values are cached only after the pixel work finishes; if it throws, stale stays
        // set and the next call retries.
        width = sourceWidth;
        height = sourceHeight;
        stale = false;
    }

    public static void close() {
        if (texture != -1) {
            TextureUtil.releaseTextureId(texture);
            texture = -1;
        }
    }
}
