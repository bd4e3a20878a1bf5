// Stand-in for Minecraft's BlockAndTintGetter: blocks plus face shading, light and biome tints.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;
import standin.Terrain;

public interface BlockAndTintGetter extends BlockGetter {
    float getShade(Direction direction, boolean shade);

    LevelLightEngine getLightEngine();

    /** A biome colour at a position; a getter without biomes answers with the plains colour. */
    default int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(Terrain.defaultBiome().value(), pos.getX(), pos.getZ());
    }

    default int getBrightness(LightLayer layer, BlockPos pos) {
        return getLightEngine().getLayerListener(layer).getLightValue(pos);
    }
}
