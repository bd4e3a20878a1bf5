/*
 * Checks, through a running test client, that placing a waystone adds exactly one waypoint one
 * block above it and announces it on the action bar, and that using the placed block again adds
 * nothing. The client's command strings drive the game, and WaypointStore.get() is read directly
 * to inspect what was stored.
 */
package net.sollazo.compassminimap.client.waypoint.waystone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.player.LocalPlayer;
import net.sollazo.compassminimap.client.waypoint.Waypoint;
import net.sollazo.compassminimap.client.waypoint.WaypointStore;
import standin.TestClient;

/** Job 8: placing a waystone adds one waypoint above it with an action-bar message; using it again adds none. */
class WaystoneWaypointsTest {
    @TempDir
    Path dir;

    @Test
    void aPlacedWaystoneGetsOneWaypoint() throws Exception {
        try (TestClient client = new TestClient(dir)) {
            client.run("run 20 ticks", "/give Steve waystones:waystone", "run 2 ticks");
            LocalPlayer player = client.game.minecraft().player;
            // The target is three blocks along x from the player's block, at the same y and z; the
            // same string is reused for the use command below, so both act on one block.
            String at = (player.getBlockX() + 3) + " " + player.getBlockY() + " " + player.getBlockZ();
            String placed = client.run("place " + at, "run 3 ticks");
            assertTrue(placed.contains("[action bar] Waypoint added: Waystone"), placed);
            List<Waypoint> all = WaypointStore.get().all();
            assertEquals(1, all.size());
            // The expected y is one above the placed block, so a player at y 73 places at 73 and
            // the waypoint sits at 74.
            assertEquals(List.of("Waystone", player.getBlockX() + 3, player.getBlockY() + 1, player.getBlockZ()),
                    List.of(all.get(0).name(), all.get(0).x(), all.get(0).y(), all.get(0).z()));

            assertFalse(client.run("use " + at, "run 3 ticks").contains("Waypoint added"));
            // The store still holds a single point, so using the waystone did not add a duplicate.
            assertEquals(1, WaypointStore.get().count());
        }
    }
}
