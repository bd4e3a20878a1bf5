// Stand-in for Minecraft's LevelLightEngine: sky light above a column's surface, block light from lava.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelLightEngine {
    private final Level level;

    public LevelLightEngine(Level level) {
        this.level = level;
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layer == LightLayer.SKY ? this::skyLight : this::blockLight;
    }

    /** Full at and above the first free block over the column's highest block, none below; none without a sky. */
    private int skyLight(BlockPos pos) {
        if (!level.dimensionType().hasSkyLight()) return 0;
        return pos.getY() >= level.getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()) ? 15 : 0;
    }

    /** 15 in lava. */
    private int blockLight(BlockPos pos) {
        return level.getBlockState(pos).is(Blocks.LAVA) ? 15 : 0;
    }

    /** One light layer's values by position. */
    @FunctionalInterface
    public interface LayerLightEventListener {
        int getLightValue(BlockPos pos);
    }
}
