package net.sollazo.compassminimap.client.platform;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;

/** Client-side loader callouts (mod list, config directory, key registration, reload listeners), resolved per loader by {@link PlatformImpl}. */
public final class Platform {
    /**
     * Static forwarding only, so the same calls work whichever loader supplies PlatformImpl.
     */
    private Platform() {}

    public static boolean isModLoaded(String id) {
        return PlatformImpl.isModLoaded(id);
    }

    public static Path configDir() {
        return PlatformImpl.configDir();
    }

    /**
     * Here the key is only added when the loader's key-mapping registration event fires, so this
     * must be called before that event.
     */
    public static void registerKey(KeyMapping key) {
        PlatformImpl.registerKey(key);
    }

    /** Runs {@code onReload} when resources reload. */
    public static void registerReloadListener(String name, Runnable onReload) {
        // The name is not passed on to the registered listener.
        PlatformImpl.registerReloadListener(name, onReload);
    }

    /** Routes raw packets from the server into the receiver. */
    public static void hookNetwork(Consumer<byte[]> receiver) {
        PlatformImpl.hookNetwork(receiver);
    }

    /** Whether the connected server has this mod installed. */
    public static boolean serverHasMod() {
        return PlatformImpl.serverHasMod();
    }

    public static void sendToServer(byte[] part) {
        PlatformImpl.sendToServer(part);
    }

    /** Wires the loader's events into the shared {@link Events} buses. */
    public static void hookEvents() {
        PlatformImpl.hookEvents();
    }
}
