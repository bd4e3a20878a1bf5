// Stand-in for Minecraft's GpuTextureView: a range of a texture's mip levels, as the GUI samples it.
package com.mojang.blaze3d.textures;

public abstract class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private final int baseMipLevel;
    private final int mipLevels;

    protected GpuTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        this.texture = texture;
        this.baseMipLevel = baseMipLevel;
        this.mipLevels = mipLevels;
    }

    public GpuTexture texture() {
        return texture;
    }

    public int baseMipLevel() {
        return baseMipLevel;
    }

    public int mipLevels() {
        return mipLevels;
    }

    /** Closing a view leaves its texture alone. */
    @Override
    public void close() {
    }
}
