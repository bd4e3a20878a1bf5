/*
 * Drives the party protocol with raw mod payload bytes. Creating a party sends WELCOME, and a
 * member's SYNC of waypoints reaches the owner as MEMBER_ELEMENTS. A WAYPOINT_PUT for another
 * member's waypoint is relayed only once the sender holds edit_waypoints. After the server closes,
 * Bob's stored elements file holds the edited coordinates.
 */
package net.sollazo.compassminimap.party;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sollazo.compassminimap.net.Protocol;
import net.sollazo.compassminimap.net.Wire;
import standin.RemoteGame;
import standin.TestServer;

/** Job 16: the party protocol through the mod's payload, from the dedicated-server start. */
class PartyProtocolTest {
    @TempDir
    Path dir;

    /**
     * A put names the waypoint's owner before the waypoint fields, so one member can address
     * another member's waypoint.
     */
    private static byte[] put(UUID owner, Protocol.WaypointData waypoint) {
        Wire.Writer out = new Wire.Writer(Protocol.WAYPOINT_PUT).uuid(owner);
        waypoint.write(out);
        return out.toBytes();
    }

    @Test
    void helloSyncAndEditsOfAnotherMembersWaypoint() throws Exception {
        UUID bob = RemoteGame.offlineId("Bob");
        Protocol.WaypointData base = new Protocol.WaypointData(UUID.randomUUID(), "Base", 10, 70, -5,
                "minecraft:overworld", 0x5A8CF0, false, "");
        try (TestServer server = new TestServer(dir)) {
            assertTrue(server.run("as Alex /party create owned").contains("[Alex] mod message " + Protocol.WELCOME));
            server.run("as Bob /party", "as Cid /party", "as Alex /party invite Bob", "as Alex /party invite Cid",
                    "as Bob /party accept Alex", "as Cid /party accept Alex");

            // Bob's sync carries the one Base waypoint and no drawings; Alex, the owner, is then
            // sent MEMBER_ELEMENTS.
            Wire.Writer sync = new Wire.Writer(Protocol.SYNC).varInt(0);
            Protocol.writeWaypoints(sync, List.of(base));
            Protocol.writeDrawings(sync, List.of());
            server.host.game("Bob").send(sync.toBytes());
            assertTrue(server.run("run 2 ticks").contains("[Alex] mod message " + Protocol.MEMBER_ELEMENTS));

            RemoteGame cid = server.host.game("Cid");
            Protocol.WaypointData moved = new Protocol.WaypointData(base.id(), "Base", 12, 70, -5,
                    "minecraft:overworld", 0x5A8CF0, false, "");
            cid.send(put(bob, moved));
            // The moved copy changes only x, from 10 to 12. Without the permission, Cid is sent
            // MEMBER_ELEMENTS and Bob receives no put.
            String refused = server.run("run 2 ticks");
            assertTrue(refused.contains("[Cid] mod message " + Protocol.MEMBER_ELEMENTS), refused);
            assertFalse(refused.contains("[Bob] mod message " + Protocol.WAYPOINT_PUT), refused);

            server.run("as Alex /party permission Cid edit_waypoints true");
            cid.send(put(bob, moved));
            String relayed = server.run("run 2 ticks");
            // With edit_waypoints granted, the same put reaches both Bob and Alex.
            assertTrue(relayed.contains("[Bob] mod message " + Protocol.WAYPOINT_PUT), relayed);
            assertTrue(relayed.contains("[Alex] mod message " + Protocol.WAYPOINT_PUT), relayed);
        }
        // The file is named by Bob's offline UUID, and x 12 shows the relayed edit was stored for
        // him.
        MemberElements kept = MemberElements.fromBytes(Files.readAllBytes(dir.resolve("world/compassminimap/elements/" + bob + ".dat")));
        assertEquals(12, kept.waypoints.get(base.id()).x());
    }
}
