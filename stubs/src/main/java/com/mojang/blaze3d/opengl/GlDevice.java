// Stand-in for Minecraft's GlDevice: the GL device RenderSystem hands out; it holds the framebuffer helper.
package com.mojang.blaze3d.opengl;

public class GlDevice {
    private final DirectStateAccess directStateAccess = new DirectStateAccess();

    public DirectStateAccess directStateAccess() {
        return directStateAccess;
    }
}
