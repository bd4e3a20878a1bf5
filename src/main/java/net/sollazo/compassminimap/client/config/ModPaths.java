/*
 * Builds the paths of the config file and the cache, waypoint and drawing folders, all resolved
 * under one folder in the platform config directory; nothing here creates or checks them.
 */
package net.sollazo.compassminimap.client.config;

import java.nio.file.Path;

import net.sollazo.compassminimap.client.platform.Platform;

/** Folder layout of the mod's files under the config directory. */
public final class ModPaths {
    private static final String FOLDER = "compass-styled-minimap";

    private ModPaths() {}

    /**
     * Resolved anew on each call, so every path follows what Platform.configDir() currently
     * returns.
     */
    public static Path root() {
        return Platform.configDir().resolve(FOLDER);
    }

    public static Path configFile() {
        return root().resolve("config.json");
    }

    public static Path mapCache() {
        return root().resolve("cache");
    }

    public static Path waypoints() {
        return root().resolve("waypoints");
    }

    public static Path drawings() {
        return root().resolve("drawings");
    }
}
