/*
 * Reads and writes the minimap settings as a JSON file with three blocks: minimap, map and
 * waypoints. load parses the file into a MinimapConfig, writes the defaults when the file is
 * missing, and falls back to defaults for the whole file when any value fails, because parse
 * throws rather than skipping a bad key. save passes configs to one background thread through the
 * QUEUED slot, so a burst of saves collapses into one write of the newest config. flush shuts that
 * thread down and waits for the pending write. parse also reads older key forms (scale, zoom,
 * alignment, string rotation) into the current fields.
 */
package net.sollazo.compassminimap.client.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.sollazo.compassminimap.client.compat.Compat;
import net.sollazo.compassminimap.helpers.AtomicFiles;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class ConfigFile {
    private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");
    /**
     * Key names shared by parse and write, so renaming one changes the file format for reading and
     * writing alike; SCALE, ZOOM and LEGACY_ALIGNMENT are only read, never written.
     */
    private static final String MINIMAP = "minimap";
    private static final String SIZE = "size";
    private static final String SCALE = "scale";
    private static final String ZOOM_LEVEL = "zoom_level";
    private static final String ZOOM = "zoom";
    private static final String DETAIL = "detail";
    private static final String STYLE = "style";
    private static final String ROTATION = "rotation";
    private static final String ENTITIES = "entities";
    private static final String ENTITY_RANGE = "entity_range";
    private static final String CHUNK_GRID = "chunk_grid";
    private static final String DRAWINGS = "drawings";
    private static final String MAP = "map";
    private static final String WAYPOINTS = "waypoints";
    private static final String DEATH_WAYPOINTS = "death_waypoints";
    /**
     * Same string as SCALE, but it is only looked up inside the waypoints block, so the two never
     * clash.
     */
    private static final String WAYPOINT_SCALE = "scale";
    private static final String ENTITY_SCALE = "entity_size";
    private static final String FILTER = "filter";
    private static final String VIEW_3D = "view_3d";
    private static final String VISIBLE = "visible";
    private static final String POSITION_X = "position_x";
    private static final String POSITION_Y = "position_y";
    private static final String LEGACY_ALIGNMENT = "alignment";

    /**
     * One daemon thread does every background save, so writes never overlap and run in order. As a
     * daemon it does not keep the process alive, which is why flush has to wait for a pending
     * write.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "compassminimap-config");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Holds the newest config not yet written. save schedules a task only when this slot was
     * empty, so later saves before that task runs just replace the value; three quick saves give
     * one write of the third config.
     */
    private static final AtomicReference<MinimapConfig> QUEUED = new AtomicReference<>();

    private ConfigFile() {
    }

    /**
     * Runs on the calling thread; read and parse failures end in MinimapConfig.DEFAULT instead of
     * propagating.
     */
    public static MinimapConfig load() {
        Path path = ModPaths.configFile();
        // A missing file is created with the defaults so there is a file to edit; if that write
        // fails it is only logged.
        if (!Files.exists(path)) {
            try {
                write(path, MinimapConfig.DEFAULT);
            } catch (IOException exception) {
                LOGGER.error("Could not write default config {}", path, exception);
            }
            return MinimapConfig.DEFAULT;
        }
        try {
            return parse(Files.readString(path, StandardCharsets.UTF_8));
        } catch (Exception exception) {
            // The broken file is copied, not moved, to a sibling named after it plus ".invalid-"
            // and the current milliseconds, so repeated failures keep separate copies; the
            // original stays until a later save writes over it.
            Path corrupt = path.resolveSibling(path.getFileName() + ".invalid-" + System.currentTimeMillis());
            try {
                Files.copy(path, corrupt);
                LOGGER.error("Invalid config {}: {}. Using defaults; the file was copied to {}.", path, exception.getMessage(), corrupt);
            } catch (IOException copyException) {
                LOGGER.error("Invalid config {}: {}. Using defaults; it could not be copied aside.", path, exception.getMessage(), copyException);
            }
            return MinimapConfig.DEFAULT;
        }
    }

    /**
     * Returns at once. Once flush has shut the executor down, the config is only stored in the
     * slot and no task is scheduled.
     */
    public static void save(MinimapConfig config) {
        if (QUEUED.getAndSet(config) == null && !WRITER.isShutdown()) WRITER.execute(ConfigFile::writeQueued);
    }

    /**
     * Meant for shutdown: shutdown still lets the submitted task run, then this blocks up to 5
     * seconds for it and restores the interrupt flag if the wait is interrupted.
     */
    public static void flush() {
        WRITER.shutdown();
        try {
            if (!WRITER.awaitTermination(5, TimeUnit.SECONDS)) LOGGER.warn("The config save did not finish within 5 seconds");
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Takes and clears the slot before writing, so a save arriving during the write finds it empty
     * and schedules a new task instead of being lost.
     */
    private static void writeQueued() {
        MinimapConfig config = QUEUED.getAndSet(null);
        if (config == null) return;
        Path path = ModPaths.configFile();
        try {
            write(path, config);
        } catch (IOException exception) {
            LOGGER.error("Could not save config {}", path, exception);
            // The toast is posted through client.execute because this code runs on the writer
            // thread, not the client thread.
            var client = Minecraft.getInstance();
            client.execute(() -> Compat.errorToast(client,
                    Component.translatable("compassminimap.settings.save_failed"),
                    Component.literal(String.valueOf(exception.getMessage()))));
        }
    }

    /**
     * Strict validation: a wrong type, an out-of-range number or an unknown id throws, and load
     * then uses defaults; only unknown keys pass, with a warning. The root and each present block
     * must be JSON objects or Gson's cast throws. A legacy scale is accepted from 0.75 to 3.0 and
     * divided by 1.5, so 1.5 reads as size 1.0.
     */
    private static MinimapConfig parse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        warnUnknown(root, "", Set.of(MINIMAP, MAP, WAYPOINTS));
        // A missing block becomes an empty object, so every field in it takes its default.
        JsonObject minimap = group(root, MINIMAP);
        warnUnknown(minimap, MINIMAP + ".", Set.of(
                VISIBLE,
                SIZE, SCALE, ZOOM_LEVEL, ZOOM,
                DETAIL,
                ROTATION,
                POSITION_X, POSITION_Y, LEGACY_ALIGNMENT,
                ENTITIES, ENTITY_RANGE, ENTITY_SCALE, CHUNK_GRID, STYLE, DRAWINGS));
        JsonObject map = group(root, MAP);
        warnUnknown(map, MAP + ".", Set.of(DETAIL, FILTER, VIEW_3D));
        JsonObject waypoints = group(root, WAYPOINTS);
        warnUnknown(waypoints, WAYPOINTS + ".", Set.of(DEATH_WAYPOINTS, WAYPOINT_SCALE));

        // Files without a size key may still use the legacy scale key, which is 1.5 times the size.
        float size = !minimap.has(SIZE) && minimap.has(SCALE)
                ? number(minimap, MINIMAP, SCALE, 1.5F, MinimapConfig.MIN_SCALE * MinimapConfig.LEGACY_SCALE_FACTOR,
                MinimapConfig.MAX_SCALE * MinimapConfig.LEGACY_SCALE_FACTOR) / MinimapConfig.LEGACY_SCALE_FACTOR
                : number(minimap, MINIMAP, SIZE, MinimapConfig.DEFAULT.scale(),
                MinimapConfig.MIN_SCALE, MinimapConfig.MAX_SCALE);
        // The legacy zoom key held pixels per block from 0.5 to 4.0, so it is divided by
        // ZOOM_PIXELS_PER_BLOCK and capped: 0.75 gives 1.0, 0.5 about 0.67, and 4.0 would give
        // 5.33, so it is capped to 4.0. zoom_level wins when both keys exist.
        float zoom = !minimap.has(ZOOM_LEVEL) && minimap.has(ZOOM)
                ? Math.min(MinimapConfig.MAX_ZOOM, number(minimap, MINIMAP, ZOOM, 1.0F, 0.5F, 4.0F)
                / MinimapConfig.ZOOM_PIXELS_PER_BLOCK)
                : number(minimap, MINIMAP, ZOOM_LEVEL, MinimapConfig.DEFAULT.zoom(),
                MinimapConfig.MIN_ZOOM, MinimapConfig.MAX_ZOOM);
        int minimapDetail = wholeNumber(minimap, MINIMAP, DETAIL, MinimapConfig.DEFAULT.minimapDetail(),
                MinimapConfig.MIN_DETAIL, MinimapConfig.MAX_DETAIL);
        int mapDetail = wholeNumber(map, MAP, DETAIL, MinimapConfig.DEFAULT.mapDetail(),
                MinimapConfig.MIN_DETAIL, MinimapConfig.MAX_DETAIL);
        // Accept a boolean or the string form "player" / "north".
        boolean rotate = MinimapConfig.DEFAULT.rotate();
        // "player" maps to true and "north" to false; any other string, a number or null throws.
        if (minimap.has(ROTATION)) {
            JsonElement rotationValue = minimap.get(ROTATION);
            if (rotationValue instanceof JsonPrimitive primitive && primitive.isBoolean()) {
                rotate = primitive.getAsBoolean();
            } else if (rotationValue instanceof JsonPrimitive primitive
                    && primitive.isString()
                    && (primitive.getAsString().equals("player") || primitive.getAsString().equals("north"))) {
                rotate = primitive.getAsString().equals("player");
            } else {
                throw new IllegalArgumentException(MINIMAP + "." + ROTATION + " must be true or false, got "
                        + rotationValue);
            }
        }
        float positionX = MinimapConfig.DEFAULT.positionX();
        float positionY = MinimapConfig.DEFAULT.positionY();
        // Alignment is read only when neither position key is present, so a file with both forms
        // uses the positions.
        if (!minimap.has(POSITION_X) && !minimap.has(POSITION_Y) && minimap.has(LEGACY_ALIGNMENT)) {
            // Translate the old screen-corner preset to a free-form position.
            JsonElement alignmentValue = minimap.get(LEGACY_ALIGNMENT);
            // A non-string alignment becomes the empty string and reaches the default branch,
            // which only warns and keeps the default position 0, 0.
            String anchor = alignmentValue instanceof JsonPrimitive primitive
                    && primitive.isString() ? primitive.getAsString() : "";
            switch (anchor) {
                // Positions run from 0 to 1 on each axis, so each corner maps to the ends of that
                // range.
                case "top_left" -> { positionX = 0.0F; positionY = 0.0F; }
                case "top_right" -> { positionX = 1.0F; positionY = 0.0F; }
                case "bottom_left" -> { positionX = 0.0F; positionY = 1.0F; }
                case "bottom_right" -> { positionX = 1.0F; positionY = 1.0F; }
                default -> LOGGER.warn("Unknown {}.{} {} in {}, the minimap starts in the top-left corner",
                        MINIMAP, LEGACY_ALIGNMENT, alignmentValue, ModPaths.configFile());
            }
        } else {
            // If only one position key is present, the other keeps its default of 0.
            positionX = number(minimap, MINIMAP, POSITION_X, positionX, 0.0F, 1.0F);
            positionY = number(minimap, MINIMAP, POSITION_Y, positionY, 0.0F, 1.0F);
        }
        boolean visible = bool(minimap, MINIMAP, VISIBLE, MinimapConfig.DEFAULT.visible());
        boolean showEntities = bool(minimap, MINIMAP, ENTITIES, MinimapConfig.DEFAULT.showEntities());
        int entityRange = wholeNumber(minimap, MINIMAP, ENTITY_RANGE, MinimapConfig.DEFAULT.entityRange(),
                MinimapConfig.MIN_ENTITY_RANGE, MinimapConfig.MAX_ENTITY_RANGE);
        float entityScale = number(minimap, MINIMAP, ENTITY_SCALE, MinimapConfig.DEFAULT.entityScale(),
                MinimapConfig.MIN_ENTITY_SCALE, MinimapConfig.MAX_ENTITY_SCALE);
        boolean chunkGrid = bool(minimap, MINIMAP, CHUNK_GRID, MinimapConfig.DEFAULT.chunkGrid());
        boolean drawings = bool(minimap, MINIMAP, DRAWINGS, MinimapConfig.DEFAULT.drawingsOnMinimap());
        boolean deathWaypoints = bool(waypoints, WAYPOINTS, DEATH_WAYPOINTS, MinimapConfig.DEFAULT.deathWaypoints());
        float waypointScale = number(waypoints, WAYPOINTS, WAYPOINT_SCALE, MinimapConfig.DEFAULT.waypointScale(),
                MinimapConfig.MIN_WAYPOINT_SCALE, MinimapConfig.MAX_WAYPOINT_SCALE);
        MinimapStyle style = MinimapConfig.DEFAULT.style();
        if (minimap.has(STYLE)) {
            JsonElement styleValue = minimap.get(STYLE);
            // A non-string value, or an id for which MinimapStyle.byId gives null, leaves style
            // null and throws below.
            style = styleValue instanceof JsonPrimitive primitive && primitive.isString()
                    ? MinimapStyle.byId(primitive.getAsString()) : null;
            if (style == null) {
                throw new IllegalArgumentException(MINIMAP + "." + STYLE
                        + " must be one of compass, ring, clean, panel, framed, minimal, got " + styleValue);
            }
        }
        MapFilter filter = MinimapConfig.DEFAULT.filter();
        if (map.has(FILTER)) {
            JsonElement filterValue = map.get(FILTER);
            // Same check as style, using MapFilter.byId.
            filter = filterValue instanceof JsonPrimitive primitive && primitive.isString()
                    ? MapFilter.byId(primitive.getAsString()) : null;
            if (filter == null) {
                throw new IllegalArgumentException(MAP + "." + FILTER
                        + " must be one of normal, height, monochrome, got " + filterValue);
            }
        }
        boolean map3d = bool(map, MAP, VIEW_3D, MinimapConfig.DEFAULT.map3d());
        // The record constructor clamps again, which changes nothing here, since every number was
        // already range-checked.
        return new MinimapConfig(visible, size, zoom, minimapDetail, mapDetail,
                rotate, positionX, positionY, showEntities, entityRange, chunkGrid, deathWaypoints, style,
                waypointScale, entityScale, filter, map3d, drawings);
    }

    /**
     * A present key whose value is not an object makes getAsJsonObject throw, and load treats the
     * file as invalid.
     */
    private static JsonObject group(JsonObject root, String key) {
        return root.has(key) ? root.getAsJsonObject(key) : new JsonObject();
    }

    /**
     * Reads through number with the int bounds, then rejects fractions: 3.0 gives 3, 3.5 throws.
     */
    private static int wholeNumber(JsonObject block, String blockName, String key, int fallback, int min, int max) {
        float value = number(block, blockName, key, fallback, min, max);
        if (value != Math.round(value)) {
            throw new IllegalArgumentException(blockName + "." + key + " must be a whole number, got " + value);
        }
        return Math.round(value);
    }

    /**
     * Only JSON booleans pass; the string "true" or the number 1 throws.
     */
    private static boolean bool(JsonObject block, String blockName, String key, boolean fallback) {
        if (!block.has(key)) return fallback;
        JsonElement value = block.get(key);
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) return value.getAsBoolean();
        throw new IllegalArgumentException(blockName + "." + key + " must be true or false, got " + value);
    }

    /**
     * Out-of-range values throw here instead of being clamped. A number too large for a float
     * becomes infinite and fails the isFinite test.
     */
    private static float number(JsonObject block, String blockName, String key, float fallback, float min, float max) {
        if (!block.has(key)) return fallback;
        JsonElement element = block.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException(blockName + "." + key + " must be a number");
        }
        float value = element.getAsFloat();
        if (!Float.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException(blockName + "." + key + " must be between " + min + " and " + max + ", got " + element);
        }
        return value;
    }

    /**
     * Only logs, so unknown keys never fail the load; path is the dotted prefix, empty for the
     * root.
     */
    private static void warnUnknown(JsonObject object, String path, Set<String> allowed) {
        for (String key : object.keySet()) {
            if (!allowed.contains(key)) {
                LOGGER.warn("Unknown config key {}{} in {}, ignored", path, key, ModPaths.configFile());
            }
        }
    }

    /**
     * Builds the JSON by hand with Locale.ROOT so decimals always use a dot. Only current key
     * names are written, so a file with legacy keys is converted on the first save. Size, zoom and
     * the scales keep two decimals and positions four, so a zoom of 0.6667 is stored as 0.67.
     */
    private static void write(Path path, MinimapConfig config) throws IOException {
        String json = String.format(Locale.ROOT, """
                {
                  "%s": {
                    "%s": %b,
                    "%s": %.2f,
                    "%s": %.2f,
                    "%s": %d,
                    "%s": %b,
                    "%s": %.4f,
                    "%s": %.4f,
                    "%s": %b,
                    "%s": %d,
                    "%s": %.2f,
                    "%s": %b,
                    "%s": "%s",
                    "%s": %b
                  },
                  "%s": {
                    "%s": %d,
                    "%s": "%s",
                    "%s": %b
                  },
                  "%s": {
                    "%s": %b,
                    "%s": %.2f
                  }
                }
                """, MINIMAP, VISIBLE, config.visible(), SIZE, config.scale(), ZOOM_LEVEL, config.zoom(),
                DETAIL, config.minimapDetail(), ROTATION, config.rotate(),
                POSITION_X, config.positionX(), POSITION_Y, config.positionY(),
                ENTITIES, config.showEntities(), ENTITY_RANGE, config.entityRange(),
                ENTITY_SCALE, config.entityScale(), CHUNK_GRID, config.chunkGrid(),
                STYLE, config.style().id(), DRAWINGS, config.drawingsOnMinimap(),
                MAP, DETAIL, config.mapDetail(), FILTER, config.filter().id(), VIEW_3D, config.map3d(),
                WAYPOINTS, DEATH_WAYPOINTS, config.deathWaypoints(), WAYPOINT_SCALE, config.waypointScale());
        AtomicFiles.replace(path, json);
    }
}
