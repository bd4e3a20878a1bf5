// Stand-in for Minecraft's WorldDataConfiguration: the feature flags a new world enables.
package net.minecraft.world.level;

import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

public record WorldDataConfiguration(FeatureFlagSet enabledFeatures) {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration(FeatureFlags.DEFAULT_FLAGS);
}
