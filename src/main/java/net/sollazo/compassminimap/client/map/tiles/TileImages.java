package net.sollazo.compassminimap.client.map.tiles;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;

/**
 * The reusable 64x64 pixel buffers filled before upload, created lazily.
 */
@Environment(EnvType.CLIENT)
final class TileImages {

    /**
     * Shared by every draw, so contents last only until the next fill.
     */
    private class_1011 scratch;
    private class_1011 scratchGlow;
    private class_1011 empty;

    class_1011 scratch() {
        if (this.scratch == null) this.scratch = new class_1011(64, 64, true);
        return this.scratch;
    }

    class_1011 scratchGlow() {
        if (this.scratchGlow == null) this.scratchGlow = new class_1011(64, 64, true);
        return this.scratchGlow;
    }

    /**
     * Only ever uploaded here, so it serves to clear a slot.
     */
    class_1011 empty() {
        if (this.empty == null) this.empty = new class_1011(64, 64, true);
        return this.empty;
    }
}
