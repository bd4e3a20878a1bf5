// Stand-in for Minecraft's GameRules: a world's rules; the mod only makes a fresh set, so it holds none.
package net.minecraft.world.level;

import net.minecraft.world.flag.FeatureFlagSet;

public final class GameRules {
    public GameRules(FeatureFlagSet enabledFeatures) {
    }
}
