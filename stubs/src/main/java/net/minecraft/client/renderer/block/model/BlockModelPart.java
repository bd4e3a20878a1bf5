// Stand-in for Minecraft's BlockModelPart: the quads of a part of a block model, by the side they face (null: no side).
package net.minecraft.client.renderer.block.model;

import java.util.List;

import net.minecraft.core.Direction;

@FunctionalInterface
public interface BlockModelPart {
    List<BakedQuad> getQuads(Direction side);
}
