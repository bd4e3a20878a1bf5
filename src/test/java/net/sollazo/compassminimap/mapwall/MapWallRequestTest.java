/*
 * Sends map-wall requests over the mod's wire protocol from a remote game named Alex and checks
 * the resulting map items and their colors. It then covers reuse of an earlier map, waiting and
 * claiming when the inventory is full, cancellation, refusal over ungenerated land, deletion, and
 * the gallery across a restart. request() builds WALL_REQUEST bytes with a fresh id, and
 * awaitState() ticks the server until the latest status for that id reaches a state. World reads
 * and edits go through on(), which runs them on the server thread and waits for the result.
 */
package net.sollazo.compassminimap.mapwall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.sollazo.compassminimap.net.Protocol;
import net.sollazo.compassminimap.net.WallProtocol;
import net.sollazo.compassminimap.net.Wire;
import standin.RemoteGame;
import standin.TestServer;

/** Job 18: wall requests from the dedicated-server start, rendered from the stand-in world into map items. */
class MapWallRequestTest {
    @TempDir
    Path dir;

    /**
     * Request id counter: request() pre-increments it, so the first id is 1, and awaitState() only
     * accepts statuses whose id equals its current value.
     */
    private int requests;

    /** A request for a wall of cols x rows frames; it waits out the server's 250 ms between two requests first. */
    private byte[] request(int x, int z, int cols, int rows) throws InterruptedException {
        Thread.sleep(250);
        WallProtocol.Layout layout = WallProtocol.Layout.empty(cols, rows);
        // Every cell is set, so a cols x rows request asks for cols*rows frames; 4 x 4 gives the
        // 16 the cancelled status reports below.
        for (int c = 0; c < cols; c++) for (int r = 0; r < rows; r++) layout = layout.with(c, r, true);
        Wire.Writer out = new Wire.Writer(Protocol.WALL_REQUEST);
        // Scale 0 in the overworld, with x and z as the wall's origin in block coordinates.
        new WallProtocol.Request(++requests, "minecraft:overworld", x, z, 0, layout).write(out);
        return out.toBytes();
    }

    private static <T> T on(TestServer server, Supplier<T> task) {
        // Submits the task to the server's executor and blocks on join, so block edits and
        // inventory reads never run alongside a tick; an exception in the task comes back through
        // join.
        return server.host.server().submit(task).join();
    }

    /** The last status of the last request, once it is in the given state. */
    private WallProtocol.Status awaitState(TestServer server, RemoteGame game, int state) throws InterruptedException {
        // At most 400 attempts, one tick each; a status for an older id or another state keeps it
        // looping, and running out fails with every decoded status plus the server's output.
        for (int i = 0; i < 400; i++) {
            List<Wire.Reader> statuses = game.received(Protocol.WALL_STATUS);
            if (!statuses.isEmpty()) {
                // Only the newest status counts, so an earlier message that happened to be in the
                // wanted state does not end the wait.
                WallProtocol.Status last = WallProtocol.Status.read(statuses.get(statuses.size() - 1));
                if (last.requestId() == requests && last.state() == state) return last;
            }
            server.run("run 1 ticks");
        }
        throw new AssertionError("no status in state " + state + " after " + game.received(Protocol.WALL_STATUS).stream()
                .map(WallProtocol.Status::read).toList() + "\n" + server.printed());
    }

    private static int count(Inventory inventory, net.minecraft.world.item.Item item) {
        int n = 0;
        // Sums stack sizes over every slot, so two stacks of 64 maps count as 128.
        for (int i = 0; i < inventory.getContainerSize(); i++) if (inventory.getItem(i).is(item)) n += inventory.getItem(i).getCount();
        return n;
    }

