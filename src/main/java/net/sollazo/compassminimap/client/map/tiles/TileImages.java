/*
 * Three 64x64 images, each created on first request and then reused: two scratch buffers that
 * painters fill before upload, and an empty one that is uploaded to blank an atlas cell.
 */
package net.sollazo.compassminimap.client.map.tiles;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import com.mojang.blaze3d.platform.NativeImage;

/**
 * The reusable 64x64 pixel buffers filled before upload, created lazily.
 */
@Environment(EnvType.CLIENT)
final class TileImages {

    private NativeImage scratch;
    private NativeImage scratchGlow;
    private NativeImage empty;

    NativeImage scratch() {
        if (this.scratch == null) this.scratch = new NativeImage(64, 64, true);
        return this.scratch;
    }

    NativeImage scratchGlow() {
        if (this.scratchGlow == null) this.scratchGlow = new NativeImage(64, 64, true);
        return this.scratchGlow;
    }

    NativeImage empty() {
        if (this.empty == null) this.empty = new NativeImage(64, 64, true);
        return this.empty;
    }
}
