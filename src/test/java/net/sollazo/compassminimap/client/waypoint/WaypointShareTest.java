package net.sollazo.compassminimap.client.waypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestClient;

/** Job 7: a shared line's link adds the waypoint, the command's answers, and the share screen sends to one player. */
class WaypointShareTest {
    @TempDir
    Path dir;

    @Test
    void aClickedLinkAddsTheWaypointAndTheShareScreenSendsItToAlex() throws Exception {
        Path file = dir.resolve("config/compass-styled-minimap/waypoints/sp_world.json");
        String line = "Base, Position (10, 64, 20), Overworld, #5A8CF0";
        try (TestClient client = new TestClient(dir)) {
            String said = client.run("run 20 ticks", "as Alex " + line, "run 2 ticks");
            assertTrue(said.contains("[chat] <Alex> " + line + " [Add Waypoint]"), said);

            // T opens the chat; the link wraps onto the newest line, at the bottom.
            String clicked = client.run("key T", "click 10 195", "run 2 ticks", "click 170 130", "run 5 ticks");
            assertTrue(clicked.contains("Screen: WaypointConfirmScreen"), clicked);
            String saved = Files.readString(file);
            assertTrue(saved.contains("\"name\": \"Base\"") && saved.contains("\"z\": 20") && saved.contains("#5A8CF0"), saved);

            String answers = client.run("/compassminimap_waypoint add 10 64 20 minecraft:overworld Base",
                    "/compassminimap_waypoint drawings 3");
            assertTrue(answers.contains("[chat] You already have this waypoint")
                    && answers.contains("[chat] Those drawings are no longer available"), answers);

            // The map's list, the row's share button, then Alex's send button.
            String shared = client.run("key M", "click 389 16", "click 309 52", "click 313 104", "run 5 ticks");
            assertTrue(shared.contains("[Alex] Steve shared a waypoint with you: " + line), shared);
        }
    }

    /** What a chat line must hold to get a link: the name after the sender, coordinates in bounds, a short name. */
    @Test
    void sharedLinesAreReadByTheirRules() {
        assertEquals(Optional.of(new WaypointShare.Shared("Camp", 1, -2, 3, "minecraft:the_nether", 0x00FF00)),
                WaypointShare.find("<Alex> Camp, Position (1, -2, 3), Nether [minecraft:the_nether], #00FF00 and more"));
        assertEquals(WaypointShare.NO_COLOR, WaypointShare.find("[Bob] » Camp, Position (1, 2, 3), Nether [minecraft:the_nether]")
                .orElseThrow().color());
        for (String line : new String[] {"Camp, Position (30000001, 2, 3), Nether [minecraft:the_nether]",
                "Camp, Position (1, 4097, 3), Nether [minecraft:the_nether]",
                "A name of more than thirty-two chars, Position (1, 2, 3), Nether [minecraft:the_nether]",
                "<Alex> , Position (1, 2, 3), Nether [minecraft:the_nether]"}) {
            assertEquals(Optional.empty(), WaypointShare.find(line), line);
        }
    }
}
