// Stand-in for Minecraft's BlockBehaviour: the block state base with what a state answers about itself.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    private BlockBehaviour() {
    }

    public abstract static class BlockStateBase extends StateHolder {
        private final Block block;

        protected BlockStateBase(Block block, Map<Property<?>, Comparable<?>> values) {
            super(values);
            this.block = block;
        }

        public Block getBlock() {
            return block;
        }

        public boolean is(Block other) {
            return block == other;
        }

        public boolean is(TagKey<Block> tag) {
            return tag.contains(block);
        }

        public boolean isAir() {
            return block.isAir();
        }

        public MapColor getMapColor(BlockGetter level, BlockPos pos) {
            return block.defaultMapColor();
        }

        public FluidState getFluidState() {
            return block.fluidState((BlockState) this);
        }

        public RenderShape getRenderShape() {
            return block.getRenderShape((BlockState) this);
        }

        /**
         * Ignores the level and position, so a block's shape never depends on where it stands; in
         * Minecraft the block receives both, and some blocks shift their outline by position.
         */
        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return block.getShape((BlockState) this);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return block.getCollisionShape((BlockState) this);
        }

        /** Whether the state stops movement: it has something to collide with. */
        public boolean blocksMotion() {
            return !block.getCollisionShape((BlockState) this).isEmpty();
        }

        @Override
        public String toString() {
            return "Block{" + block + "}" + (values.isEmpty() ? "" : values.toString());
        }
    }
}
