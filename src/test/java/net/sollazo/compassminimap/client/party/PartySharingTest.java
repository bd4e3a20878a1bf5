package net.sollazo.compassminimap.client.party;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.sollazo.compassminimap.client.drawing.DrawingStore;
import net.sollazo.compassminimap.client.platform.Events;
import net.sollazo.compassminimap.client.waypoint.WaypointStore;
import net.sollazo.compassminimap.net.Chunks;
import net.sollazo.compassminimap.net.ModChannel;
import net.sollazo.compassminimap.net.Protocol;
import net.sollazo.compassminimap.net.Wire;
import net.sollazo.compassminimap.platform.ServerPlatformImpl;
import standin.RemoteGame;
import standin.TestClient;

/** Job 12: Steve's own elements reach another member, a member's reach Steve, with permissions, previews and offers. */
class PartySharingTest {
    @TempDir
    Path dir;

    @Test
    void elementsPreviewsAndOffersGoBothWays() throws Exception {
        UUID alexId = RemoteGame.offlineId("Alex");
        String surface = DrawingStore.place("minecraft:overworld", Integer.MIN_VALUE);
        UUID id = UUID.randomUUID();
        try (TestClient client = new TestClient(dir)) {
            client.run("run 20 ticks");
            // On a rejoin, changes to Steve's own waypoints that come before his stores load, with no sync asked,
            // apply once they have, and in the order they came.
            Minecraft mc = client.game.minecraft();
            Events.join(mc);
            fromServer(new Wire.Writer(Protocol.WELCOME).varInt(Protocol.VERSION));
            fromServer(ownWaypoint(id, "Old"));
            client.run("run 3 ticks");
            assertEquals("Old", WaypointStore.get().find(id).name());
            Events.join(mc);
            fromServer(new Wire.Writer(Protocol.WELCOME).varInt(Protocol.VERSION));
            fromServer(ownWaypoint(id, "Older"));
            for (int i = 0; i < 200 && !(WaypointStore.get().loaded() && DrawingStore.get().loaded()); i++) {
                Thread.sleep(10);
                mc.runTasks();
            }
            fromServer(ownWaypoint(id, "Newer"));
            client.run("run 3 ticks");
            assertEquals("Newer", WaypointStore.get().find(id).name());
            WaypointStore.get().remove(id);

            client.run("as Alex /party create owned", "as Alex /party invite Steve", "/party accept Alex", "run 5 ticks");
            RemoteGame alex = client.game.others().game("Alex");

            // A new waypoint (U, Done) and a pen stroke on the world map.
            client.run("key U", "click 250 203", "key M", "click 301 16", "drag 150 100 250 150", "run 5 ticks");
            Wire.Reader put = alex.received(Protocol.WAYPOINT_PUT).get(0);
            put.uuid();
            put.uuid();
            assertEquals("Waypoint 1", Protocol.WaypointData.read(put).name());
            assertEquals(1, alex.received(Protocol.DRAWING_EDIT).size());
            // While the pen is down, each frame sends the stroke as a preview.
            Screen map = client.game.minecraft().screen;
            map.mouseClicked(100, 180, 0);
            map.mouseDragged(140, 190, 0, 40, 10);
            client.run("run 3 ticks");
            Wire.Reader preview = alex.received(Protocol.PREVIEW).get(0);
            preview.uuid();
            assertTrue(preview.bool());
            map.mouseReleased(140, 190, 0);

            client.run("as Alex sends waypoint Camp 20 70 10", "as Alex sends drawing -20 -20 20 -20",
                    "as Alex sends preview -20 20 20 20", "run 5 ticks");
            assertEquals(alexId, WaypointStore.get().ownerOf(UUID.nameUUIDFromBytes("Camp".getBytes(StandardCharsets.UTF_8))));
            assertTrue(DrawingStore.get().inPlace(surface).stream().anyMatch(d -> alexId.equals(d.owner())));
            assertEquals(1, PartyClient.get().previews(surface).size());

            // The eraser across Alex's line takes it only once Alex lets Steve erase drawings.
            int edits = alex.received(Protocol.DRAWING_EDIT).size();
            client.run("click 407 46", "drag 193 60 193 100", "run 5 ticks");
            assertEquals(edits, alex.received(Protocol.DRAWING_EDIT).size());
            client.run("as Alex /party permission Steve erase_drawings true", "run 5 ticks", "drag 193 60 193 100", "run 5 ticks");
            assertEquals(alexId, alex.received(Protocol.DRAWING_EDIT).get(edits).uuid());
            assertTrue(DrawingStore.get().inPlace(surface).stream().noneMatch(d -> alexId.equals(d.owner())));

            assertTrue(client.run("as Alex sends share 0 0 30 30", "run 3 ticks").contains("[Add to My Map]"));
            assertTrue(client.run("/compassminimap_waypoint drawings 0").contains("[chat] Added 1 drawings to your map"));
            assertTrue(client.run("/compassminimap_waypoint drawings 0").contains("[chat] Those drawings are no longer available"));
        }
    }

    /** Alex's change to one of Steve's waypoints, as the server relays it. */
    private static Wire.Writer ownWaypoint(UUID id, String name) {
        Wire.Writer message = new Wire.Writer(Protocol.WAYPOINT_PUT).uuid(RemoteGame.offlineId("Steve")).uuid(RemoteGame.offlineId("Alex"));
        new Protocol.WaypointData(id, name, 0, 64, 0, "minecraft:overworld", 0x5A8CF0, false, "").write(message);
        return message;
    }

    /** Hands a server message to Steve's game at once, on the game thread, as its connection does. */
    private static void fromServer(Wire.Writer message) {
        for (byte[] part : Chunks.split(message.toBytes())) {
            ClientPlayNetworking.receive(ModChannel.ID,
                    PayloadTypeRegistry.playS2C().encode(new ServerPlatformImpl.Payload(part), new FriendlyByteBuf()));
        }
    }
}
