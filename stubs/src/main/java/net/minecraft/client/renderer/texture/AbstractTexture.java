// Stand-in for Minecraft's AbstractTexture: a texture the TextureManager keeps; its GL texture is made on first use.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.opengl.GlTextureView;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTexture texture;
    protected GpuTextureView textureView;

    /** Makes {@link #texture} with real GL, filled with the texture's pixels. */
    protected abstract void createTexture();

    /** The GL texture, made now if this is its first use (needs a current GL context then). */
    public GpuTexture getTexture() {
        if (texture == null) {
            createTexture();
        }
        return texture;
    }

    /** A view of every mip level of {@link #getTexture()}. */
    public GpuTextureView getTextureView() {
        if (textureView == null) {
            GpuTexture gpu = getTexture();
            textureView = new GlTextureView((GlTexture) gpu, 0, gpu.getMipLevels());
        }
        return textureView;
    }

    /** Deletes the GL texture; a later use makes a new one. */
    @Override
    public void close() {
        if (textureView != null) {
            textureView.close();
            textureView = null;
        }
        if (texture != null) {
            texture.close();
            texture = null;
        }
    }
}
