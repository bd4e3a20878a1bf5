// Stand-in for Minecraft's fluid list.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty");
    public static final Fluid WATER = new Fluid("water");
    public static final Fluid LAVA = new Fluid("lava");

    private Fluids() {
    }

    /** Ties a fluid to the liquid block that places it. */
    public static void bind(Fluid fluid, Block block) {
        fluid.block = block;
    }
}
