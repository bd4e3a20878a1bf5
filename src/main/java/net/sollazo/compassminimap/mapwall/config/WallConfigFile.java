/*
 * Loads the map wall settings from a JSON file and saves them in the same layout. load either
 * writes and returns the defaults or reads the text and hands it to parse. parse checks each
 * group, warns about unknown keys and converts every field through bool, number or whole, each
 * falling back to the matching WallConfig.DEFAULT value. Range rules are left to the WallConfig
 * constructor, and any runtime failure becomes an IOException carrying the file name, which
 * loadOrDefaults turns into a logged error plus the defaults. write mirrors parse, so a saved file
 * reads back to the same values.
 */
package net.sollazo.compassminimap.mapwall.config;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.sollazo.compassminimap.helpers.AtomicFiles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the map wall settings as JSON. A missing file is written
 * out with the defaults, a missing key takes its default value.
 */
public final class WallConfigFile {

    private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");

    // Keys of the file.
    private static final String ALLOW = "allowMapWalls";

    /**
     * Group and key names match the paths that WallConfig's own error messages quote, such as
     * requests.maxDistanceBlocks for the maxDistance field, so renaming a key here means changing
     * those messages too.
     */
    private static final String QUOTA = "quota";
    private static final String MAPS_PER_PLAYER = "mapsPerPlayer";
    private static final String SERVER_MAPS = "serverMaps";
    private static final String OVERRIDES = "playerOverrides";
    private static final String REQUESTS = "requests";
    private static final String COOLDOWN = "cooldownSeconds";
    private static final String MAX_FRAMES = "maxFramesPerWall";
    private static final String MAX_SIDE = "maxLayoutSide";
    private static final String MAX_SCALE = "maxScale";
    private static final String MAX_REGION = "maxRegionBlocks";
    private static final String MAX_DISTANCE = "maxDistanceBlocks";
    private static final String RATE = "rateLimit";
    private static final String BURST = "burstFrames";
    private static final String PER_MINUTE = "framesPerMinute";
    private static final String COST = "cost";
    private static final String EMPTY_MAP = "emptyMapPerFrame";
    private static final String RENDERING = "rendering";
    private static final String SAVED_CHUNKS = "readSavedChunks";
    private static final String BUDGET = "budgetMsPerTick";
    private static final String OPERATORS = "operators";
    /**
     * The file key differs from the record component, which is operatorBypass.
     */
    private static final String BYPASS = "bypassLimits";
    private static final String LEVEL = "permissionLevel";

    private WallConfigFile() {
    }

