// Stand-in for Minecraft's BlockColors: biome tints for grass, foliage and water blocks, -1 for untinted blocks.
package net.minecraft.client.color.block;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    /** Colours used without a level or position. */
    private static final int GRASS = 0x91BD59;
    private static final int FOLIAGE = 0x48B518;
    private static final int WATER = 0x3F76E4;

    private final Map<Block, BlockColor> colors = new IdentityHashMap<>();

    /** The colours of the stand-in's tinted blocks. */
    public BlockColors() {
        BlockColor grass = (state, level, pos, tint) ->
                level != null && pos != null ? BiomeColors.getAverageGrassColor(level, pos) : GRASS;
        BlockColor foliage = (state, level, pos, tint) ->
                level != null && pos != null ? BiomeColors.getAverageFoliageColor(level, pos) : FOLIAGE;
        BlockColor water = (state, level, pos, tint) ->
                level != null && pos != null ? BiomeColors.getAverageWaterColor(level, pos) : WATER;
        colors.put(Blocks.GRASS_BLOCK, grass);
        colors.put(Blocks.SHORT_GRASS, grass);
        colors.put(Blocks.OAK_LEAVES, foliage);
        colors.put(Blocks.VINE, foliage);
        colors.put(Blocks.WATER, water);
    }

    /** The tint of one tint index of a block, or -1 when the block is not tinted. */
    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        BlockColor color = colors.get(state.getBlock());
        return color == null ? -1 : color.getColor(state, level, pos, tintIndex);
    }

    /** How one block is tinted. */
    @FunctionalInterface
    private interface BlockColor {
        int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex);
    }
}