    @Test
    void wallsAreRenderedIntoLockedMapsGivenToThePlayer() throws Exception {
        Files.createDirectories(dir.resolve("config/compass-styled-minimap"));
        // A cooldown of 0 lets the back-to-back requests below through.
        Files.writeString(dir.resolve("config/compass-styled-minimap/server.json"), "{\"requests\": {\"cooldownSeconds\": 0}}");
        int ox, oz, wallId;
        try (TestServer server = new TestServer(dir)) {
            RemoteGame alex = server.host.game("Alex");
            server.run("give Alex minecraft:map 4");
            ServerPlayer player = alex.player();
            ServerLevel level = player.serverLevel();
            // The origin is 64 blocks west and north of the player, so map pixel (20, 30) is block
            // (ox + 20, oz + 30).
            ox = player.getBlockX() - 64;
            oz = player.getBlockZ() - 64;
            // A stone platform at y 150 with pixel (20, 30) as its north-west corner, water on its east column,
            // and a lower stone block south of it.
            on(server, () -> {
                for (int dx = 0; dx < 4; dx++) for (int dz = 0; dz < 4; dz++)
                    level.setBlockState(new BlockPos(ox + 20 + dx, 150, oz + 30 + dz), Blocks.STONE.defaultBlockState(), 3);
                for (int dz = 0; dz < 4; dz++)
                    level.setBlockState(new BlockPos(ox + 23, 151, oz + 30 + dz), Blocks.WATER.defaultBlockState(), 3);
                // The lone block is one row south of the platform's last row (oz + 33), and ten
                // blocks lower.
                level.setBlockState(new BlockPos(ox + 21, 140, oz + 34), Blocks.STONE.defaultBlockState(), 3);
                return null;
            });

            alex.send(request(ox, oz, 1, 1));
            awaitState(server, alex, WallProtocol.STATE_DONE);
            ItemStack map = on(server, () -> player.getInventory().getItem(1));
            assertEquals("Map 1,1", map.get(DataComponents.CUSTOM_NAME).getString());
            MapItemSavedData data = on(server, () -> level.getMapData(map.get(DataComponents.MAP_ID)));
            assertTrue(data.locked);
            // Colors are indexed x + z * 128. The stone pixels are expected bright where the
            // surface rises from the pixel to the north (row 30), normal where it is level (row
            // 31), and dark where it drops (row 34 at 140 under row 33 at 150).
            assertEquals(MapColor.STONE.getPackedId(MapColor.Brightness.HIGH), data.colors[20 + 30 * 128]);
            assertEquals(MapColor.STONE.getPackedId(MapColor.Brightness.NORMAL), data.colors[21 + 31 * 128]);
            assertEquals(MapColor.WATER.getPackedId(MapColor.Brightness.HIGH), data.colors[23 + 31 * 128]);
            assertEquals(MapColor.STONE.getPackedId(MapColor.Brightness.LOW), data.colors[21 + 34 * 128]);
            // Four blank maps were given and one was used for the wall, leaving 3.
            assertEquals(3, on(server, () -> count(player.getInventory(), Items.MAP)));

            // The same wall again reuses its map; the next one waits while the inventory is full, then is claimed.
            alex.send(request(ox, oz, 1, 1));
            awaitState(server, alex, WallProtocol.STATE_DONE);
            // The repeat lands in the same slot with the same map id and a count of 2, so no new
            // map id was created.
            assertEquals(map.get(DataComponents.MAP_ID), on(server, () -> player.getInventory().getItem(1).get(DataComponents.MAP_ID)));
            assertEquals(2, on(server, () -> player.getInventory().getItem(1).getCount()));
            on(server, () -> {
                // Fills every empty slot of the first 36 with diamonds, so no slot is free for the
                // next map.
                for (int i = 0; i < 36; i++) if (player.getInventory().getItem(i).isEmpty())
                    player.getInventory().setItem(i, new ItemStack(Items.DIAMOND, 64));
                return null;
            });
            alex.send(request(ox + 128, oz, 1, 1));
            WallProtocol.Status waiting = awaitState(server, alex, WallProtocol.STATE_DONE);
            // The request reaches DONE with one map waiting, and the blank maps drop from 3 to 2,
            // so a map was used but not handed out.
            assertEquals(1, waiting.waiting());
            assertEquals(2, on(server, () -> count(player.getInventory(), Items.MAP)));
            alex.send(new Wire.Writer(Protocol.WALL_GALLERY).varInt(0).toBytes());
            server.run("run 2 ticks");
            WallProtocol.GalleryPage page = WallProtocol.GalleryPage.read(last(alex.received(Protocol.WALL_GALLERY_PAGE)));
            // Three walls are listed after three requests, the repeat included; the first entry's
            // id is used for both the claim and the later delete.
            assertEquals(3, page.total());
            wallId = page.walls().get(0).id();
            // Emptying slot 35 gives the claim a place, and the claimed map is expected there.
            on(server, () -> { player.getInventory().setItem(35, ItemStack.EMPTY); return null; });
            alex.send(new Wire.Writer(Protocol.WALL_CLAIM).varInt(wallId).toBytes());
            server.run("run 2 ticks");
            assertEquals("Map 1,1", on(server, () -> player.getInventory().getItem(35)).get(DataComponents.CUSTOM_NAME).getString());

            // A wall cancelled while it renders.
            server.run("give Alex minecraft:map 16");
            // Sixteen maps are given first because a 4 x 4 wall needs 16; the cancel is sent right
            // after the request, before any tick runs.
            alex.send(request(ox - 256, oz - 256, 4, 4));
            alex.send(new Wire.Writer(Protocol.WALL_CANCEL).toBytes());
            assertEquals(16, awaitState(server, alex, WallProtocol.STATE_CANCELLED).total());

            // A wall over land that no one has come near: no chunks are generated for it, so nothing is mapped.
            alex.send(request(ox + 768, oz, 1, 1));
            assertEquals(WallProtocol.REFUSED_NOTHING_MAPPED, awaitState(server, alex, WallProtocol.STATE_REFUSED).reason());

            alex.send(new Wire.Writer(Protocol.WALL_DELETE).varInt(wallId).toBytes());
            server.run("run 2 ticks");
            // The total goes from 3 to 2, so deleting one wall removed one entry, and the
            // cancelled and refused requests added none.
            assertEquals(2, WallProtocol.GalleryPage.read(last(alex.received(Protocol.WALL_GALLERY_PAGE))).total());
        }
        // Once the first server is closed the walls file exists, and the second server reads the
        // gallery from it.
        assertTrue(Files.exists(dir.resolve("world/compassminimap/mapwalls.dat")));
        try (TestServer server = new TestServer(dir)) {
            RemoteGame alex = server.host.game("Alex");
            alex.send(new Wire.Writer(Protocol.WALL_GALLERY).varInt(0).toBytes());
            server.run("run 2 ticks");
            WallProtocol.GalleryPage page = WallProtocol.GalleryPage.read(last(alex.received(Protocol.WALL_GALLERY_PAGE)));
            assertEquals(2, page.total());
            // At least one surviving wall still has the first wall's origin after the reload; two
            // walls were requested there.
            assertNotNull(page.walls().stream().filter(w -> w.originX() == ox && w.originZ() == oz).findFirst().orElse(null));
        }
    }

    /**
     * The newest received message; it throws if none has arrived, because get(-1) on an empty list
     * is out of range.
     */
    private static Wire.Reader last(List<Wire.Reader> readers) {
        return readers.get(readers.size() - 1);
    }
}