    public static WallConfig load(final Path file) throws IOException {
        if (!Files.exists(file)) {
            // Writing the defaults can fail; its IOException reaches the caller unchanged instead
            // of being swallowed.
            write(file, WallConfig.DEFAULT);
            return WallConfig.DEFAULT;
        }

        // Catching RuntimeException covers JSON syntax errors from the parser, type errors from
        // the helpers below and range errors from the WallConfig constructor.
        try {
            return parse(Files.readString(file, StandardCharsets.UTF_8), file);
        } catch (final RuntimeException e) {
            // The file name leads the message.
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }

    /** Loads the file, falling back to the defaults when it cannot be read. */
    public static WallConfig loadOrDefaults(final Path file) {
        try {
            return load(file);
        } catch (final IOException e) {
            // Only the message is logged, and it already begins with the file path.
            LOGGER.error("Map walls use the default settings: {}", e.getMessage());
            return WallConfig.DEFAULT;
        }
    }

    private static WallConfig parse(final String text, final Path file) {
        final JsonElement root = JsonParser.parseString(text);
        // A top-level array, string or number is rejected here before any group is read.
        if (!root.isJsonObject()) {
            throw new IllegalArgumentException("the file must hold one JSON object");
        }

        final JsonObject data = root.getAsJsonObject();
        // Unknown keys are only logged, so a misspelled key silently leaves its field at the
        // default.
        warnUnknown(data, "", Set.of(ALLOW, QUOTA, REQUESTS, RATE, COST, RENDERING, OPERATORS), file);

        // A missing group becomes an empty object, so every field in it falls back to its default.
        final JsonObject quota = group(data, QUOTA);
        warnUnknown(quota, "quota.", Set.of(MAPS_PER_PLAYER, SERVER_MAPS, OVERRIDES), file);

        final JsonObject requests = group(data, REQUESTS);
        warnUnknown(requests, "requests.",
                Set.of(COOLDOWN, MAX_FRAMES, MAX_SIDE, MAX_SCALE, MAX_REGION, MAX_DISTANCE), file);

        final JsonObject rate = group(data, RATE);
        warnUnknown(rate, "rateLimit.", Set.of(BURST, PER_MINUTE), file);

        final JsonObject cost = group(data, COST);
        warnUnknown(cost, "cost.", Set.of(EMPTY_MAP), file);

        final JsonObject rendering = group(data, RENDERING);
        warnUnknown(rendering, "rendering.", Set.of(SAVED_CHUNKS, BUDGET), file);

        final JsonObject operators = group(data, OPERATORS);
        warnUnknown(operators, "operators.", Set.of(BYPASS, LEVEL), file);

        final WallConfig defaults = WallConfig.DEFAULT;

        final Map<String, Integer> overrides = new LinkedHashMap<>();
        // Override keys are lower-cased so they pass WallConfig's lower-case check; "Steve" and
        // "steve" both become "steve", and the one later in the object replaces the earlier.
        if (quota.has(OVERRIDES)) {
            if (!quota.get(OVERRIDES).isJsonObject()) {
                throw new IllegalArgumentException(
                        QUOTA + "." + OVERRIDES + " must be an object of player (UUID or name) to maps");
            }

            final JsonObject players = quota.getAsJsonObject(OVERRIDES);
            for (final String player : players.keySet()) {
                // The fallback 0 is never used, because the key was just taken from the object.
                overrides.put(player.toLowerCase(Locale.ROOT),
                        whole(players, "quota.playerOverrides", player, 0));
            }
        }

        // Arguments must follow the record's component order; the constructor then rejects
        // out-of-range values, for example a maxScale of 5.
        return new WallConfig(
                bool(data, "", ALLOW, defaults.allowMapWalls()),
                whole(quota, "quota", MAPS_PER_PLAYER, defaults.mapsPerPlayer()),
                overrides,
                whole(quota, "quota", SERVER_MAPS, defaults.serverMaps()),
                whole(requests, "requests", COOLDOWN, defaults.cooldownSeconds()),
                whole(requests, "requests", MAX_FRAMES, defaults.maxFramesPerWall()),
                whole(requests, "requests", MAX_SIDE, defaults.maxLayoutSide()),
                whole(requests, "requests", MAX_SCALE, defaults.maxScale()),
                whole(requests, "requests", MAX_REGION, defaults.maxRegionBlocks()),
                whole(requests, "requests", MAX_DISTANCE, defaults.maxDistance()),
                whole(rate, "rateLimit", BURST, defaults.burstFrames()),
                whole(rate, "rateLimit", PER_MINUTE, defaults.framesPerMinute()),
                bool(cost, "cost", EMPTY_MAP, defaults.emptyMapPerFrame()),
                bool(rendering, "rendering", SAVED_CHUNKS, defaults.readSavedChunks()),
                number(rendering, "rendering", BUDGET, defaults.budgetMsPerTick()),
                bool(operators, "operators", BYPASS, defaults.operatorBypass()),
                whole(operators, "operators", LEVEL, defaults.operatorLevel()));
    }

    private static JsonObject group(final JsonObject root, final String name) {
        if (!root.has(name)) {
            return new JsonObject();
        }

        if (!root.get(name).isJsonObject()) {
            throw new IllegalArgumentException(name + " must be an object");
        }

        return root.getAsJsonObject(name);
    }

    /**
     * key("", "allowMapWalls") gives allowMapWalls, and key("rateLimit", "burstFrames") gives
     * rateLimit.burstFrames, so top-level keys carry no leading dot.
     */
    private static String key(final String group, final String key) {
        return group.isEmpty() ? key : group + "." + key;
    }

    private static boolean bool(final JsonObject group, final String groupName,
                                final String key, final boolean fallback) {
        if (!group.has(key)) {
            return fallback;
        }

        final JsonElement value = group.get(key);
        // A JSON null or the string "true" is not a boolean primitive, so both are rejected rather
        // than defaulted.
        if (!(value instanceof JsonPrimitive primitive) || !primitive.isBoolean()) {
            throw new IllegalArgumentException(key(groupName, key) + " must be true or false, got " + value);
        }

        return primitive.getAsBoolean();
    }

    private static double number(final JsonObject group, final String groupName,
                                 final String key, final double fallback) {
        if (!group.has(key)) {
            return fallback;
        }

        final JsonElement value = group.get(key);
        // Strings such as "2" fail isNumber, and a literal too large for a double, such as 1e400,
        // reads as infinity and fails the finite check.
        if (!(value instanceof JsonPrimitive primitive)
                || !primitive.isNumber() || !Double.isFinite(primitive.getAsDouble())) {
            throw new IllegalArgumentException(key(groupName, key) + " must be a number, got " + value);
        }

        return primitive.getAsDouble();
    }

    private static int whole(final JsonObject group, final String groupName,
                             final String key, final int fallback) {
        if (!group.has(key)) {
            return fallback;
        }

        // number does the type and finiteness check first; its fallback is unused, since presence
        // was checked above.
        final double value = number(group, groupName, key, fallback);
        // 2.5 is rejected because rint gives 2.0, 3.0 passes as 3, and 3e9 is rejected as above
        // Integer.MAX_VALUE.
        if (value != Math.rint(value)
                || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    key(groupName, key) + " must be a whole number, got " + group.get(key));
        }

        // The cast is exact here, because the value is integral and within int range.
        return (int) value;
    }

