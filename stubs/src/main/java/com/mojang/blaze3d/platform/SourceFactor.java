// Stand-in for Minecraft's SourceFactor: source blend factors with their GL values.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;

public enum SourceFactor {
    ONE(GL11.GL_ONE),
    SRC_ALPHA(GL11.GL_SRC_ALPHA),
    ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA);

    public final int value;

    SourceFactor(int value) {
        this.value = value;
    }
}
