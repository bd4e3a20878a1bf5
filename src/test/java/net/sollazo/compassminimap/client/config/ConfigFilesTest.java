/*
 * Tests the config file by running the game in a temporary game folder. The first test starts a
 * client and checks that the settings equal the defaults and that the file was written. It then
 * breaks the file and starts a second game in another process while the first client is still
 * open; that game is expected to show the read-only toast. After the client closes, exactly one
 * set-aside copy must hold the broken text. The second test loads a legacy file through
 * ConfigFile.load without starting a game.
 */
package net.sollazo.compassminimap.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GameDir;
import standin.TestClient;

/** Job 9, the files: config.json written with defaults, a broken one set aside, a second game read-only. */
class ConfigFilesTest {
    @TempDir
    Path dir;

    @Test
    void defaultsAreWrittenABrokenFileIsSetAsideAndASecondGameIsReadOnly() throws Exception {
        Path config = dir.resolve("config/compass-styled-minimap/config.json");
        try (TestClient client = new TestClient(dir)) {
            client.run("run 5 ticks");
            // No file existed before the game started, so after five ticks the settings must equal
            // the defaults.
            assertEquals(MinimapConfig.DEFAULT, MinimapSettings.get());
            assertTrue(Files.readString(config).contains("\"style\": \"compass\""));

            // The JSON object is cut off after the style key, so the file cannot be parsed.
            Files.writeString(config, "{\"minimap\": {\"style\": ");
            // This runs inside the try block, so the second game starts while the first client
            // still has the folder open.
            String second = TestClient.inAnotherProcess(dir, "run 10 ticks");
            assertTrue(second.contains("[toast] " + net.minecraft.network.chat.Component.translatable("compassminimap.readonly.title").getString()), second);
        }
        // Only the files whose names start with config.json.invalid- count; config.json itself is
        // in the same folder.
        List<Path> aside;
        try (var files = Files.list(config.getParent())) {
            aside = files.filter(f -> f.getFileName().toString().startsWith("config.json.invalid-")).toList();
        }
        assertEquals(1, aside.size());
        // The set-aside copy must keep the broken text exactly as it was written.
        assertEquals("{\"minimap\": {\"style\": ", Files.readString(aside.get(0)));
    }

    @Test
    void aLegacyScaleAtTheTopOfItsRangeIsReadAsTheLargestSize() throws Exception {
        // No client is started here, so the game folder is set by hand before the file is written
        // and loaded.
        GameDir.set(dir);
        Path config = dir.resolve("config/compass-styled-minimap/config.json");
        Files.createDirectories(config.getParent());
        // A legacy scale of 3.0, the top of its old range, must load as MinimapConfig.MAX_SCALE.
        Files.writeString(config, "{\"minimap\": {\"scale\": 3.0}}");
        assertEquals(MinimapConfig.MAX_SCALE, ConfigFile.load().scale());
    }
}
