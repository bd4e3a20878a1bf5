/*
 * Seeds a waypoints file whose only entry has no id, adds a waypoint during a session, and then
 * checks that the point lived only in memory while the file's bytes are unchanged after close.
 */
package net.sollazo.compassminimap.client.waypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestClient;

/** A waypoints file that cannot be read is never written over: the session's points stay in memory. */
class WaypointFileTest {
    @TempDir
    Path dir;

    @Test
    void anUnreadableFileIsKept() throws Exception {
        Path file = dir.resolve("config/compass-styled-minimap/waypoints/sp_world.json");
        Files.createDirectories(file.getParent());
        // The entry has a name but no id, which makes the file unreadable to the store.
        Files.writeString(file, "{\"waypoints\": [{\"name\": \"no id\"}]}");
        try (TestClient client = new TestClient(dir)) {
            client.run("run 10 ticks", "key U", "click 235 200", "run 10 ticks");
            // The store holds only the new point; nothing was loaded from the file.
            assertEquals(1, WaypointStore.get().count());
        }
        // Read after the client closes, so any write on shutdown would already have happened.
        assertEquals("{\"waypoints\": [{\"name\": \"no id\"}]}", Files.readString(file));
    }
}
