package net.sollazo.compassminimap;

import net.sollazo.compassminimap.platform.ServerPlatform;

/**
 * Mod initialization shared by every loader.
 */
public final class CompassMinimap {
    /**
     * Holds only static setup, so it is never instantiated.
     */
    private CompassMinimap() {
    }

    /**
     * Common setup, called from each loader's entry point.
     */
    public static void init() {
        ServerPlatform.init();
    }
}
