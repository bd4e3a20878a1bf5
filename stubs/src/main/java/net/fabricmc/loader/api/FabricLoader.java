// Stand-in for the Fabric loader: the game's config folder.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import standin.GameDir;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return GameDir.get().resolve("config");
    }
}
