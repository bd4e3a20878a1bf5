/*
 * Writes a drawings file into a game folder before the game starts, draws a line on the world map,
 * and then checks that the file still holds its original text. This runs once with a file marked
 * version 99, in another process, and once with a truncated file in this process, where the new
 * line must still be held in DrawingStore.
 */
package net.sollazo.compassminimap.client.drawing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestClient;

/** The drawings file is kept as it is when the game cannot read it or it comes from a newer version. */
class DrawingStoreTest {
    @TempDir
    Path dir;

    /**
     * Waits for the world, opens the map with M, clicks at 301,16, drags from 100,100 to 150,120,
     * then lets five ticks pass.
     */
    private static final String[] DRAW_A_LINE = {"run 40 ticks", "key M", "run 5 ticks", "click 301 16", "drag 100 100 150 120",
            "run 5 ticks"};

    private static Path file(Path gameDir, String text) throws Exception {
        // The file name matches the single-player world the test client joins, so the game reads
        // this file.
        Path file = gameDir.resolve("config/compass-styled-minimap/drawings/sp_world.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return file;
    }

    @Test
    void anUnreadableOrNewerFileIsNotSavedOver() throws Exception {
        // Version 99 is higher than any version the game writes.
        String newer = "{\"version\": 99, \"drawings\": [{\"dimension\": \"minecraft:overworld\", \"tool\": \"spray\","
                + " \"color\": \"#FFFFFF\", \"width\": 1, \"points\": [0, 0]}]}";
        Path newerFile = file(dir.resolve("newer"), newer);
        TestClient.inAnotherProcess(dir.resolve("newer"), DRAW_A_LINE);
        assertEquals(newer, Files.readString(newerFile));

        Path unreadable = file(dir.resolve("unreadable"), "{\"drawings\": [");
        try (TestClient client = new TestClient(dir.resolve("unreadable"))) {
            client.run(DRAW_A_LINE);
            // The line is kept in memory even though the file is left untouched.
            assertEquals(1, DrawingStore.get().own().size(), "the line is drawn");
            assertEquals("{\"drawings\": [", Files.readString(unreadable));
        }
    }
}
