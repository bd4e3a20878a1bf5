// Stand-in for Minecraft's DynamicTexture: owns a NativeImage and a GL texture of its size; upload() copies the pixels to GL.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.textures.TextureFormat;
import org.lwjgl.opengl.GL11;

public class DynamicTexture extends AbstractTexture {
    private final String label;
    private NativeImage pixels;

    public DynamicTexture(String label, int width, int height, boolean useCalloc) {
        this(label, new NativeImage(width, height, useCalloc));
    }

    /** Takes ownership of the image. */
    public DynamicTexture(String label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /** Copies the whole image into the GL texture (making the texture first if needed). */
    public void upload() {
        GlTexture gl = (GlTexture) getTexture();
        TextureUtil.upload(gl.glId(), pixels);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    @Override
    protected void createTexture() {
        int id = TextureUtil.generateTextureId();
        TextureUtil.prepareImage(id, 0, pixels.getWidth(), pixels.getHeight());
        texture = new GlTexture(5, label, TextureFormat.RGBA8, pixels.getWidth(), pixels.getHeight(), 1, 1, id);
        TextureUtil.upload(id, pixels);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    /** Deletes the GL texture and frees the image. */
    @Override
    public void close() {
        super.close();
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
