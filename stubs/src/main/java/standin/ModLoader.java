// Stand-in host: loads a mod entry point once per process, as a loader does at game start.
package standin;

import java.util.HashSet;
import java.util.Set;

public final class ModLoader {
    private static final Set<Class<?>> LOADED = new HashSet<>();

    private ModLoader() {
    }

    /** Runs the entry the first time it is asked for; true when it ran now. */
    public static synchronized boolean load(Class<?> entry, Runnable start) {
        if (!LOADED.add(entry)) return false;
        start.run();
        return true;
    }
}
