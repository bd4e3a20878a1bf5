// Stand-in for Minecraft's Screenshot: reads a render target's colour texture back with GL into a NativeImage, top row first.
package net.minecraft.client;

import java.util.function.Consumer;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

public final class Screenshot {
    private Screenshot() {
    }

    /** Hands the target's pixels to {@code callback} (at once; the callback owns and closes the image). */
    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        int width = target.width;
        int height = target.height;
        NativeImage image = new NativeImage(width, height, false);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, ((GlTexture) target.getColorTexture()).glId());
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
        GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, image.getPointer());
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        // GL keeps the bottom row first; the image is turned so its first row is the top of the screen.
        long rowBytes = width * 4L;
        long scratch = MemoryUtil.nmemAlloc(rowBytes);
        try {
            long base = image.getPointer();
            for (int y = 0; y < height / 2; y++) {
                long top = base + y * rowBytes;
                long bottom = base + (height - 1 - y) * rowBytes;
                MemoryUtil.memCopy(top, scratch, rowBytes);
                MemoryUtil.memCopy(bottom, top, rowBytes);
                MemoryUtil.memCopy(scratch, bottom, rowBytes);
            }
            // A screen shows no transparency, so every pixel is made opaque.
            for (long at = base, end = base + rowBytes * height; at < end; at += 4) {
                MemoryUtil.memPutInt(at, MemoryUtil.memGetInt(at) | 0xFF000000);
            }
        } finally {
            MemoryUtil.nmemFree(scratch);
        }
        callback.accept(image);
    }
}
