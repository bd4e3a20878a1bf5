// Stand-in for Minecraft's fluid types: empty, water and lava.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;

public final class Fluid {
    private final String name;
    Block block;

    Fluid(String name) {
        this.name = name;
    }

    /** The liquid block that holds this fluid; null for the empty fluid. */
    public Block block() {
        return block;
    }

    @Override
    public String toString() {
        return name;
    }
}
