// Stand-in for Minecraft's GlTextureView: a view of mip levels of a GlTexture.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.GpuTextureView;

public class GlTextureView extends GpuTextureView {
    private final GlTexture texture;

    public GlTextureView(GlTexture texture, int baseMipLevel, int mipLevels) {
        super(texture, baseMipLevel, mipLevels);
        this.texture = texture;
    }

    @Override
    public GlTexture texture() {
        return texture;
    }
}
