// Stand-in for Minecraft's ProjectionType: whether the projection set on RenderSystem is perspective or orthographic.
package com.mojang.blaze3d;

public enum ProjectionType {
    PERSPECTIVE,
    ORTHOGRAPHIC
}
