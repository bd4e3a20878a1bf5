package net.sollazo.compassminimap.client.helpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.sollazo.compassminimap.client.config.ModPaths;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-world ids used as names for the map cache folder and the waypoint file. Every id is
 * filesystem-safe: names that sanitize unchanged are used as they are, others get a short hash
 * of the original name appended so distinct names that sanitize alike stay apart.
 */
public final class WorldIds {

    private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");

    private WorldIds() {}

    public static String current(Minecraft mc) {
        if (mc.getSingleplayerServer() != null) {
            Path world = mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT)
                    .toAbsolutePath().normalize();
            String folder = world.getFileName().toString();
            // If a sibling world folder already has the sanitized name, the unhashed data may
            // belong to that world, so it is not moved.
            return unique("sp_" + folder, Files.exists(world.resolveSibling(sanitize(folder))));
        }
        ServerData data = mc.getCurrentServer();
        if (data != null && data.ip != null && !data.ip.isBlank()) {
            // Lowercasing maps case variants of the same address to one id.
            return unique("mp_" + data.ip.toLowerCase(Locale.ROOT), false);
        }
        /* no server entry: use the remote address */
        ClientPacketListener connection = mc.getConnection();
        SocketAddress address = connection == null ? null : connection.getConnection().getRemoteAddress();
        if (address instanceof InetSocketAddress inet) {
            // The port is kept, so two servers on one host get separate ids.
            return unique("mp_" + inet.getHostString().toLowerCase(Locale.ROOT) + "_" + inet.getPort(), false);
        }
        // Every connection without a usable address shares this one id.
        return "mp_unknown";
    }

    /**
     * Returns {@code name} if it is already filesystem-safe, otherwise its sanitized form plus a
     * hash of the original. Unless {@code plainTaken} says another world already owns the
     * sanitized name, data stored under the sanitized name alone is moved to the hashed id.
     */
    private static String unique(String name, boolean plainTaken) {
        String safe = sanitize(name);
        if (safe.equals(name)) return safe;
        // The hash is taken from the unsanitized name. %08x prints negative hashes as eight hex
        // digits in two's complement.
        String id = safe + "_" + String.format(Locale.ROOT, "%08x", name.hashCode());
        if (!plainTaken) {
            // This runs on every call for an unsafe name, but moveOld does nothing once the source
            // is gone or the target exists.
            moveOld(ModPaths.mapCache().resolve(safe), ModPaths.mapCache().resolve(id));
            moveOld(ModPaths.waypoints().resolve(safe + ".json"), ModPaths.waypoints().resolve(id + ".json"));
        }
        return id;
    }

    private static void moveOld(Path from, Path to) {
        // An existing target is never overwritten. If the move fails, the data stays under the old
        // name and the hashed id is still returned.
        if (!Files.exists(from) || Files.exists(to)) return;
        try {
            Files.move(from, to);
            LOGGER.info("Moved {} to {}", from, to);
        } catch (IOException e) {
            LOGGER.warn("Could not move {} to {}", from, to, e);
        }
    }

    /** Replaces every character outside {@code [a-zA-Z0-9._-]} with {@code _}. */
    public static String sanitize(String name) {
        return name.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
