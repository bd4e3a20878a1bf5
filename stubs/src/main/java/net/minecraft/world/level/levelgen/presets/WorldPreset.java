// Stand-in for Minecraft's WorldPreset: a kind of world a new world can be (normal or flat).
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public final class WorldPreset {
    private final boolean flat;

    public WorldPreset(boolean flat) {
        this.flat = flat;
    }

    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions(flat);
    }
}
