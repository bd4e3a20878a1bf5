/*
 * Drives the party screen through clicks at fixed GUI coordinates and through chat commands run as
 * Alex. After each step it reads the client's party view, which mirrors what the server sent, and
 * the printed screen text. The steps run in order on one party: create, invite, change a
 * permission, kick, leave, then decline one invite from Alex and accept the next. Each step relies
 * on the state the previous one left.
 */
package net.sollazo.compassminimap.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sollazo.compassminimap.client.party.PartyClient;
import net.sollazo.compassminimap.net.Protocol;
import standin.TestClient;

/** Job 11: the party screen from the world map's party button; its view follows what the server sends. */
class PartyScreenTest {
    @TempDir
    Path dir;

    /**
     * Member names in the order the view lists them, so the assertions also check who comes first.
     */
    private static List<String> members() {
        return PartyClient.get().view().members().stream().map(Protocol.MemberView::name).toList();
    }

    @Test
    void createInvitePermissionKickLeaveDeclineAndAccept() throws Exception {
        try (TestClient client = new TestClient(dir)) {
            // Alex speaks once before the screen opens, which presumably puts him on the invite
            // list that the later click on his row needs.
            client.run("run 20 ticks", "as Alex hi", "key M", "click 367 16");
            // Create Owned Party, then Alex's row in the invite list.
            assertTrue(client.run("click 210 215", "run 5 ticks").contains("[chat] You created a party and own it"));
            assertTrue(client.run("print").contains("Party owned by Steve"));
            client.run("click 393 130", "as Alex /party accept Steve", "run 5 ticks");
            assertEquals(List.of("Steve", "Alex"), members());

            // On Alex's row: the first permission toggle, then the kick.
            client.run("click 327 104", "run 5 ticks");
            // Toggling the first permission on Alex's row leaves exactly that one flag set.
            assertEquals(Protocol.PERM_EDIT_WAYPOINTS, PartyClient.get().view().members().get(1).permissions());
            client.run("click 393 104", "run 5 ticks");
            assertEquals(List.of("Steve"), members());
            // Once Steve is alone again, the left-side button makes him leave, and the view then
            // holds no party.
            assertTrue(client.run("click 85 215", "run 5 ticks").contains("[chat] You left the party"));
            assertNull(PartyClient.get().view().party());

            client.run("as Alex /party create", "as Alex /party invite Steve", "run 5 ticks");
            assertTrue(client.run("print").contains("Invite from Alex"));
            // The first invite is declined from its row, so the list empties without Steve
            // joining.
            client.run("click 393 78", "run 5 ticks");
            assertTrue(PartyClient.get().view().invites().isEmpty());
            client.run("as Alex /party invite Steve", "run 5 ticks", "click 371 78", "run 5 ticks");
            // Accepting Alex's party puts Alex first, the reverse of the owned party Steve made,
            // and the screen reports that no one owns it.
            assertEquals(List.of("Alex", "Steve"), members());
            assertTrue(client.run("print").contains("Party without an owner"));
        }
    }
}
