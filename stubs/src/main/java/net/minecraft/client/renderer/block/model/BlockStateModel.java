// Stand-in for Minecraft's BlockStateModel: the parts a block state draws and its particle sprite.
package net.minecraft.client.renderer.block.model;

import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public interface BlockStateModel {
    List<BlockModelPart> collectParts(RandomSource random);

    TextureAtlasSprite particleIcon();
}
