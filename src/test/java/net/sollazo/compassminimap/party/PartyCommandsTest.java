/*
 * Runs /party as several named players on a test server and reads their replies. It covers owned
 * and ownerless parties, invites with accept and decline, permissions, leaving, kicking, handing
 * over the lead, and the size and invite limits. It also checks that membership written to
 * world/compassminimap/parties.json is read back by a restarted server. Each "as Name" string runs
 * a command as that player, and the returned text holds their messages as "[Name] message" lines.
 */
package net.sollazo.compassminimap.party;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestServer;

/** Job 15: /party from the dedicated-server start, its rules, and parties.json across a restart. */
class PartyCommandsTest {
    @TempDir
    Path dir;

    @Test
    void partyCommandsRunAndThePartyOutlivesARestart() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // Bob and Cid each run the bare command before any invite names them; every invitee
            // below does the same first.
            server.run("as Bob /party", "as Cid /party");
            String created = server.run("as Alex /party create owned", "as Alex /party invite Bob", "as Alex /party invite Cid");
            assertTrue(created.contains("[Alex] You created a party and own it"), created);
            assertTrue(created.contains("[Bob] Alex invited you to their party [Accept] [Decline]"), created);

            // "accept alex" in lower case still matches the inviter Alex.
            String answered = server.run("as Bob /party accept alex", "as Cid /party decline Alex",
                    "as Alex /party permission Bob edit_waypoints true", "as Alex /party");
            assertTrue(answered.contains("[Alex] Bob joined the party"), answered);
            assertTrue(answered.contains("[Alex] Cid declined your invite"), answered);
            // The listing marks the owner with a star and members with a bullet, with granted
            // permissions in brackets.
            assertTrue(answered.contains("Party with an owner:\n \u2605 Alex\n \u2022 Bob (edit_waypoints)"), answered);

            // Cid declined, so Cid's create and leave happen in a party of Cid's own; Bob is
            // kicked and then re-invited, so Bob is a member when the server closes.
            String kicked = server.run("as Cid /party create", "as Cid /party leave", "as Alex /party kick Bob");
            assertTrue(kicked.contains("[Cid] You left the party"), kicked);
            assertTrue(kicked.contains("[Bob] Alex removed you from the party"), kicked);
            server.run("as Alex /party invite Bob", "as Bob /party accept Alex");
        }
        Path parties = dir.resolve("world/compassminimap/parties.json");
        assertTrue(Files.readString(parties).contains("\"name\": \"Bob\""));

        try (TestServer server = new TestServer(dir)) {
            String info = server.run("as Bob /party");
            assertTrue(info.contains("Party with an owner:\n \u2605 Alex\n \u2022 Bob"), info);
            // Cid declined and later left their own party, so nothing about Cid shows in Bob's
            // party after the restart.
            assertFalse(info.contains("Cid"), info);
        }
    }

    @Test
    void theLeaderHandsOverAndOnlyTheOwnerKicks() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("as Alex /party create", "as Bob /party", "as Alex /party invite Bob", "as Bob /party accept Alex");
            // Alex's party was made without "owned", so nobody may kick, and Bob, a member who
            // does not lead, may not invite.
            String ownerless = server.run("as Alex /party kick Bob", "as Bob /party invite Alex");
            assertTrue(ownerless.contains("[Alex] Nobody can remove members from a party without an owner"), ownerless);
            assertTrue(ownerless.contains("[Bob] Only the party's leader can invite"), ownerless);
            // When the leader leaves an ownerless party, the lead passes to the remaining member,
            // Bob.
            String handed = server.run("as Alex /party leave", "as Bob /party");
            assertTrue(handed.contains("[Bob] Bob now leads the party"), handed);
            assertTrue(handed.contains("\u2605 Bob"), handed);

            server.run("as Cid /party create owned", "as Dan /party", "as Eve /party", "as Cid /party invite Dan",
                    "as Cid /party invite Eve", "as Dan /party accept Cid", "as Eve /party accept Cid");
            // In Cid's owned party, member Dan gets the same refusal for kick and for permission;
            // the count of 2 checks that each command answered once.
            String notOwner = server.run("as Dan /party kick Eve", "as Dan /party permission Eve erase_drawings true");
            assertTrue(notOwner.lines().filter(l -> l.equals("[Dan] Only the owner can do that")).count() == 2, notOwner);
        }
    }

    @Test
    void aPartyHoldsThirtyTwoAndAPlayerSixtyFourInvites() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("as Lead /party create");
            // Lead plus M1 through M31 makes 32 members, so the next invite, to Late, is refused
            // as full.
            for (int i = 1; i < 32; i++) server.run("as M" + i + " /party", "as Lead /party invite M" + i, "as M" + i + " /party accept Lead");
            server.run("as Late /party");
            assertTrue(server.run("as Lead /party invite Late").contains("[Lead] The party is full"));

            // P0 through P63 each create a party and invite Late, who answers none, making 64 open
            // invites; P64's invite is the one refused.
            for (int i = 0; i < 64; i++) server.run("as P" + i + " /party create", "as P" + i + " /party invite Late");
            String refused = server.run("as P64 /party create", "as P64 /party invite Late");
            assertTrue(refused.contains("[P64] Late has too many open invites"), refused);
        }
    }
}
