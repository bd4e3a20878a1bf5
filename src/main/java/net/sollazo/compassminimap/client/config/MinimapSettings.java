/*
 * Keeps the active MinimapConfig in one static field, replaced by the loaded file when register
 * runs and by set afterwards.
 */
package net.sollazo.compassminimap.client.config;

import net.sollazo.compassminimap.client.platform.Events;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Runtime access to the current settings. */
@Environment(EnvType.CLIENT)
public final class MinimapSettings {

    /**
     * get returns these defaults if called before register.
     */
    private static MinimapConfig current = MinimapConfig.DEFAULT;

    private MinimapSettings() {
    }

    public static void register() {
        current = ConfigFile.load();
        Events.STOPPING.add(mc -> ConfigFile.flush());
    }

    public static MinimapConfig get() {
        return current;
    }

    /** Applies new settings. */
    public static void set(MinimapConfig config) {
        // Only swaps the reference; ConfigFile is not called here.
        current = config;
    }
}
