// Stand-in for Minecraft's ProjectionType: the kind of projection set on RenderSystem.
package com.mojang.blaze3d;

public enum ProjectionType {
    ORTHOGRAPHIC
}
