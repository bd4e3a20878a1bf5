// Stand-in host: the game folder the launcher runs in; the loaders' config folders lie under it.
package standin;

import java.nio.file.Path;

public final class GameDir {
    private static volatile Path dir = Path.of("run");

    private GameDir() {
    }

    public static Path get() {
        return dir;
    }

    public static void set(Path path) {
        dir = path;
    }
}
