// Stand-in for Minecraft's Lighting: remembers which lighting set-up is current; the stand-in's draws shade by it.
package com.mojang.blaze3d.platform;

public class Lighting {
    private Entry current = Entry.ITEMS_3D;

    public void setupFor(Entry entry) {
        current = entry;
    }

    /** The set-up chosen last (ITEMS_3D to start with). */
    public Entry current() {
        return current;
    }

    public enum Entry {
        ITEMS_FLAT,
        ITEMS_3D,
        ENTITY_IN_UI
    }
}
