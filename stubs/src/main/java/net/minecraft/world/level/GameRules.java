// Stand-in for Minecraft's GameRules: a world's boolean rules by name, each starting at its default.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.flag.FeatureFlagSet;

public final class GameRules {
    private static final Map<String, Boolean> DEFAULTS = new LinkedHashMap<>();

    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", true);
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = register("doWeatherCycle", true);

    private final Map<String, BooleanValue> rules = new LinkedHashMap<>();

    public GameRules(FeatureFlagSet enabledFeatures) {
        DEFAULTS.forEach((name, value) -> rules.put(name, new BooleanValue(value)));
    }

    private static Key<BooleanValue> register(String name, boolean value) {
        DEFAULTS.put(name, value);
        return new Key<>(name);
    }

    public BooleanValue getRule(Key<BooleanValue> key) {
        return rules.get(key.id());
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    /** A rule's name. */
    public record Key<T>(String id) {
    }

    /** A rule that is on or off. */
    public static final class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        public void set(boolean value) {
            this.value = value;
        }
    }
}
