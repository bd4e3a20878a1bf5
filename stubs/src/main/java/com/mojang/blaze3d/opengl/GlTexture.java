// Stand-in for Minecraft's GlTexture: a real GL texture id with its size, and the framebuffers made to draw into it.
package com.mojang.blaze3d.opengl;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class GlTexture extends GpuTexture {
    private final int id;
    /** Framebuffers with this texture as colour, keyed by the GL id of the depth texture (0 for none). */
    private final Map<Integer, Integer> framebuffers = new HashMap<>();
    private boolean closed;

    public GlTexture(int usage, String label, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels, int id) {
        super(usage, label, format, width, height, depthOrLayers, mipLevels);
        this.id = id;
    }

    public int glId() {
        return id;
    }

    /** The framebuffer drawing into level 0 of this texture, with {@code depth} (may be null) as its depth buffer. */
    public int getFbo(DirectStateAccess dsa, GpuTexture depth) {
        int depthId = depth == null ? 0 : ((GlTexture) depth).glId();
        Integer known = framebuffers.get(depthId);
        if (known != null) {
            return known;
        }
        int fbo = dsa.createFrameBufferObject();
        dsa.bindFrameBufferTextures(fbo, id, depthId, 0);
        framebuffers.put(depthId, fbo);
        return fbo;
    }

    /** Sampling modes are set straight with GL in this stand-in, so there is nothing pending to apply. */
    public void flushModeChanges(int target) {
    }

    /** Deletes the framebuffers made for this texture and the GL texture itself. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (int fbo : framebuffers.values()) {
            GL30.glDeleteFramebuffers(fbo);
        }
        framebuffers.clear();
        GL11.glDeleteTextures(id);
    }
}
