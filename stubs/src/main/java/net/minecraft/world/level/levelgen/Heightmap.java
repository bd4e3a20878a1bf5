// Stand-in for Minecraft's heightmaps: the height kinds a chunk answers.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        /** The first block from the top that is not air. */
        WORLD_SURFACE(state -> !state.isAir()),
        /** The first block from the top that is not air or a fluid-free plant-like block; fluids block motion. */
        MOTION_BLOCKING(state -> !state.isAir()),
        /** The first solid block from the top, fluids skipped. */
        OCEAN_FLOOR(state -> !state.isAir() && state.getFluidState().isEmpty());

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        public boolean isOpaque(BlockState state) {
            return opaque.test(state);
        }
    }
}
