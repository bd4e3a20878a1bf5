package net.sollazo.compassminimap.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.KeyMapping;
import net.sollazo.compassminimap.client.party.PartyClient;
import net.sollazo.compassminimap.client.platform.Events;
import standin.TestClient;

/** Job 1: the game starts through the Forge entry, the player joins and the server welcomes the mod. */
class ClientStartTest {
    @TempDir
    Path dir;

    @Test
    void thePlayerJoinsAndPartySharingSwitchesOn() throws Exception {
        try (TestClient client = new TestClient(dir)) {
            String joined = client.printed() + client.run("run 20 ticks");
            assertTrue(joined.contains("Joined the world as Steve"), joined);
            assertFalse(joined.contains("Disconnected"), joined);
            assertTrue(PartyClient.get().enabled());

            // The host posts each tick at its start and at its end; the mod's tick listeners run once a tick.
            int[] ticks = {0};
            Events.TICK.add(minecraft -> ticks[0]++);
            client.run("run 20 ticks");
            assertEquals(20, ticks[0]);

            KeyMapping[] keys = client.game.minecraft().options.keyMappings;
            for (String key : new String[] {"key.compassminimap.world_map", "key.compassminimap.map_3d", "key.compassminimap.new_waypoint"}) {
                assertTrue(Arrays.stream(keys).anyMatch(k -> k.getName().equals(key)), key);
            }
            String own = client.run("/compassminimap_waypoint own");
            assertTrue(own.lines().anyMatch(line -> line.startsWith("[chat] ")), own);
            assertTrue(client.run("/party create", "run 5 ticks").contains("[chat] You created a party"));
        }
    }
}
