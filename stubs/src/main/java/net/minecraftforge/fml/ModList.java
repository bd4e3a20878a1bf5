// Stand-in for Forge's ModList: the ids of the loaded mods (this mod, plus any the launcher adds).
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private ModList() {
        loaded.add("compassminimap");
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Lets the launcher say another mod is present. */
    public void add(String modId) {
        loaded.add(modId);
    }
}
