package net.sollazo.compassminimap.client.waypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.gui.render.state.GuiRenderState;
import standin.TestClient;

/** Job 6: the edit form with its icon picker, the list's delete, death points and the in-world marker. */
class WaypointsTest {
    @TempDir
    Path dir;

    @Test
    void theFormPicksAnIconTheListDeletesAndEachDeathLeavesOnePoint() throws Exception {
        Path file = dir.resolve("config/compass-styled-minimap/waypoints/sp_world.json");
        Files.createDirectories(file.getParent());
        // 20 blocks ahead of the player, who spawns at 0, 73, 0 looking south.
        Files.writeString(file, "{\"waypoints\": [{\"id\": \"6f1c7a52-4d3e-4f63-9a8e-0d6f3f1b2c11\", \"name\": \"Ahead\","
                + " \"x\": 0, \"y\": 73, \"z\": 20, \"dimension\": \"minecraft:overworld\", \"color\": \"#12AB34\", \"death\": false}]}");
        try (TestClient client = new TestClient(dir)) {
            client.run("run 20 ticks");
            assertTrue(client.game.lastFrame().drawn().stream()
                    .anyMatch(d -> d instanceof GuiRenderState.Text text && text.text().equals("Ahead (20m)")));

            // U, the icon button, two rows down the grid, its first item, then Done.
            client.run("key U", "click 200 178", "scroll 200 120 -1", "scroll 200 120 -1", "click 136 71", "click 235 200", "run 5 ticks");
            String saved = Files.readString(file);
            assertTrue(saved.contains("\"name\": \"Waypoint 2\"") && saved.contains("\"icon\": \"minecraft:light_blue_dye\""), saved);

            // The map's list button; Ahead, the farther point, is the second row: its delete button.
            client.run("key M", "click 389 16", "click 353 78", "run 5 ticks");
            assertFalse(Files.readString(file).contains("Ahead"));

            String died = client.run("/kill", "run 20 ticks", "click 213 140", "run 2 ticks", "/kill", "run 20 ticks");
            assertTrue(died.contains("Screen: DeathScreen"), died);
            assertEquals(2, Files.readString(file).split("\"death\": true", -1).length - 1, Files.readString(file));
        }
    }
}
