// Stand-in for Minecraft's FluidState: a fluid and its amount (8 for a source).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public record FluidState(Fluid type, int amount) {
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY, 0);

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public Fluid getType() {
        return type;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tag.contains(type);
    }

    public float getHeight(BlockGetter level, BlockPos pos) {
        return amount / 9.0F;
    }

    /** The liquid block state that holds this fluid. */
    public BlockState createLegacyBlock() {
        if (isEmpty()) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return type.block().defaultBlockState().setValue(LiquidBlock.LEVEL, 8 - amount);
    }
}
