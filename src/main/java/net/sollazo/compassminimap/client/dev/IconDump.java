package net.sollazo.compassminimap.client.dev;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.client.compat.CompatGl;
import net.sollazo.compassminimap.client.compat.CompatGui;
import net.sollazo.compassminimap.client.hud.entity.EntityIconAtlas;
import net.sollazo.compassminimap.client.hud.entity.EntityIcons;
import net.sollazo.compassminimap.client.platform.Events;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1267;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1934;
import net.minecraft.class_1940;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3730;
import net.minecraft.class_4587;
import net.minecraft.class_5285;
import net.minecraft.class_5317;
import net.minecraft.class_7712;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Development-only dump of the entity icon atlas: every registered entity type is rendered into
 * the atlas and the resulting icons are written as PNG files, together with a screenshot of
 * the HUD. Activate with {@code -Dcompassminimap.iconDump=<folder>}.
 *
 * <p>For the HUD screenshot, a set of common creatures is summoned around the player and the
 * time of day is pinned to noon.
 */
@Environment(EnvType.CLIENT)
public final class IconDump {

    private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");

    private static final String PROPERTY = "compassminimap.iconDump";

    private static final int SETTLE_TICKS = 60;
    /**
     * Upper bound on all ticks since registration, including the title-screen wait. A dump still
     * unfinished after this many ticks stops the client.
     */
    private static final int TIMEOUT_TICKS = 3600;

    private static final String[] SUMMONED = {
            "horse", "chicken", "salmon", "magma_cube", "cow", "pig", "sheep", "zombie",
            "creeper", "wolf", "llama", "cod"};

    private static Path folder;
    private static int stage;
    private static int wait;
    private static int totalTicks;

    private IconDump() {
    }

    public static void register() {
        String folder = System.getProperty(PROPERTY);
        if (folder == null || folder.isBlank()) {
            return;
        }
        IconDump.folder = Path.of(folder).toAbsolutePath();
        Events.TICK.add(IconDump::tick);
    }

    private static void tick(class_310 mc) {
        // Only stages below 3 can time out. Stage 3 is the finished state, which the empty default
        // branch handles.
        if (++totalTicks > TIMEOUT_TICKS && stage < 3) {
            LOGGER.error("Icon dump timed out in stage {}", stage);
            stage = 3;
            mc.method_1592();
            return;
        }
        try {
            step(mc);
        } catch (Exception exception) {
            LOGGER.error("Icon dump failed", exception);
            mc.method_1592();
        }
    }

    private static void step(class_310 mc) throws IOException {
        switch (stage) {
            case 0 -> {
                // Proceeds only once field_1755 is set, method_18506() returns null and no
                // field_1687 is loaded. Until then, every tick returns here.
                if (mc.field_1755 == null || mc.method_18506() != null || mc.field_1687 != null) {
                    return;
                }
                // Advanced before createWorld so the world is requested only once, even though
                // this condition may still hold on the following ticks.
                stage = 1;
                // The timestamp gives each run a new world name.
                String name = "icon-dump-" + System.currentTimeMillis();
                class_1940 settings = new class_1940(name, class_1934.field_9220, false,
                        class_1267.field_5801, true, Compat.gameRules(), class_7712.field_40260);
                Compat.createWorld(mc, name, settings, new class_5285(0L, false, false),
                        registries -> registries.preset(class_5317.field_25054).method_45546());
            }
            case 1 -> {
                // wait only counts ticks in which both field_1724 and field_1687 exist, so the
                // settle period starts once they are present.
                if (mc.field_1724 == null || mc.field_1687 == null || ++wait < SETTLE_TICKS) {
                    return;
                }
                dumpIcons(mc);
                mc.field_1724.field_3944.method_45730("time set noon");
                mc.field_1724.field_3944.method_45730("gamerule doDaylightCycle false");
                for (int i = 0; i < SUMMONED.length; i++) {
                    // Spreads the creatures evenly on a circle of radius 10 around the player.
                    // With 12 names they are 30 degrees apart, and i = 3 gives offsets ~10.0 and
                    // ~0.0. Locale.ROOT keeps the decimal point a dot inside the command.
                    double angle = Math.PI * 2 * i / SUMMONED.length;
                    mc.field_1724.field_3944.method_45730(String.format(Locale.ROOT,
                            "summon %s ~%.1f ~ ~%.1f {NoAI:1b}", SUMMONED[i], Math.sin(angle) * 10, Math.cos(angle) * 10));
                }
                // wait is reset so stage 2 gives the summons another SETTLE_TICKS before the
                // screenshot.
                stage = 2;
                wait = 0;
            }
            case 2 -> {
                if (++wait < SETTLE_TICKS) {
                    return;
                }
                Compat.saveScreenshot(folder.resolve("hud.png"));
                LOGGER.info("Icon dump written to {}", folder);
                stage = 3;
                mc.method_1592();
            }
            default -> {
            }
        }
    }

