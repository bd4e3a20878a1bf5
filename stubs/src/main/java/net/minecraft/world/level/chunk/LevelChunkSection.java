// Stand-in for Minecraft's chunk section: 16x16x16 block states, air until set.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private BlockState[] states;
    private int nonAir;

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states == null ? Blocks.AIR.defaultBlockState() : states[index(x, y, z)];
    }

    /**
     * Writes with no threading check or lock, unlike Minecraft, whose sections guard each write
     * against access from two threads at once.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        if (states == null) {
            if (state.isAir()) return state;
            states = new BlockState[4096];
            java.util.Arrays.fill(states, Blocks.AIR.defaultBlockState());
        }
        int i = index(x, y, z);
        BlockState old = states[i];
        states[i] = state;
        nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    /** A copy holding the same states. */
    public LevelChunkSection copy() {
        LevelChunkSection copy = new LevelChunkSection();
        if (states != null) copy.states = states.clone();
        copy.nonAir = nonAir;
        return copy;
    }
}
