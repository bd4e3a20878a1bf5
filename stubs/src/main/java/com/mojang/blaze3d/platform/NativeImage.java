// Stand-in for Minecraft's NativeImage: RGBA pixels off-heap (LWJGL MemoryUtil), ABGR as a little-endian int; pixels are read and written as ARGB.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.lwjgl.system.MemoryUtil;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private long pixels;

    /** A 4-byte RGBA image; {@code useCalloc} zeroes the pixels, otherwise they start undefined. */
    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        long size = (long) width * height * 4L;
        this.pixels = useCalloc ? MemoryUtil.nmemCalloc(1L, size) : MemoryUtil.nmemAlloc(size);
        if (pixels == 0L) {
            throw new IllegalStateException("Could not allocate " + size + " bytes for an image");
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The native address of the first pixel. */
    public long getPointer() {
        checkAllocated();
        return pixels;
    }

    /** The pixel at (x, y) as ARGB. */
    public int getPixel(int x, int y) {
        return swapRedBlue(MemoryUtil.memGetInt(address(x, y)));
    }

    /** Sets the pixel at (x, y) from ARGB. */
    public void setPixel(int x, int y, int argb) {
        MemoryUtil.memPutInt(address(x, y), swapRedBlue(argb));
    }

    /** Fills a rectangle with one ARGB colour. */
    public void fillRect(int x, int y, int w, int h, int argb) {
        for (int row = y; row < y + h; row++) {
            for (int column = x; column < x + w; column++) {
                setPixel(column, row, argb);
            }
        }
    }

    /** Copies a rectangle of this image into {@code target}, optionally mirrored across either axis. */
    public void copyRect(NativeImage target, int srcX, int srcY, int dstX, int dstY, int w, int h, boolean flipX, boolean flipY) {
        for (int row = 0; row < h; row++) {
            for (int column = 0; column < w; column++) {
                int fromX = flipX ? w - 1 - column : column;
                int fromY = flipY ? h - 1 - row : row;
                target.setPixel(dstX + column, dstY + row, getPixel(srcX + fromX, srcY + fromY));
            }
        }
    }

    /** Writes the image as a PNG file. */
    public void writeToFile(Path file) throws IOException {
        checkAllocated();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, getPixel(x, y));
            }
        }
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        if (!ImageIO.write(image, "png", file.toFile())) {
            throw new IOException("No PNG writer for " + file);
        }
    }

    @Override
    public void close() {
        if (pixels != 0L) {
            MemoryUtil.nmemFree(pixels);
            pixels = 0L;
        }
    }

    private long address(int x, int y) {
        checkAllocated();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") is outside the image of size " + width + "x" + height);
        }
        return pixels + ((long) y * width + x) * 4L;
    }

    private void checkAllocated() {
        if (pixels == 0L) {
            throw new IllegalStateException("Image is not allocated");
        }
    }

    /** Converts between ARGB and ABGR, which differ only in the order of red and blue. */
    private static int swapRedBlue(int color) {
        return (color & 0xFF00FF00) | ((color >> 16) & 0xFF) | ((color & 0xFF) << 16);
    }
}
