/*
 * Starts a dedicated server in a temporary directory and drives /mapwall. It checks the summary
 * line, a reload that picks up a new map quota, and a reload refused on a non-numeric value that
 * keeps the previous quota. It also checks the reply a player gets. The config file is written by
 * the server on start and rewritten between commands.
 */
package net.sollazo.compassminimap.mapwall;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestServer;

/** Job 17: /mapwall and /mapwall reload from the dedicated-server start. */
class MapWallCommandsTest {
    @TempDir
    Path dir;

    @Test
    void summaryAndReloadKeepTheOldSettingsOnABadValue() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            Path config = dir.resolve("config/compass-styled-minimap/server.json");
            // The fresh file holds serverMaps -1, and the summary then shows no limit part; once
            // the quota is 10 it reads "0 / 10 maps".
            assertTrue(Files.readString(config).contains("\"serverMaps\": -1"));
            assertTrue(server.run("mapwall").contains("Map walls: 0 rendering, 0 maps"));

            Files.writeString(config, "{\"quota\": {\"serverMaps\": 10}}");
            assertTrue(server.run("mapwall reload").contains("Map wall settings reloaded from " + config));
            assertTrue(server.run("mapwall").contains("Map walls: 0 rendering, 0 / 10 maps"));

            Files.writeString(config, "{\"quota\": {\"serverMaps\": \"ten\"}}");
            // Reload and summary run in one call, so the refusal and the unchanged "/ 10" summary
            // land in the same captured output.
            String refused = server.run("mapwall reload", "mapwall");
            assertTrue(refused.contains("Map wall settings not reloaded, the old ones stay"), refused);
            assertTrue(refused.contains("quota.serverMaps must be a number"), refused);
            assertTrue(refused.contains("Map walls: 0 rendering, 0 / 10 maps"), refused);

            // Run as a player, the command gets the generic unknown-command reply instead of a
            // summary.
            assertTrue(server.run("as Alex /mapwall").contains("[Alex] Unknown or incomplete command"));
        }
    }
}
