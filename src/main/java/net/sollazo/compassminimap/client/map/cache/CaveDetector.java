package net.sollazo.compassminimap.client.map.cache;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Decides whether the player is underground, with hysteresis so it doesn't flip in corridors.
 * Requires several consecutive updates to flip so brief dips don't toggle it.
 */
public final class CaveDetector {
    private static final int ROOF_DEPTH = 8;
    /** Updates the "covered" condition must hold before we flip (enter cave). */
    private static final int ENTER_TICKS = 10;
    /** Updates the "open sky" condition must hold before we flip out (leave cave). */
    private static final int LEAVE_TICKS = 20;

    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private boolean underground;
    private int changingFor;

    /** Returns the current stable underground flag, moving toward the player's current cover with hysteresis. */
    public boolean update(ClientLevel level, LocalPlayer player) {
        boolean target = covered(level, player);
        if (target == underground) {
            changingFor = 0;
        } else if (++changingFor >= (target ? ENTER_TICKS : LEAVE_TICKS)) {
            underground = target;
            changingFor = 0;
        }
        return underground;
    }

    /**
     * Returns to above-ground with no pending streak.
     */
    public void reset() { underground = false; changingFor = 0; }

    private boolean covered(ClientLevel level, LocalPlayer player) {
        if (!level.dimensionType().hasSkyLight()) return false; // dimension has no sky light
        BlockPos eye = BlockPos.containing(player.getX(), player.getEyeY(), player.getZ());
        // Any sky light at the eye counts as open.
        if (level.getBrightness(LightLayer.SKY, eye) > 0) return false; // sky light reaches the eye
        int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, eye.getX(), eye.getZ());
        // Needs at least 8 blocks from eye to the surface heightmap before the column is checked.
        if (surface - eye.getY() < ROOF_DEPTH) return false; // roof too thin, treat as open
        // Covered means one motion-blocking block between the eye and the surface.
        for (int y = eye.getY() + 1; y < surface; y++) {
            if (level.getBlockState(pos.set(eye.getX(), y, eye.getZ())).blocksMotion()) return true;
        }
        return false;
    }
}
