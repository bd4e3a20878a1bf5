/*
 * Decides which dimension and height layer the world map screen shows, and supplies the map data
 * for that choice. When the player's own dimension is shown with no layer picked, the view is live
 * and reads from the shared map cache. Any other choice opens a saved map for that dimension and
 * layer, and keeps it until either one changes or the view is closed. A listing of what is saved
 * on disk is fetched asynchronously and refreshed on each dimension switch. The owner is expected
 * to call tick regularly, so the view notices when the player changes dimension, and to call close
 * when done.
 */
package net.sollazo.compassminimap.client.screen.worldmap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sollazo.compassminimap.client.helpers.WorldIds;
import net.sollazo.compassminimap.client.map.MapCache;
import net.sollazo.compassminimap.client.map.MapSource;
import net.sollazo.compassminimap.client.map.SavedMap;
import net.sollazo.compassminimap.client.map.cache.MapStorage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DimensionView {

    private static final Logger LOGGER = LoggerFactory.getLogger("compassminimap");

    private static final String OVERWORLD = "minecraft:overworld";
    private static final String NETHER = "minecraft:the_nether";
    private static final String END = "minecraft:the_end";

    private static final double NETHER_SCALE = 8;

    private final Minecraft mc;

    /**
     * Null means the view follows the player's own dimension.
     */
    private String picked;
    /**
     * Null means no explicit layer: the live layer at home, otherwise the layer chosen by
     * defaultLayer.
     */
    private Integer pickedLayer;

    /**
     * Stays null until the first listing completes, which empty() uses to avoid reporting a
     * dimension as empty too early.
     */
    private Map<String, MapStorage.SavedDimension> saved;

    /**
     * savedMapDimension and savedMapLayer record what savedMap was opened for, so source() can
     * reuse it while they still match.
     */
    private SavedMap savedMap;
    private String savedMapDimension;
    private int savedMapLayer;

    /**
     * The dimension seen on the last tick, compared against the current one to detect a dimension
     * change.
     */
    private String lastOwn;

    public DimensionView(Minecraft mc) {
        this.mc = mc;
        this.lastOwn = own();
        list();
    }

    /**
     * Without a connection there is no world to list, so saved keeps its old value. The result is
     * applied through mc.execute, so saved is only assigned on the client thread. A failed listing
     * keeps an earlier result, or falls back to an empty map so the view no longer counts as
     * unlisted.
     */
    private void list() {
        if (mc.getConnection() == null) {
            return;
        }
        MapStorage.listSaved(WorldIds.current(mc), dimensions())
                .whenComplete((result, error) -> mc.execute(() -> {
                    if (error != null) {
                        LOGGER.warn("Could not list the saved maps", error);
                        if (saved == null) {
                            saved = new HashMap<>();
                        }
                    } else {
                        saved = result;
                    }
                }));
    }

    private MapStorage.SavedDimension info(String dimension) {
        return saved == null || dimension == null ? null : saved.get(dimension);
    }

    /**
     * Lists the levels the connection knows, adding the player's own dimension if it is absent.
     * The order is overworld, nether, end, and then every other id alphabetically.
     */
    public List<String> dimensions() {
        List<String> ids = new ArrayList<>();
        ClientPacketListener connection = mc.getConnection();
        if (connection != null) {
            for (ResourceKey<Level> key : connection.levels()) {
                ids.add(key.location().toString());
            }
        }
        String own = own();
        if (own != null && !ids.contains(own)) {
            ids.add(own);
        }
        ids.sort(Comparator.comparingInt(DimensionView::rank)
                .thenComparing(Comparator.naturalOrder()));
        return ids;
    }

    private static int rank(String dimension) {
        return switch (dimension) {
            case OVERWORLD -> 0;
            case NETHER -> 1;
            case END -> 2;
            default -> 3;
        };
    }

    public String own() {
        return mc.level == null ? null : mc.level.dimension().location().toString();
    }

    public String shown() {
        return picked != null ? picked : own();
    }

    public boolean ownDimension() {
        String own = own();
        return own != null && own.equals(shown());
    }

    public boolean live() {
        return ownDimension() && pickedLayer == null;
    }

    public Integer shownLayer() {
        if (live()) {
            return MapCache.get().shownLayer();
        }
        return pickedLayer != null ? pickedLayer : defaultLayer();
    }

    /**
     * Picks the layer with the most saved regions; because the comparison is strict, a tie keeps
     * the entry found first. For example, counts {0=5, -1=9} give -1.
     */
    private Integer defaultLayer() {
        MapStorage.SavedDimension info = info(shown());
        if (info == null || info.empty()) {
            return null;
        }
        // Integer.MIN_VALUE stands for the surface layer
        if (info.regionCounts().containsKey(MapCache.SURFACE)) {
            return MapCache.SURFACE;
        }
        Integer best = null;
        for (var entry : info.regionCounts().entrySet()) {
            if (best == null || entry.getValue() > info.regionCounts().get(best)) {
                best = entry.getKey();
            }
        }
        return best;
    }

    /**
     * Shows as not empty while the listing is still pending, and in the player's own dimension
     * even with nothing saved, since live data can appear there.
     */
    public boolean empty() {
        if (ownDimension() || saved == null) {
            return false;
        }
        MapStorage.SavedDimension info = info(shown());
        return info == null || info.empty();
    }

    /**
     * When the layer is missing from the cache key, the old saved map is closed before a new one
     * opens, so at most one is held. Sea level comes from the saved listing, or from the live
     * cache when the dimension is not listed.
     */
    public MapSource source() {
        if (live()) {
            closeSaved();
            return MapCache.get();
        }
        Integer layer = shownLayer();
        String dimension = shown();
        if (layer == null || dimension == null) {
            closeSaved();
            return null;
        }
        if (savedMap == null || !dimension.equals(savedMapDimension) || savedMapLayer != layer) {
            closeSaved();
            MapStorage.SavedDimension info = info(dimension);
            int seaLevel = info != null ? info.seaLevel() : MapCache.get().seaLevel();
            savedMap = new SavedMap(WorldIds.current(mc), dimension, layer, seaLevel);
            savedMapDimension = dimension;
            savedMapLayer = layer;
        }
        return savedMap;
    }

    /**
     * Merges the saved layers, the live layer when at home, and the shown layer, so stepping can
     * always find the current position. The surface comes first (false sorts before true), then
     * the rest from highest to lowest: [-2, surface, 3] becomes [surface, 3, -2].
     */
    public List<Integer> layers() {
        List<Integer> layers = new ArrayList<>();
        MapStorage.SavedDimension info = info(shown());
        if (info != null) {
            layers.addAll(info.regionCounts().keySet());
        }
        Integer liveLayer = MapCache.get().shownLayer();
        if (ownDimension() && liveLayer != null && !layers.contains(liveLayer)) {
            layers.add(liveLayer);
        }
        Integer shown = shownLayer();
        if (shown != null && !layers.contains(shown)) {
            layers.add(shown);
        }
        layers.sort(Comparator.<Integer, Boolean>comparing(layer -> layer != MapCache.SURFACE)
                .thenComparing(Comparator.reverseOrder()));
        return layers;
    }

    /**
     * Uses the same bounds test as step, so a button can be disabled exactly when step would do
     * nothing.
     */
    public boolean canStep(int step) {
        List<Integer> layers = layers();
        int index = layers.indexOf(shownLayer());
        return index >= 0 && index + step >= 0 && index + step < layers.size();
    }

    public void step(int step) {
        List<Integer> layers = layers();
        int index = layers.indexOf(shownLayer());
        if (index < 0 || index + step < 0 || index + step >= layers.size()) {
            return;
        }
        Integer next = layers.get(index + step);
        // Stepping back onto the live layer at home clears the pick, so the view goes live again
        // instead of freezing on a saved copy.
        pickedLayer = ownDimension() && next.equals(MapCache.get().shownLayer()) ? null : next;
    }

    public void show(String dimension) {
        // Picking your own dimension is stored as null, so the view then keeps following the
        // player.
        picked = dimension.equals(own()) ? null : dimension;
        pickedLayer = null;
        list();
    }

    /**
     * Gives the factor that turns coordinates in one dimension into the other. Nether to overworld
     * is 8 / 1 = 8, overworld to nether is 1 / 8 = 0.125, and every other pair is 1.
     */
    public static double scale(String from, String to) {
        return dimensionScale(from) / dimensionScale(to);
    }

    private static double dimensionScale(String dimension) {
        return NETHER.equals(dimension) ? NETHER_SCALE : 1;
    }

    public static Component layerName(int layer) {
        if (layer == MapCache.SURFACE) {
            return Component.translatable("compassminimap.map.surface");
        }
        // The range is the layer's first and last block height. With a height of 16, layer 2 would
        // span 32 to 47.
        return Component.translatable("compassminimap.map.layer", layer * MapCache.LAYER_HEIGHT, layer * MapCache.LAYER_HEIGHT + MapCache.LAYER_HEIGHT - 1);
    }

    public void setView(double minX, double minZ, double maxX, double maxZ) {
        if (savedMap != null) {
            savedMap.setView(minX, minZ, maxX, maxZ);
        }
    }

    /**
     * Returns true only when the player changed dimension and the view follows them. In that case
     * the picked layer is dropped, so the new dimension opens on its live or default layer. If the
     * player arrives in the dimension they had picked, the pick becomes following.
     */
    public boolean tick() {
        if (savedMap != null) {
            savedMap.tick();
        }
        String own = own();
        if (own != null && !own.equals(lastOwn)) {
            lastOwn = own;
            if (own.equals(picked)) {
                picked = null;
            }
            boolean follows = picked == null;
            if (follows) {
                pickedLayer = null;
            }
            list();
            return follows;
        }
        return false;
    }

    public void close() {
        closeSaved();
    }

    @Override
    public String toString() {
        StringBuilder listed = new StringBuilder();
        if (saved == null) {
            listed.append("not listed yet");
        } else {
            for (var entry : saved.entrySet()) {
                listed.append("\n  ").append(entry.getKey()).append(": sea level ").append(entry.getValue().seaLevel())
                        .append(", regions per layer ");
                List<String> counts = new ArrayList<>();
                entry.getValue().regionCounts().forEach((layer, regions) -> counts.add(layerText(layer) + "=" + regions));
                listed.append(counts.isEmpty() ? "none" : String.join(", ", counts));
            }
        }
        return "shown " + shown() + " (own " + own() + ", picked " + picked + ")"
                + "\nlayer " + layerText(shownLayer()) + " (picked " + layerText(pickedLayer) + "), live " + live()
                + "\nlayers to step through: " + layers().stream().map(DimensionView::layerText).toList()
                + "\nsaved map: " + (savedMap == null ? "none" : savedMapDimension + " layer " + layerText(savedMapLayer) + ", " + savedMap)
                + "\nsaved on disk: " + listed;
    }

    private static String layerText(Integer layer) {
        return layer == null ? "none" : layer == MapCache.SURFACE ? "surface" : String.valueOf(layer);
    }

    /**
     * Leaves savedMapLayer as it is; because savedMap is null, source() reopens the map
     * regardless.
     */
    private void closeSaved() {
        if (savedMap != null) {
            savedMap.close();
            savedMap = null;
            savedMapDimension = null;
        }
    }
}
