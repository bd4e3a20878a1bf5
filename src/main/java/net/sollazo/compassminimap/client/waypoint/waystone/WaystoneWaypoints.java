package net.sollazo.compassminimap.client.waypoint.waystone;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sollazo.compassminimap.client.platform.Events;
import net.sollazo.compassminimap.client.waypoint.Waypoint;
import net.sollazo.compassminimap.client.waypoint.WaypointStore;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.client.Minecraft;

/**
 * Adds a waypoint when the local player places or uses a waystone block.
 * A placed block is looked for on the following ticks, since it may not be
 * in the world yet when the use click is handled.
 */
@Environment(EnvType.CLIENT)
public final class WaystoneWaypoints {
    /**
     * Number of ticks a queued placement is checked. The count drops only on a tick where neither
     * position holds a waystone, so a placement is given up after 20 misses.
     */
    private static final int PLACE_WAIT_TICKS = 20;

    private WaystoneWaypoints() {
    }

    /**
     * Filled by the use handler and emptied by the tick handler. All entries are taken to share
     * the level of the first one.
     */
    private static final List<PendingPlacement> PENDING = new ArrayList<>();

    public static void register() {
        Events.USE_BLOCK.add((player, level, hand, hit) -> {
            if (!level.isClientSide() || player.isSpectator()) return;
            // Only the local player's own placements and uses are tracked.
            if (player != Minecraft.getInstance().player) return;

            // 1) Placement: holding a waystone block item queues a check for the
            //    placed block. When the clicked block isn't a waystone it may be
            //    replaced in place, so its position is checked as well as the
            //    position next to the clicked face.
            Item held = player.getItemInHand(hand).getItem();
            // This runs before the use step, so a single click can both queue a placement and add
            // a waypoint directly.
            if (held instanceof BlockItem blockItem && WaystoneDetector.name(blockItem.getBlock()) != null) {
                BlockPos clicked = hit.getBlockPos();
                BlockState clickedState = level.getBlockState(clicked);
                // A null fallback means the clicked block is already a waystone, and the use step
                // below handles it.
                BlockPos fallback = WaystoneDetector.name(clickedState.getBlock()) == null ? clicked : null;
                PENDING.add(new PendingPlacement(level, fallback, clicked.relative(hit.getDirection()), PLACE_WAIT_TICKS));
            }

            // 2) Use: the clicked block is added directly, for the main hand only.
            if (hand == InteractionHand.MAIN_HAND) tryAdd(player, level, hit.getBlockPos());
        });

        // Checks queued placements each tick until the block shows up or the wait runs out.
        Events.TICK.add(mc -> {
            if (PENDING.isEmpty()) return;
            // Queued placements belong to one level; drop them all when it is gone or changed.
            if (mc.player == null || mc.level == null || mc.level != PENDING.get(0).level) {
                PENDING.clear();
                return;
            }
            Iterator<PendingPlacement> it = PENDING.iterator();
            while (it.hasNext()) {
                PendingPlacement pending = it.next();
                // The clicked position is only checked when it may have been replaced.
                if (pending.fallback != null && tryAdd(mc.player, mc.level, pending.fallback)) {
                    it.remove();
                } else if (tryAdd(mc.player, mc.level, pending.placed)) {
                    it.remove();
                } else if (--pending.ticksLeft <= 0) {
                    it.remove();
                }
            }
        });
    }

    /**
     * Adds a waypoint one block above the anchor of the waystone at {@code pos},
     * unless an unowned waypoint already sits there. Returns true when handled
     * (including when nothing was added), false when the block is not a waystone.
     */
    private static boolean tryAdd(Player player, Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        String name = WaystoneDetector.name(state.getBlock());
        if (name == null) return false;
        // Resolve onto the anchor block; without one it is handled, no pin.
        BlockPos base = WaystoneDetector.anchor(level, pos, state);
        // Returning true still removes a queued placement, so a waystone without an anchor is not
        // retried.
        if (base == null) return true;

        // The pin sits one block above the anchor, for example anchor y=64 gives a waypoint at
        // y=65.
        int x = base.getX(), y = base.getY() + 1, z = base.getZ();
        String dim = level.dimension().location().toString();
        WaypointStore store = WaypointStore.get();
        // An unowned waypoint at the same spot already marks this waystone.
        for (Waypoint w : store.inDimension(dim)) {
            // Only unowned waypoints count as duplicates, so an owned waypoint at the same
            // coordinates does not stop a new one.
            if (store.ownerOf(w.id()) == null && w.x() == x && w.y() == y && w.z() == z) return true;
        }
        store.put(store.draft(x, y, z, dim).withName(name));
        player.displayClientMessage(Component.literal("Waypoint added: " + name), true);
        return true;
    }

    /** A waystone placement still waiting for its block to appear. */
    @Environment(EnvType.CLIENT)
    private static final class PendingPlacement {
        final Level level;
        /** The clicked position when the clicked block wasn't a waystone and may have
         *  been replaced; {@code null} otherwise. */
        final BlockPos fallback;
        final BlockPos placed;
        int ticksLeft;

        PendingPlacement(Level level, BlockPos fallback, BlockPos placed, int ticks) {
            this.level = level;
            this.fallback = fallback;
            this.placed = placed;
            this.ticksLeft = ticks;
        }
    }
}
