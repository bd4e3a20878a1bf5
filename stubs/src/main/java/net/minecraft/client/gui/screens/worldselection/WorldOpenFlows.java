// Stand-in for Minecraft's WorldOpenFlows: a request to create a fresh world is kept until the launcher starts an integrated server on it.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    /** What createFreshLevel was asked for: the folder name, the level settings, seed options and the dimensions. */
    public record FreshLevel(String name, LevelSettings settings, WorldOptions options,
            Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen parent) {
    }

    private FreshLevel pending;

    public WorldOpenFlows() {
    }

    /** Records the request; the launcher takes it with takeFreshLevel and opens the world. */
    public synchronized void createFreshLevel(String name, LevelSettings settings, WorldOptions options,
            Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen parent) {
        pending = new FreshLevel(name, settings, options, dimensions, parent);
    }

    /** The request not yet taken, or null; taking it clears it. */
    public synchronized FreshLevel takeFreshLevel() {
        FreshLevel request = pending;
        pending = null;
        return request;
    }
}
