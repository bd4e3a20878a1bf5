package net.sollazo.compassminimap.helpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * File replacement through a temporary file:
 *
 * <ul>
 *   <li>Content is written to a sibling {@code <name>.tmp} file first and then
 *       moved over the real file.</li>
 *   <li>A failed attempt is retried after short delays before the error is
 *       passed on.</li>
 * </ul>
 *
 * The move uses {@code REPLACE_EXISTING} without {@code ATOMIC_MOVE}.
 */
public final class AtomicFiles {
    /** Delays between attempts; once they are used up the last error is thrown. */
    private static final long[] RETRY_DELAYS_MS = {100, 400, 1500};

    private AtomicFiles() {
    }

    /** Writes {@code content} (UTF-8) to {@code path} through a temporary file, retrying on failure. */
    public static void replace(Path path, String content) throws IOException {
        replace(path, temp -> Files.writeString(temp, content, StandardCharsets.UTF_8));
    }

    /** Writes binary {@code content} to {@code path} through a temporary file, retrying on failure. */
    public static void replace(Path path, byte[] content) throws IOException {
        replace(path, temp -> Files.write(temp, content));
    }

    @FunctionalInterface
    public interface Content {
        void writeTo(Path temp) throws IOException;
    }

    public static void replace(Path path, Content writer) throws IOException {
        // The temp name is fixed per target, for example "config.json" is written as
        // "config.json.tmp", so two writers to one path share that file.
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        int attempt = 0;
        while (true) {
            try {
                // The path must have a parent directory. Creating it inside the loop lets a retry
                // recover if the directory is missing.
                Files.createDirectories(path.getParent());
                // A temp file left by a failed attempt is overwritten on the next one.
                writer.writeTo(temp);
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (IOException e) {
                // This allows at most 4 attempts in all, with 100 + 400 + 1500 = 2000 ms of
                // waiting between them.
                if (attempt == RETRY_DELAYS_MS.length) throw e; // out of retries
                try {
                    Thread.sleep(RETRY_DELAYS_MS[attempt]);
                    attempt++;
                } catch (InterruptedException interrupted) {
                    // The interrupt flag is restored so the caller can still see it.
                    Thread.currentThread().interrupt();
                    throw e; // give up; don't loop on an interrupted sleep
                }
            }
        }
    }
}
