/*
 * Checks WallConfigFile against a server.json in a temporary directory. A missing file is created
 * with the defaults and reads back equal. A non-integer cooldown makes load throw an IOException
 * naming the key, while loadOrDefaults falls back to WallConfig.DEFAULT. A valid integer is read
 * as given.
 */
package net.sollazo.compassminimap.mapwall.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WallConfigFileTest {
    @TempDir
    Path dir;

    @Test
    void aMissingFileIsWrittenWithTheDefaults() throws IOException {
        Path file = dir.resolve("server.json");
        assertEquals(WallConfig.DEFAULT, WallConfigFile.load(file));
        assertTrue(Files.readString(file).contains("\"cooldownSeconds\""));
        // The second load parses the file the first one wrote, so the written defaults must read
        // back as the same config.
        assertEquals(WallConfig.DEFAULT, WallConfigFile.load(file));
    }

    @Test
    void aBadValueIsRefusedAndTheDefaultsStay() throws IOException {
        Path file = dir.resolve("server.json");
        // 2.5 is a number but not a whole one, so it is the whole-number check that refuses it.
        Files.writeString(file, "{\"requests\": {\"cooldownSeconds\": 2.5}}");
        IOException refused = assertThrows(IOException.class, () -> WallConfigFile.load(file));
        assertTrue(refused.getMessage().contains("requests.cooldownSeconds must be a whole number"));
        assertEquals(WallConfig.DEFAULT, WallConfigFile.loadOrDefaults(file));
    }

    @Test
    void aGoodValueIsRead() throws IOException {
        Path file = dir.resolve("server.json");
        Files.writeString(file, "{\"requests\": {\"cooldownSeconds\": 5}}");
        assertEquals(5, WallConfigFile.load(file).cooldownSeconds());
    }
}
