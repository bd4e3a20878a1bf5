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
import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.EntitySpawnReason;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.core.registries.BuiltInRegistries;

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

    private static void tick(Minecraft mc) {
        // Only stages below 3 can time out. Stage 3 is the finished state, which the empty default
        // branch handles.
        if (++totalTicks > TIMEOUT_TICKS && stage < 3) {
            LOGGER.error("Icon dump timed out in stage {}", stage);
            stage = 3;
            mc.stop();
            return;
        }
        try {
            step(mc);
        } catch (Exception exception) {
            LOGGER.error("Icon dump failed", exception);
            stage = 3;
            mc.stop();
        }
    }

    private static void step(Minecraft mc) throws IOException {
        switch (stage) {
            case 0 -> {
                // Proceeds only once screen is set, getOverlay() returns null and no
                // level is loaded. Until then, every tick returns here.
                if (mc.screen == null || mc.getOverlay() != null || mc.level != null) {
                    return;
                }
                // Advanced before createWorld so the world is requested only once, even though
                // this condition may still hold on the following ticks.
                stage = 1;
                // The timestamp gives each run a new world name.
                String name = "icon-dump-" + System.currentTimeMillis();
                LevelSettings settings = new LevelSettings(name, GameType.CREATIVE, false,
                        Difficulty.PEACEFUL, true, Compat.gameRules(), WorldDataConfiguration.DEFAULT);
                Compat.createWorld(mc, name, settings, new WorldOptions(0L, false, false),
                        registries -> registries.preset(WorldPresets.FLAT).createWorldDimensions());
            }
            case 1 -> {
                // wait only counts ticks in which both player and level exist, so the
                // settle period starts once they are present.
                if (mc.player == null || mc.level == null || ++wait < SETTLE_TICKS) {
                    return;
                }
                dumpIcons(mc);
                mc.player.connection.sendCommand("time set noon");
                mc.player.connection.sendCommand("gamerule doDaylightCycle false");
                for (int i = 0; i < SUMMONED.length; i++) {
                    // Spreads the creatures evenly on a circle of radius 10 around the player.
                    // With 12 names they are 30 degrees apart, and i = 3 gives offsets ~10.0 and
                    // ~0.0. Locale.ROOT keeps the decimal point a dot inside the command.
                    double angle = Math.PI * 2 * i / SUMMONED.length;
                    mc.player.connection.sendCommand(String.format(Locale.ROOT,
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
                mc.stop();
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
    private static void dumpIcons(Minecraft mc) throws IOException {
        Path icons = folder.resolve("icons");
        Files.createDirectories(icons);
        EntityIconAtlas atlas = new EntityIconAtlas();
        GuiGraphics graphics = CompatGui.detached(mc);
        // Atlas cell → entity type name, for the file names.
        Map<Integer, ResourceLocation> names = new LinkedHashMap<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            Entity entity;
            // For PLAYER the existing player is used instead of a new instance. It is also
            // the one entity that is not moved below.
            if (type == EntityType.PLAYER) {
                entity = mc.player;
            } else {
                try {
                    // Creation can throw or return null; either way the type gets no icon.
                    entity = type.create(mc.level, EntitySpawnReason.LOAD);
                } catch (RuntimeException exception) {
                    LOGGER.warn("Icon dump: cannot create {}", type, exception);
                    continue;
                }
            }
            if (entity == null) {
                continue;
            }
            if (entity instanceof ItemEntity item) {
                item.setItem(new ItemStack(Items.DIAMOND));
            }
            if (entity != mc.player) {
                Compat.placeEntity(entity, mc.player.getX(), mc.player.getY(),
                        mc.player.getZ(), 0, 0);
            }
            try {
                // Errors in the warm-up are only logged, and the icon is still attempted. The
                // buffer is flushed straight away so the warm-up output does not stay pending.
                mc.getEntityRenderDispatcher().render(entity, 0, 0, 0, 1, new PoseStack(),
                        mc.renderBuffers().bufferSource(), 0xF000F0);
                mc.renderBuffers().bufferSource().endBatch();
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
                names.put(cell, BuiltInRegistries.ENTITY_TYPE.getKey(type));
            }
        }
        // Save each icon separately, cropped out of the atlas, plus the whole sheet.
        int size = EntityIconAtlas.SIZE;
        // Assumes a 1024-pixel square atlas of 64-pixel cells, 16 per row. For example, cell 35
        // lies at x = 3 * 64 = 192, y = 2 * 64 = 128.
        try (NativeImage atlasImage = new NativeImage(size, size, false)) {
            CompatGl.bindTexture(atlas.textureId());
            Compat.downloadBound(atlasImage);
            CompatGl.bindTexture(0);
            for (var entry : names.entrySet()) {
                int cell = entry.getKey();
                int x = cell % (size / EntityIconAtlas.CELL) * EntityIconAtlas.CELL;
                int y = cell / (size / EntityIconAtlas.CELL) * EntityIconAtlas.CELL;
                try (NativeImage icon = new NativeImage(EntityIconAtlas.CELL, EntityIconAtlas.CELL, false)) {
                    // Icons are cropped before the flip below, so cell positions refer to the
                    // sheet as downloaded.
                    atlasImage.copyRect(icon, x, y, 0, 0, EntityIconAtlas.CELL, EntityIconAtlas.CELL, false, true);
                    icon.writeToFile(icons.resolve(entry.getValue().getPath() + ".png"));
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
            atlasImage.writeToFile(folder.resolve("atlas.png"));
        }
        atlas.close();
    }
}
