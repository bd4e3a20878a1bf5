/*
 * Starts one game process for each developer dump, all before waiting on any of them. Each process
 * gets its own game folder and a system property that names its output folder. Each printout must
 * then contain "Game stopped". Finally the test checks the world each dump created under saves and
 * the files it wrote.
 */
package net.sollazo.compassminimap.client.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestClient;

/** Job 14: each developer dump, started by its property, creates its own world, writes its files and stops the game. */
class DevDumpsTest {
    @TempDir
    Path dir;

    /** The names of the files in a folder, one a line. */
    private static String list(Path folder) throws Exception {
        // The names are sorted, so the equals and startsWith checks below see them in a fixed
        // order.
        try (var files = Files.list(folder)) {
            return String.join("\n", files.map(f -> f.getFileName().toString()).sorted().toList());
        }
    }

    @Test
    void eachDumpWritesItsFilesAndStopsTheGame() throws Exception {
        // A LinkedHashMap keeps the start order, so the waits and their failure messages follow
        // the order of the array.
        Map<String, Process> games = new LinkedHashMap<>();
        for (String dump : new String[] {"iconDump", "mapDump", "perf"}) {
            // For mapDump, for example, the property is
            // -Dcompassminimap.mapDump=<dir>/mapDump-files, and the game folder is <dir>/mapDump.
            games.put(dump, TestClient.start(dir.resolve(dump), "-Dcompassminimap." + dump + "=" + dir.resolve(dump + "-files")));
        }
        for (Map.Entry<String, Process> game : games.entrySet()) {
            // The dump name is the failure message, so a failing check names the dump that did not
            // stop.
            assertTrue(TestClient.printed(game.getValue()).contains("Game stopped"), game.getKey());
        }
        assertTrue(list(dir.resolve("iconDump/saves")).startsWith("icon-dump-"));
        assertEquals("atlas.png\nhud.png\nicons", list(dir.resolve("iconDump-files")));
        assertTrue(list(dir.resolve("iconDump-files/icons")).contains("pig.png\nplayer.png"));
        assertTrue(list(dir.resolve("mapDump/saves")).startsWith("map-dump-"));
        assertEquals("map-0-zoom2.0.png", list(dir.resolve("mapDump-files")));
        assertTrue(list(dir.resolve("perf/saves")).startsWith("perf-"));
        String perf = list(dir.resolve("perf-files"));
        // Sorted, hud-on.png comes first and the report-on- file second, which is why index 1 is
        // read below.
        assertTrue(perf.startsWith("hud-on.png\nreport-on-"), perf);
        assertTrue(Files.readString(dir.resolve("perf-files").resolve(perf.lines().toList().get(1))).contains("frames 900"));
    }
}