    private static void warnUnknown(final JsonObject object, final String prefix,
                                    final Set<String> known, final Path file) {
        for (final String key : object.keySet()) {
            // The prefix is empty for top-level keys and ends in a dot for groups, so the log
            // names the full path, such as requests.maxSpeed.
            if (!known.contains(key)) {
                LOGGER.warn("Unknown map wall setting {}{} in {}, ignored", prefix, key, file);
            }
        }
    }

    public static void write(final Path file, final WallConfig config) throws IOException {
        final JsonObject root = new JsonObject();
        // Every group and key is always written, including an empty playerOverrides object, so the
        // file lists all available settings.
        root.addProperty(ALLOW, config.allowMapWalls());

        final JsonObject quota = new JsonObject();
        quota.addProperty(MAPS_PER_PLAYER, config.mapsPerPlayer());
        quota.addProperty(SERVER_MAPS, config.serverMaps());

        final JsonObject overrides = new JsonObject();
        // Sorting by key gives the same text for the same settings regardless of the map's
        // iteration order.
        config.playerQuotas().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> overrides.addProperty(entry.getKey(), entry.getValue()));
        quota.add(OVERRIDES, overrides);
        root.add(QUOTA, quota);

        final JsonObject requests = new JsonObject();
        requests.addProperty(COOLDOWN, config.cooldownSeconds());
        requests.addProperty(MAX_FRAMES, config.maxFramesPerWall());
        requests.addProperty(MAX_SIDE, config.maxLayoutSide());
        requests.addProperty(MAX_SCALE, config.maxScale());
        requests.addProperty(MAX_REGION, config.maxRegionBlocks());
        requests.addProperty(MAX_DISTANCE, config.maxDistance());
        root.add(REQUESTS, requests);

        final JsonObject rate = new JsonObject();
        rate.addProperty(BURST, config.burstFrames());
        rate.addProperty(PER_MINUTE, config.framesPerMinute());
        root.add(RATE, rate);

        final JsonObject cost = new JsonObject();
        cost.addProperty(EMPTY_MAP, config.emptyMapPerFrame());
        root.add(COST, cost);

        final JsonObject rendering = new JsonObject();
        rendering.addProperty(SAVED_CHUNKS, config.readSavedChunks());
        // The budget is a double, so -1 is written as -1.0; parse accepts either form.
        rendering.addProperty(BUDGET, config.budgetMsPerTick());
        root.add(RENDERING, rendering);

        final JsonObject operators = new JsonObject();
        operators.addProperty(BYPASS, config.operatorBypass());
        operators.addProperty(LEVEL, config.operatorLevel());
        root.add(OPERATORS, operators);

        // A line separator is appended so the file ends with a newline.
        final String json = new GsonBuilder().setPrettyPrinting().create().toJson(root)
                + System.lineSeparator();

        AtomicFiles.replace(file, json);
    }
}
