package net.sollazo.compassminimap.client.compat.gl;

import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteBuffer;

import net.sollazo.compassminimap.client.compat.CompatGl;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.opengl.GlTexture;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * Raw GL texture and framebuffer helpers for the map.
 */
@Environment(EnvType.CLIENT)
public final class GlTextures {

    private GlTextures() {}

    /** An RGBA8 texture with storage for levels 0 to {@code mipLevels}, nearest filtering and edge clamping. */
    public static int create(int mipLevels, int width, int height) {
        // Leaves the texture bound to the active unit. mipLevels is the highest level index, so
        // mipLevels + 1 levels are allocated, e.g. 2 at 64x32 gives 64x32, 32x16 and 16x8.
        int id = GlStateManager._genTexture();
        GlStateManager._bindTexture(id);
        // Limits completeness to the levels allocated below. The default maximum level is 1000,
        // which would leave the texture incomplete.
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, mipLevels);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MIN_LOD, 0);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LOD, mipLevels);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // Allocate empty storage for every mip level.
        for (int level = 0; level <= mipLevels; level++) {
            // Each level is kept at least 1 pixel, e.g. width 4 at level 3 is 4 >> 3 = 0, raised
            // to 1. Null data allocates storage without filling it.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, level, GL11.GL_RGBA8, Math.max(1, width >> level), Math.max(1, height >> level), 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        }
        return id;
    }

    /** A single-level depth texture for a map framebuffer. */
    public static int createDepth(int width, int height) {
        int id = GlStateManager._genTexture();
        GlStateManager._bindTexture(id);
        // The default minifying filter uses mipmaps, which would make this single-level texture
        // incomplete.
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        // With null data, GL_FLOAT only describes the format. No pixels are read.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL14.GL_DEPTH_COMPONENT24, width, height, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null);
        GlStateManager._bindTexture(0);
        return id;
    }

    public static void delete(int id) {
        // Let CompatGl forget this id before the texture is deleted.
        CompatGl.forgetView(id);
        GlStateManager._deleteTexture(id);
    }

    /** The color and depth textures as one framebuffer, to render the map into. */
    public static int framebuffer(int colorTexture, int depthTexture) {
        // Leaves the new framebuffer bound on success. A depthTexture of 0 means no depth
        // attachment.
        int fbo = GL30.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTexture, 0);
        if (depthTexture != 0) {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthTexture, 0);
        }
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Incomplete framebuffer for the map: 0x" + Integer.toHexString(status));
        }
        return fbo;
    }

    /** Binds a texture to unit 0 for sampling. */
    public static void bindForSampling(int id) {
        // Unit 0 is where the programs' Sampler0 reads from.
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(id);
    }

    /** Uploads a region of the image at (imageX, imageY) to level 0 of the bound texture at (x, y). */
    public static void upload(NativeImage image, int imageX, int imageY, int x, int y, int width, int height) {
        // Row length and skips pick a sub-rectangle out of the image's memory, at 4 bytes per
        // pixel. E.g. row length 256, skip 16 pixels and 8 rows starts reading at (8 × 256 + 16) ×
        // 4 = 8256 bytes. They are reset to 0 afterwards so later uploads are not shifted.
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, image.getWidth());
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, imageX);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, imageY);
        // Only level 0 changes, and other mip levels keep their old contents.
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, x, y, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pointer(image));
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
    }

    /** Reads level 0 of the bound texture into the image. */
    public static void download(NativeImage image) {
        // Writes the whole of level 0 at 4 bytes per pixel, so the image must be at least that
        // large. Pack row length and skips are left at whatever they already are.
        GlStateManager._pixelStore(GL11.GL_PACK_ALIGNMENT, 4);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pointer(image));
    }

    /** The native address of the image's pixels. */
    private static long pointer(NativeImage image) {
        return image.getPointer();
    }

    public static int glId(GpuTexture texture) {
        // Throws ClassCastException for a GpuTexture that is not a GlTexture.
        return ((GlTexture) texture).glId();
    }

    /** Binds a vanilla GL texture to unit 0 for sampling. */
    public static void bindForSampling(GpuTexture texture) {
        GlTexture gl = (GlTexture) texture;
        bindForSampling(gl.glId());
        gl.flushModeChanges(GL11.GL_TEXTURE_2D);
    }
}
