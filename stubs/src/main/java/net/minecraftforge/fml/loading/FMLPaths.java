// Stand-in for Forge's FMLPaths: the config folder under the game folder.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

import standin.GameDir;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String folder;

    FMLPaths(String folder) {
        this.folder = folder;
    }

    public Path get() {
        return GameDir.get().resolve(folder);
    }
}