    /**
     * Renders every registered entity type into a fresh atlas and saves each icon. A type that
     * cannot be created is skipped; every other type gets a warm-up render before its icon is
     * drawn.
     */
    private static void dumpIcons(class_310 mc) throws IOException {
        Path icons = folder.resolve("icons");
        Files.createDirectories(icons);
        EntityIconAtlas atlas = new EntityIconAtlas();
        class_332 graphics = CompatGui.detached(mc);
        // Atlas cell → entity type name, for the file names.
        Map<Integer, class_2960> names = new LinkedHashMap<>();
        for (class_1299<?> type : class_7923.field_41177) {
            class_1297 entity;
            // For field_6097 the existing field_1724 is used instead of a new instance. It is also
            // the one entity that is not moved below.
            if (type == class_1299.field_6097) {
                entity = mc.field_1724;
            } else {
                try {
                    // Creation can throw or return null; either way the type gets no icon.
                    entity = type.method_5883(mc.field_1687, class_3730.field_52444);
                } catch (RuntimeException exception) {
                    LOGGER.warn("Icon dump: cannot create {}", type, exception);
                    continue;
                }
            }
            if (entity == null) {
                continue;
            }
            if (entity instanceof class_1542 item) {
                item.method_6979(new class_1799(class_1802.field_8477));
            }
            if (entity != mc.field_1724) {
                Compat.placeEntity(entity, mc.field_1724.method_23317(), mc.field_1724.method_23318(),
                        mc.field_1724.method_23321(), 0, 0);
            }
            try {
                // Errors in the warm-up are only logged, and the icon is still attempted. The
                // buffer is flushed straight away so the warm-up output does not stay pending.
                mc.method_1561().method_62424(entity, 0, 0, 0, 1, new class_4587(),
                        mc.method_22940().method_23000(), 0xF000F0);
                mc.method_22940().method_23000().method_22993();
            } catch (RuntimeException exception) {
                LOGGER.warn("Icon dump: warm-up render of {} failed", type, exception);
            }
            Object key = EntityIcons.keyOf(entity);
            if (key == null) {
                continue;
            }
            atlas.beginRequest();
            int cell = atlas.cellFor(graphics, key, (canvas, centre, iconSize) ->
                    EntityIcons.drawUncached(canvas, entity, centre, centre, iconSize));
            // A negative cell means no icon was placed. A repeated cell overwrites the earlier
            // name, so only the last type is saved for it.
            if (cell >= 0) {
                names.put(cell, class_7923.field_41177.method_10221(type));
            }
        }
        // Save each icon separately, cropped out of the atlas, plus the whole sheet.
        int size = 1024;
        // Assumes a 1024-pixel square atlas of 64-pixel cells, 16 per row. For example, cell 35
        // lies at x = 3 * 64 = 192, y = 2 * 64 = 128.
        try (class_1011 atlasImage = new class_1011(size, size, false)) {
            CompatGl.bindTexture(atlas.textureId());
            Compat.downloadBound(atlasImage);
            CompatGl.bindTexture(0);
            for (var entry : names.entrySet()) {
                int cell = entry.getKey();
                int x = cell % (size / 64) * 64;
                int y = cell / (size / 64) * 64;
                try (class_1011 icon = new class_1011(64, 64, false)) {
                    // Icons are cropped before the flip below, so cell positions refer to the
                    // sheet as downloaded.
                    atlasImage.method_47594(icon, x, y, 0, 0, 64, 64, false, true);
                    icon.method_4314(icons.resolve(entry.getValue().method_12832() + ".png"));
                }
            }
            // The GPU download is bottom-up; flip the whole sheet into screen orientation.
            for (int y = 0; y < size / 2; y++) {
                for (int x = 0; x < size; x++) {
                    // Swaps row y with row size - 1 - y, e.g. 0 with 1023. Looping y only up to
                    // size / 2 swaps each pair exactly once.
                    int top = Compat.pixelABGR(atlasImage, x, y);
                    Compat.setPixelABGR(atlasImage, x, y, Compat.pixelABGR(atlasImage, x, size - 1 - y));
                    Compat.setPixelABGR(atlasImage, x, size - 1 - y, top);
                }
            }
            atlasImage.method_4314(folder.resolve("atlas.png"));
        }
        atlas.close();
    }
}
