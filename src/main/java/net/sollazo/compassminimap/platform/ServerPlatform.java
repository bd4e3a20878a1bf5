package net.sollazo.compassminimap.platform;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

/**
 * Loader-neutral facade for server-side registration, backed by
 * {@link ServerPlatformImpl}.
 */
public final class ServerPlatform {
    private ServerPlatform() {}

    /**
     * Sets up the payload type that send uses, along with every receiver and event hook.
     */
    public static void init() {
        ServerPlatformImpl.init();
    }

    /** Sends a party channel payload (split part) to one of this server's clients. */
    public static void send(ServerPlayer player, byte[] part) {
        ServerPlatformImpl.send(player, part);
    }

    /** Returns the loader config directory. */
    public static Path configDir() {
        return ServerPlatformImpl.configDir();
    }
}
