// Stand-in for Minecraft's DirectStateAccess: makes framebuffers and attaches textures to them, through plain bind-and-set GL.
package com.mojang.blaze3d.opengl;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class DirectStateAccess {
    DirectStateAccess() {
    }

    public int createFrameBufferObject() {
        return GL30.glGenFramebuffers();
    }

    /** Attaches the colour and (if not 0) depth textures at the given mip level; leaves the framebuffer bound. */
    public void bindFrameBufferTextures(int framebuffer, int colorTexture, int depthTexture, int mipLevel) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTexture, mipLevel);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthTexture, mipLevel);
    }
}
