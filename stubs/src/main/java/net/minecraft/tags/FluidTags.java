// Stand-in for Minecraft's fluid tags the mod asks about.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.of("water", Set.of(Fluids.WATER));

    private FluidTags() {
    }
}
