package net.sollazo.compassminimap.client.config;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.network.chat.Component;

/**
 * Colour filters for the map. NORMAL draws the map as-is; HEIGHT and
 * MONOCHROME are alternative renderings.
 */
@Environment(EnvType.CLIENT)
public enum MapFilter {
    NORMAL("normal"),
    HEIGHT("height"),
    MONOCHROME("monochrome");

    private final String id;

    MapFilter(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public Component label() {
        return Component.translatable("compassminimap.filter." + id);
    }

    /**
     * Returns null when no filter has this id, including a null id; MinimapConfig turns a null
     * filter into NORMAL.
     */
    public static MapFilter byId(String id) {
        for (MapFilter f : values()) {
            if (f.id.equals(id)) {
                return f;
            }
        }
        return null;
    }
}
