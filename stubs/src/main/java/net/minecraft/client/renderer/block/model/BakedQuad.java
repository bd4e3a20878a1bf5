// Stand-in for Minecraft's BakedQuad: one face of a model, four vertices of 8 ints (x, y, z, colour, u, v, light, normal).
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public record BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite) {
    public boolean isTinted() {
        return tintIndex != -1;
    }
}
