/*
 * Runs RequestRules.check against each wall limit and against the per-player cooldown and rate,
 * using a real player from a test server so distances start at an actual position. config() fixes
 * every WallConfig field except cooldown and the five limits under test, where -1 stands for no
 * limit. wall() builds a fully filled cols x rows layout offset dx blocks along x. Each refusal is
 * compared as a whole Verdict: reason plus two numbers.
 */
package net.sollazo.compassminimap.mapwall.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import net.sollazo.compassminimap.mapwall.config.WallConfig;
import net.sollazo.compassminimap.net.WallProtocol;
import standin.TestServer;

class RequestRulesTest {
    @TempDir
    Path dir;

    /**
     * The fixed positional values are shared by every case; a change to WallConfig's constructor
     * order has to be mirrored here.
     */
    private static WallConfig config(int cooldown, int maxFrames, int maxSide, int maxScale, int maxRegion, int maxDistance) {
        return new WallConfig(true, 256, Map.of(), -1, cooldown, maxFrames, maxSide, maxScale, maxRegion, maxDistance,
                64, 16, true, true, 2.0D, true, 2);
    }

    private static WallProtocol.Request wall(ServerPlayer player, int dx, int cols, int rows, int scale) {
        WallProtocol.Layout layout = WallProtocol.Layout.empty(cols, rows);
        for (int c = 0; c < cols; c++) for (int r = 0; r < rows; r++) layout = layout.with(c, r, true);
        // The origin is dx blocks along x from the player at the same z, so dx 1000 puts the wall
        // 1000 blocks off, past a limit of 100.
        return new WallProtocol.Request(1, "minecraft:overworld", player.getBlockX() + dx, player.getBlockZ(), scale, layout);
    }

    @Test
    void eachLimitRefusesWithItsReasonUnlessBypassed() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            ServerPlayer player = server.host.game("Alex").player();
            RequestRules rules = new RequestRules();
            // The plain context sets every flag false, -1 in both limit slots, and 100 last; the
            // contexts below each change one part of it.
            RequestRules.Context plain = new RequestRules.Context(player, player.serverLevel(), false, false, false, -1, -1, 100);
            WallConfig open = config(0, -1, -1, -1, -1, -1);
            assertTrue(rules.check(open, wall(player, 0, 1, 1, 0), plain).ok());

            // The verdict carries the configured limit: 2 x 2 = 4 frames against 3 gives
            // (TOO_MANY_FRAMES, 3, 0), 3 columns against a side of 2 gives (LAYOUT_TOO_BIG, 2, 0),
            // and scale 2 against 1 gives (SCALE, 1, 0).
            assertEquals(new RequestRules.Verdict(WallProtocol.REFUSED_TOO_MANY_FRAMES, 3, 0),
                    rules.check(config(0, 3, -1, -1, -1, -1), wall(player, 0, 2, 2, 0), plain));
            assertEquals(new RequestRules.Verdict(WallProtocol.REFUSED_LAYOUT_TOO_BIG, 2, 0),
                    rules.check(config(0, -1, 2, -1, -1, -1), wall(player, 0, 3, 1, 0), plain));
            assertEquals(new RequestRules.Verdict(WallProtocol.REFUSED_SCALE, 1, 0),
                    rules.check(config(0, -1, -1, 1, -1, -1), wall(player, 0, 1, 1, 2), plain));
            assertEquals(new RequestRules.Verdict(WallProtocol.REFUSED_REGION_TOO_BIG, 200, 0),
                    rules.check(config(0, -1, -1, -1, 200, -1), wall(player, 0, 2, 1, 0), plain));
            assertEquals(new RequestRules.Verdict(WallProtocol.REFUSED_TOO_FAR, 100, 0),
                    rules.check(config(0, -1, -1, -1, -1, 100), wall(player, 1000, 1, 1, 0), plain));
            // With 1 in the first limit slot, the two-frame wall is refused as QUOTA, carrying the
            // 1 and the 2 frames it asks for.
            assertEquals(new RequestRules.Verdict(WallProtocol.REFUSED_QUOTA, 1, 2), rules.check(open, wall(player, 0, 2, 1, 0),
                    new RequestRules.Context(player, player.serverLevel(), false, false, false, 1, -1, 100)));
            // With the first flag true and 0 as the last value, a one-frame wall is refused with 0
            // against 1, so that value reads as the blank maps on hand.
            RequestRules.Context noMaps = new RequestRules.Context(player, player.serverLevel(), true, false, false, -1, -1, 0);
            assertEquals(new RequestRules.Verdict(WallProtocol.REFUSED_NO_EMPTY_MAPS, 0, 1), rules.check(open, wall(player, 0, 1, 1, 0), noMaps));

            RequestRules.Context bypass = new RequestRules.Context(player, player.serverLevel(), true, false, true, 0, 0, 0);
            // With the third flag true every limit passes, even zero quotas, scale 4 over 0, a 2 x
            // 2 layout over a side of 1, and 1000 blocks over 1.
            assertTrue(rules.check(config(0, 1, 1, 0, 1, 1), wall(player, 1000, 2, 2, 4), bypass).ok());
        }
    }

    @Test
    void aChargedWallStartsTheCooldownAndSpendsTokens() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            ServerPlayer player = server.host.game("Alex").player();
            RequestRules rules = new RequestRules();
            RequestRules.Context plain = new RequestRules.Context(player, player.serverLevel(), false, false, false, -1, -1, 100);
            WallConfig cooling = config(60, -1, -1, -1, -1, -1);
            // After charge, the next check is refused for cooldown with 60 as its value. With no
            // cooldown, a five-frame wall then hits RATE with 4 and 5, so the charge also spent
            // from the player's tokens.
            rules.charge(player.getUUID(), cooling, 60, false);
            assertEquals(new RequestRules.Verdict(WallProtocol.REFUSED_COOLDOWN, 60, 0), rules.check(cooling, wall(player, 0, 1, 1, 0), plain));
            assertEquals(new RequestRules.Verdict(WallProtocol.REFUSED_RATE, 4, 5),
                    rules.check(config(0, -1, -1, -1, -1, -1), wall(player, 0, 5, 1, 0), plain));
        }
    }
}
