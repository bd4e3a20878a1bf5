// Stand-in for Minecraft's FeatureFlagSet: the names of the enabled feature flags.
package net.minecraft.world.flag;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record FeatureFlagSet(Set<ResourceLocation> flags) {
}
