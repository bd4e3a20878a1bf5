/*
 * Measures frame times while the player flies over generated terrain, then writes a text report
 * and a HUD screenshot and stops the client. A tick handler steps through stages: 0 sets video
 * options and creates a world from a fixed seed, 1 waits for it to settle and clears the counters,
 * and 2 holds the movement keys for a fixed number of ticks before writing the output. A HUD
 * callback registered alongside it reads the shared stage field and records the time between HUD
 * renders into FRAMES only during stage 2. A timeout or any exception also moves to stage 3, where
 * later ticks do nothing.
 */
package net.sollazo.compassminimap.client.dev;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.helpers.Perf;
import net.sollazo.compassminimap.client.platform.Events;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.Difficulty;
import net.minecraft.Util;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.WorldDataConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Development-only measurement run: generates a world, flies along a fixed heading for a fixed
 * number of ticks while recording frame times, then writes a frame-time summary and a
 * {@link Perf} report next to a HUD screenshot and quits.
 *
 * <p>Reports and screenshots are labelled by whether {@link Perf#MAP_OFF} is set. Activate with
 * {@code -Dcompassminimap.perf=<folder>}.
 */
@Environment(EnvType.CLIENT)
public final class PerfRun {

    private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");

    /** Fixed, so runs compare the same terrain. */
    private static final long SEED = 20261007L;

    /**
     * Both tick counts apply only while the player and level exist: 100 to settle, then 900 of
     * flight.
     */
    private static final int SETTLE_TICKS = 100;
    private static final int FLIGHT_TICKS = 900;
    /**
     * Counted from registration, so title-screen waiting and world creation count toward this
     * limit as well as the 1000 ticks of settling and flight.
     */
    private static final int TIMEOUT_TICKS = 4800;

    private static Path folder;
    private static int stage;
    private static int wait;
    private static int totalTicks;
    /**
     * Nanosecond time of the previous HUD callback. Zero means none yet, so the very first
     * callback records no interval.
     */
    private static long lastFrame;
    /**
     * Intervals in nanoseconds between consecutive HUD callbacks, gathered only in stage 2 and
     * cleared on entering it.
     */
    private static final LongArrayList FRAMES = new LongArrayList();

    private PerfRun() {
    }

    public static void register() {
        String folder = System.getProperty("compassminimap.perf");
        if (folder == null || folder.isBlank()) {
            return;
        }
        PerfRun.folder = Path.of(folder).toAbsolutePath();
        Events.TICK.add(PerfRun::tick);
        // lastFrame is updated in every stage, so the first interval recorded in stage 2 spans
        // from the last frame rendered before it.
        Events.HUD.add((graphics, partialTick) -> {
            long now = Util.getNanos();
            if (stage == 2 && lastFrame != 0) {
                FRAMES.add(now - lastFrame);
            }
            lastFrame = now;
        });
    }

    private static void tick(Minecraft mc) {
        if (++totalTicks > TIMEOUT_TICKS && stage < 3) {
            LOGGER.error("Perf run timed out in stage {}", stage);
            stage = 3;
            mc.stop();
            return;
        }
        try {
            step(mc);
        } catch (Exception exception) {
            LOGGER.error("Perf run failed", exception);
            stage = 3;
            mc.stop();
        }
    }

    private static void step(Minecraft mc) throws IOException {
        switch (stage) {
            case 0 -> {
                if (mc.screen == null || mc.getOverlay() != null || mc.level != null) {
                    return;
                }
                stage = 1;
                // With vsync off, frame times are not tied to the display refresh. Only the 260
                // fps cap limits them.
                mc.options.enableVsync().set(false);
                mc.options.framerateLimit().set(260);
                mc.options.renderDistance().set(12);
                String name = "perf-" + System.currentTimeMillis();
                LevelSettings settings = new LevelSettings(name, GameType.CREATIVE, false,
                        Difficulty.PEACEFUL, true, Compat.gameRules(), WorldDataConfiguration.DEFAULT);
                Compat.createWorld(mc, name, settings, new WorldOptions(SEED, true, false),
                        registries -> registries.preset(WorldPresets.NORMAL).createWorldDimensions());
            }
            case 1 -> {
                // Let the world settle before measuring.
                if (mc.player == null || mc.level == null || ++wait < SETTLE_TICKS) {
                    return;
                }
                // Perf and FRAMES are cleared together, so both reports cover the same flight.
                Perf.reset();
                FRAMES.clear();
                stage = 2;
                wait = 0;
            }
            case 2 -> {
                // Keep flying along a fixed heading with the movement keys held down.
                mc.player.getAbilities().flying = true;
                mc.player.setYRot(-90);
                mc.player.setXRot(10);
                mc.options.keyUp.setDown(true);
                mc.options.keySprint.setDown(true);
                // The keys are released before the output is written and the client stops.
                if (++wait >= FLIGHT_TICKS) {
                    mc.options.keyUp.setDown(false);
                    mc.options.keySprint.setDown(false);
                    Files.createDirectories(folder);
                    String report = (Perf.MAP_OFF ? "baseline (minimap and map cache off)" : "minimap on") + "\n"
                            + frameReport() + "\n" + Perf.report();
                    // The timestamp keeps earlier reports, but the screenshot name has no
                    // timestamp, so each mode keeps only its latest screenshot.
                    Path file = folder.resolve("report-" + (Perf.MAP_OFF ? "off" : "on")
                            + "-" + System.currentTimeMillis() + ".txt");
                    Files.writeString(file, report, StandardCharsets.UTF_8);
                    Compat.saveScreenshot(folder.resolve("hud-" + (Perf.MAP_OFF ? "off" : "on") + ".png"));
                    LOGGER.info("Perf report written to {}:\n{}", file, report);
                    stage = 3;
                    mc.stop();
                }
            }
            default -> {
            }
        }
    }

    /** Summarises the recorded frame times: mean, 1% and 0.1% lows and the worst frame. */
    private static String frameReport() {
        long[] frames = FRAMES.toLongArray();
        if (frames.length == 0) {
            return "no frames";
        }
        // Ascending order puts the worst frame last and the slowest frames in the tail that
        // averageOfSlowest reads.
        Arrays.sort(frames);
        double sum = 0;
        for (long frame : frames) {
            sum += frame;
        }
        // Frame rates are 1e9 divided by an average in nanoseconds. A mean of 5,000,000 ns prints
        // as 5.00 ms and 200 fps.
        return String.format(Locale.ROOT,
                "frames %d, mean %.2f ms (%.0f fps), 1%% low %.0f fps, 0.1%% low %.0f fps, worst %.1f ms",
                frames.length,
                sum / frames.length / 1e6,
                1e9 / (sum / frames.length),
                1e9 / averageOfSlowest(frames, 0.01),
                1e9 / averageOfSlowest(frames, 0.001),
                frames[frames.length - 1] / 1e6);
    }

    private static double averageOfSlowest(long[] sorted, double share) {
        // At least one frame is averaged, which also keeps the division by count away from zero.
        // With 1,500 frames the 1% low uses the 15 slowest and the 0.1% low uses 1. With 500
        // frames, 0.5 truncates to 0 and is raised to 1, so the 0.1% low equals the worst frame.
        int count = Math.max(1, (int) (sorted.length * share));
        double sum = 0;
        for (int i = sorted.length - count; i < sorted.length; i++) {
            sum += sorted[i];
        }
        return sum / count;
    }
}
