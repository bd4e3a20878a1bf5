/*
 * Stores the map wall ledger at compassminimap/mapwalls.dat under the world folder. read loads it
 * on the caller's thread; write queues whole byte snapshots on one daemon thread, so saves run in
 * submission order. close stops new work and waits up to ten seconds for queued saves; writes
 * after that are logged and dropped.
 */
package net.sollazo.compassminimap.mapwall.ledger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import net.sollazo.compassminimap.helpers.AtomicFiles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The ledger file and its single IO thread; saves run in order and never overlap. */
public final class LedgerFile {
    private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");

    private final Path path;
    private final ExecutorService io = Executors
            .newSingleThreadExecutor(runnable -> {
                var thread = new Thread(runnable, "compassminimap-mapwall-io");
                // A daemon thread does not keep the JVM alive; close is what waits for pending
                // saves.
                thread.setDaemon(true);
                return thread;
            });

    public LedgerFile(Path worldFolder) {
        this.path = worldFolder.resolve("compassminimap").resolve("mapwalls.dat");
    }

    /** Loads the ledger; a broken file is set aside and walls start empty. */
    public WallLedger read() {
        // No file yet means a fresh world: an empty ledger with no error.
        if (!Files.exists(path)) return new WallLedger();
        try {
            return WallLedger.read(Files.readAllBytes(path));
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too because WallLedger.read rejects newer versions and
            // mismatched frame counts that way. The millisecond suffix keeps earlier broken
            // copies.
            Path aside = path.resolveSibling(path.getFileName() + ".broken-"
                    + System.currentTimeMillis());
            LOGGER.error("Could not read the map wall ledger {} ({}); it is kept as {} and "
                    + "map walls start empty", path, e.getMessage(), aside.getFileName());
            try {
                Files.move(path, aside, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException moveFailed) {
                LOGGER.error("Could not set the broken map wall ledger aside", moveFailed);
            }
            // Even if the move failed, walls start empty and the next write overwrites the broken
            // file.
            return new WallLedger();
        }
    }

    /** Writes the bytes on the IO thread; a failure calls failed. */
    public void write(byte[] bytes, Runnable failed) {
        try {
            io.execute(() -> {
                try {
                    AtomicFiles.replace(path, bytes);
                } catch (IOException e) {
                    LOGGER.error("Could not write the map wall ledger {}", path, e);
                    // failed runs on the IO thread, not on the thread that called write.
                    failed.run();
                }
            });
        } catch (RejectedExecutionException e) {
            // The server stopped and the executor is down.
            LOGGER.error("The map wall ledger was written after the server stopped; the last " +
                    "changes are lost");
        }
    }

    public void close() {
        // Saves already queued still run; only new submissions are rejected.
        io.shutdown();
        try {
            if (!io.awaitTermination(10, TimeUnit.SECONDS))
                LOGGER.error("The map wall ledger did not finish writing in 10 seconds");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
