package net.sollazo.compassminimap.client.helpers;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.config.ModPaths;
import net.sollazo.compassminimap.client.platform.Events;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An advisory file lock per world, so at most one game instance owns the on-disk map
 * of a world at a time — a second instance is read-only and never writes.
 */
public final class WorldLock {
    private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");

    private static String world;
    private static FileChannel channel;
    private static FileLock lock;
    private static boolean writable = true;

    private WorldLock() {}

    /** Hooks the join, disconnect and stopping events. */
    public static void register() {
        Events.JOIN.add(mc -> canWrite(WorldIds.current(mc)));
        Events.DISCONNECT.add(mc -> release());
        Events.STOPPING.add(mc -> release());
    }

    /**
     * Whether this instance may write the on-disk map of {@code worldId}. Acquires the
     * lock for that world when it is not held yet; a world that is already locked by
     * another instance is read-only.
     */
    public static synchronized boolean canWrite(final String worldId) {
        // worldId must not be null. Asking again for the current world keeps the earlier result
        // and never retries the lock, so a read-only instance stays read-only until release().
        if (!worldId.equals(world)) {
            acquire(worldId);
        }
        return writable;
    }

    private static void acquire(final String worldId) {
        // Closes the previous world's lock and channel before the fields point at the new world.
        release();
        world = worldId;
        // Reset first so that if locking throws below, the world stays writable and saving carries
        // on.
        writable = true;
        final Path file = ModPaths.root().resolve("locks").resolve(worldId + ".lock");
        try {
            Files.createDirectories(file.getParent());
            channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null when another process holds the lock.
            // OverlappingFileLockException means this JVM already holds an overlapping lock.
            lock = channel.tryLock();
            writable = lock != null;
        } catch (IOException | OverlappingFileLockException e) {
            // Cannot lock; save anyway.
            LOGGER.warn("Could not lock {}; saving anyway", file, e);
        }
        if (!writable) {
            LOGGER.warn("Another game instance is using the map of {}; this one will not save map or waypoint changes", worldId);
            final Minecraft mc = Minecraft.getInstance();
            // Show the notice on the game thread.
            mc.execute(() -> Compat.noticeToast(mc,
                    Component.translatable("compassminimap.readonly.title"),
                    Component.translatable("compassminimap.readonly.message")));
        }
    }

    private static synchronized void release() {
        try {
            // Releases the lock before closing its channel. The channel is closed even if the
            // release throws.
            if (lock != null) {
                lock.release();
            }
        } catch (IOException e) {
            LOGGER.warn("Could not release the lock of {}", world, e);
        } finally {
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                LOGGER.warn("Could not close the lock file of {}", world, e);
            }
        }
        // Cleared even when release or close failed, so the next acquire starts fresh and writable
        // defaults back to true.
        lock = null;
        channel = null;
        world = null;
        writable = true;
    }
}
