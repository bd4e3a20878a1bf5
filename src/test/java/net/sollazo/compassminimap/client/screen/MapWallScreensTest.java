package net.sollazo.compassminimap.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.sollazo.compassminimap.client.mapwall.MapWallClient;
import net.sollazo.compassminimap.net.WallProtocol;
import standin.RemoteGame;
import standin.TestClient;

/** Job 13: the wall builder, the area on the world map, the request and its status, cancel, the gallery. */
class MapWallScreensTest {
    @TempDir
    Path dir;

    /** The names of the filled maps in Steve's inventory, one per map. */
    private static List<String> maps(TestClient client) {
        Inventory inventory = client.game.minecraft().player.getInventory();
        List<String> names = new ArrayList<>();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            for (int i = 0; stack.is(Items.FILLED_MAP) && i < stack.getCount(); i++) names.add(stack.get(DataComponents.CUSTOM_NAME).getString());
        }
        return names;
    }

    private static String awaitDone(TestClient client) throws InterruptedException {
        for (int i = 0; i < 100 && MapWallClient.get().status().state() != WallProtocol.STATE_DONE; i++) client.run("run 10 ticks");
        return client.run("print");
    }

    @Test
    void buildRequestCancelClaimDeleteAndARefusal() throws Exception {
        try (TestClient client = new TestClient(dir)) {
            // The builder: one column and one row fewer leave two frames; then the area and Create.
            client.run("run 20 ticks", "key M", "click 279 16", "click 118 46", "click 228 46");
            assertTrue(client.run("print").contains("Frames: 2"));
            client.run("click 79 215", "click 109 192", "run 5 ticks");
            assertTrue(awaitDone(client).contains("Done: 2 maps, 0 blank"));
            assertEquals(List.of("Map 1,1", "Map 1,2"), maps(client));

            client.run("click 109 192", "click 109 192", "run 5 ticks");
            assertEquals(WallProtocol.STATE_CANCELLED, MapWallClient.get().status().state());

            // With a full inventory the next wall's maps wait in the gallery, to be claimed once there is room.
            client.run("/give Steve minecraft:diamond 6400", "drag 213 100 163 80", "click 109 192", "run 5 ticks");
            assertTrue(awaitDone(client).contains("2 waiting in the gallery"));
            int before = maps(client).size();
            client.run("click 174 192", "click 177 215", "run 5 ticks");
            client.game.server().submit(() -> {
                Inventory inventory = client.game.server().getPlayerList().getPlayer(RemoteGame.offlineId("Steve")).getInventory();
                for (int slot = 30; slot < 36; slot++) inventory.setItem(slot, ItemStack.EMPTY);
                return null;
            }).join();
            client.run("click 351 66", "run 5 ticks");
            assertEquals(before + 2, maps(client).size());
            assertFalse(client.run("print").contains("waiting"));

            int walls = MapWallClient.get().gallery().total();
            assertTrue(client.run("click 373 66", "run 2 ticks", "print").contains("Delete wall #"));
            client.run("click 169 130", "run 5 ticks");
            assertEquals(walls - 1, MapWallClient.get().gallery().total());

            // The Nether: the server refuses a wall under a ceiling, and the panel says why.
            client.run("key ESCAPE", "key ESCAPE", "click 16 16", "click 30 63", "click 279 16", "click 79 215", "click 109 192", "run 5 ticks");
            assertTrue(client.run("print").contains("Map walls do not work in a dimension with a ceiling"));
        }
    }
}
