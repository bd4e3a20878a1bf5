// Stand-in for Minecraft's DestFactor: destination blend factors with their GL values.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;

public enum DestFactor {
    ONE(GL11.GL_ONE),
    ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA);

    public final int value;

    DestFactor(int value) {
        this.value = value;
    }
}
