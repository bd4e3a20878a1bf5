package net.sollazo.compassminimap.client.config;

import net.minecraft.network.chat.Component;

/** Minimap visual style; {@link #round()} tells whether the style is round. */
public enum MinimapStyle {
    /**
     * The first three styles are round and the last three are not.
     */
    COMPASS("compass", true),
    RING("ring", true),
    CLEAN("clean", true),
    PANEL("panel", false),
    FRAMED("framed", false),
    MINIMAL("minimal", false);

    private final String id;
    private final boolean round;

    MinimapStyle(String id, boolean round) {
        this.id = id;
        this.round = round;
    }

    /** Id of the style, also used in its translation key. */
    public String id() {
        return this.id;
    }

    public boolean round() {
        return this.round;
    }

    public Component label() {
        // The key is "compassminimap.style." plus the id, e.g. "compassminimap.style.ring" for
        // RING.
        return Component.translatable("compassminimap.style." + this.id);
    }

    /** @return the style with the given id, or null when the id is unknown */
    public static MinimapStyle byId(String id) {
        // Linear scan over the six styles. A null id matches nothing and returns null, because
        // equals is called on the style's id.
        for (MinimapStyle style : values()) {
            if (style.id.equals(id)) {
                return style;
            }
        }
        return null;
    }
}
