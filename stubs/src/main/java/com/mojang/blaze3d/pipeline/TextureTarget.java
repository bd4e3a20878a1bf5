// Stand-in for Minecraft's TextureTarget: an offscreen RenderTarget made at a given size straight away.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    /** Needs a current GL context: the textures and framebuffer are made here. */
    public TextureTarget(String label, int width, int height, boolean useDepth) {
        super(label, useDepth);
        createBuffers(width, height);
    }
}
