// Stand-in for Minecraft's feature flags: only the vanilla flag, on by default.
package net.minecraft.world.flag;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class FeatureFlags {
    public static final FeatureFlagSet DEFAULT_FLAGS =
            new FeatureFlagSet(Set.of(ResourceLocation.fromNamespaceAndPath("minecraft", "vanilla")));

    private FeatureFlags() {
    }
}
