/*
 * Runs a per-tick state machine, added only when the folder property is set, that waits for a
 * screen with no level, creates a normal world from the configured seed and fixes time and
 * weather. For each position it then teleports, waits for terrain, and screenshots the map once
 * per zoom before stopping the client. The static fields carry all progress between ticks: stage
 * picks the step, wait counts ticks inside a step, and shot walks the flat list of position and
 * zoom pairs. A timeout or any exception ends the run at stage 9, and the empty default branch
 * then leaves every later tick idle.
 */
package net.sollazo.compassminimap.client.dev;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.platform.Events;
import net.sollazo.compassminimap.client.screen.WorldMapScreen;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.WorldDataConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Development-only dump of the full-screen map: a world is generated from a given seed, and the
 * map is opened and screenshotted at a list of positions and zooms.
 *
 * <p>Activate with {@code -Dcompassminimap.mapDump=<folder>}, optionally with
 * {@code -Dcompassminimap.mapDump.positions=x,z;x,z;…} (default {@code 0,0}),
 * {@code -Dcompassminimap.mapDump.zooms=1,2,4} (default {@code 2}) and
 * {@code -Dcompassminimap.mapDump.seed=<seed>} (default {@code 1}).
 */
@Environment(EnvType.CLIENT)
public final class MapDump {

    private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");

    private static final String PROPERTY = "compassminimap.mapDump";

    /**
     * After a teleport the map opens only once this many ticks have passed, about eight seconds at
     * the usual 20 ticks per second.
     */
    private static final int LOAD_TICKS = 160;
    private static final int DRAW_TICKS = 50;
    /**
     * Counted from registration, title screen included. The first zoom at a position costs at
     * least LOAD_TICKS + DRAW_TICKS = 210 ticks and each further zoom 51, so long position or zoom
     * lists can reach this limit.
     */
    private static final int TIMEOUT_TICKS = 12000;

    private static Path folder;
    private static String[] positions;
    private static float[] zooms;
    private static long seed;
    private static int stage;
    private static int wait;
    /**
     * Index into every position and zoom pair, position-major: with zooms 1,2,4, shot 4 is
     * position 1 (4 / 3) at zoom 2 (4 % 3 = 1).
     */
    private static int shot;
    private static int totalTicks;

    private MapDump() {
    }

    public static void register() {
        String folder = System.getProperty(PROPERTY);
        if (folder == null || folder.isBlank()) {
            return;
        }
        MapDump.folder = Path.of(folder).toAbsolutePath();
        // Coordinates stay text and are trimmed and pasted into the tp command, so they are never
        // parsed as numbers.
        positions = System.getProperty(PROPERTY + ".positions", "0,0").split(";");
        String[] zoomText = System.getProperty(PROPERTY + ".zooms", "2").split(",");
        zooms = new float[zoomText.length];
        for (int i = 0; i < zooms.length; i++) {
            // A malformed zoom throws here, before the tick handler is added, so the dump never
            // starts.
            zooms[i] = Float.parseFloat(zoomText[i].trim());
        }
        seed = Long.parseLong(System.getProperty(PROPERTY + ".seed", "1"));
        Events.TICK.add(MapDump::tick);
    }

    private static void tick(Minecraft mc) {
        // The stage < 9 test keeps the timeout from calling stop again once the run has ended.
        if (++totalTicks > TIMEOUT_TICKS && stage < 9) {
            LOGGER.error("Map dump timed out in stage {}", stage);
            stage = 9;
            mc.stop();
            return;
        }
        try {
            step(mc);
        } catch (Exception exception) {
            LOGGER.error("Map dump failed", exception);
            stage = 9;
            mc.stop();
        }
    }

    private static void step(Minecraft mc) throws IOException {
        // Taken from shot before the switch, so stage 3 names its file by the position just drawn,
        // even though shot is incremented afterwards.
        int position = shot / zooms.length;
        switch (stage) {
            case 0 -> {
                // Wait for the title screen, then generate the seeded world.
                if (mc.screen == null || mc.getOverlay() != null || mc.level != null) {
                    return;
                }
                stage = 1;
                // The millisecond timestamp gives each run a world name of its own.
                String name = "map-dump-" + System.currentTimeMillis();
                LevelSettings settings = new LevelSettings(name, GameType.CREATIVE, false,
                        Difficulty.PEACEFUL, true, Compat.gameRules(), WorldDataConfiguration.DEFAULT);
                Compat.createWorld(mc, name, settings, new WorldOptions(seed, false, false),
                        registries -> registries.preset(WorldPresets.NORMAL).createWorldDimensions());
            }
            case 1 -> {
                // Once the player is in the world, pin time and weather.
                if (mc.player == null || mc.level == null || ++wait < 40) {
                    return;
                }
                mc.player.connection.sendCommand("time set noon");
                mc.player.connection.sendCommand("gamerule doDaylightCycle false");
                mc.player.connection.sendCommand("gamerule doWeatherCycle false");
                mc.player.connection.sendCommand("weather clear");
                stage = 2;
                wait = 0;
            }
            case 2 -> {
                // wait is 0 only on the first tick at a position, so the teleport is sent once and
                // the rest of the ticks just count.
                if (wait == 0) {
                    // New position: teleport there, then wait LOAD_TICKS before opening the map.
                    String[] xz = positions[position].split(",");
                    mc.player.connection.sendCommand("gamemode spectator");
                    mc.player.connection.sendCommand(String.format(Locale.ROOT,
                            "tp @s %s 150 %s", xz[0].trim(), xz[1].trim()));
                }
                if (++wait < LOAD_TICKS) {
                    return;
                }
                mc.setScreen(WorldMapScreen.openForDump(zooms[shot % zooms.length]));
                stage = 3;
                wait = 0;
            }
            case 3 -> {
                if (++wait < DRAW_TICKS) {
                    return;
                }
                Files.createDirectories(folder);
                Compat.saveScreenshot(folder.resolve(String.format(Locale.ROOT,
                        "map-%d-zoom%s.png", position, zooms[shot % zooms.length])));
                mc.setScreen(null);
                shot++;
                wait = 0;
                // Every pair has been shot, for example 3 positions × 2 zooms = 6.
                if (shot >= positions.length * zooms.length) {
                    LOGGER.info("Map dump written to {}", folder);
                    stage = 9;
                    mc.stop();
                } else {
                    // A new position needs a new teleport; another zoom at the same one does not.
                    stage = shot % zooms.length == 0 ? 2 : 4;
                }
            }
            case 4 -> {
                // Next zoom at the same position: reopen the map without teleporting.
                mc.setScreen(WorldMapScreen.openForDump(zooms[shot % zooms.length]));
                stage = 3;
                wait = 0;
            }
            default -> {
            }
        }
    }
}
