// Stand-in for Minecraft's RenderTarget: a real GL framebuffer target, a colour texture and (if asked) a depth texture.
package com.mojang.blaze3d.pipeline;

import java.nio.ByteBuffer;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public abstract class RenderTarget {
    public int width;
    public int height;
    public final boolean useDepth;
    protected final String label;
    protected GpuTexture colorTexture;
    protected GpuTexture depthTexture;

    public RenderTarget(String label, boolean useDepth) {
        this.label = label;
        this.useDepth = useDepth;
    }

    /** Makes the textures at the given size (dropping older ones) and clears them. Needs a current GL context. */
    public void createBuffers(int width, int height) {
        // Minecraft's createBuffers rejects a width or height of zero or above the device's
        // maximum texture size with an IllegalArgumentException; here such sizes go straight to
        // GL.
        destroyBuffers();
        this.width = width;
        this.height = height;
        int color = TextureUtil.generateTextureId();
        TextureUtil.prepareImage(color, 0, width, height);
        colorTexture = new GlTexture(12, label + " / Color", TextureFormat.RGBA8, width, height, 1, 1, color);
        if (useDepth) {
            int depth = TextureUtil.generateTextureId();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, width, height, 0,
                    GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null);
            depthTexture = new GlTexture(12, label + " / Depth", TextureFormat.DEPTH32, width, height, 1, 1, depth);
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        int fbo = ((GlTexture) colorTexture).getFbo(RenderSystem.getDevice().directStateAccess(), depthTexture);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glColorMask(true, true, true, true);
        GL11.glDepthMask(true);
        GL11.glClearColor(0, 0, 0, 0);
        GL11.glClearDepth(1.0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | (useDepth ? GL11.GL_DEPTH_BUFFER_BIT : 0));
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** Deletes the textures (and with them their framebuffers). */
    public void destroyBuffers() {
        if (colorTexture != null) {
            colorTexture.close();
            colorTexture = null;
        }
        if (depthTexture != null) {
            depthTexture.close();
            depthTexture = null;
        }
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    /** Null when the target was made without depth. */
    public GpuTexture getDepthTexture() {
        return depthTexture;
    }
}
