// Stand-in for Minecraft's GpuTexture: the size, format and mip levels of a texture on the GPU.
package com.mojang.blaze3d.textures;

public abstract class GpuTexture implements AutoCloseable {
    private final String label;
    private final TextureFormat format;
    private final int width;
    private final int height;
    private final int mipLevels;

    /** {@code usage} (a bit set of how the texture is used) and {@code depthOrLayers} are not kept by the stand-in. */
    public GpuTexture(int usage, String label, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
        this.mipLevels = mipLevels;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    public int getMipLevels() {
        return mipLevels;
    }

    @Override
    public abstract void close();

    @Override
    public String toString() {
        return label + " " + width + "x" + height + " " + format;
    }
}
