package net.sollazo.compassminimap.client.waypoint.waystone;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sollazo.compassminimap.client.platform.Events;
import net.sollazo.compassminimap.client.waypoint.Waypoint;
import net.sollazo.compassminimap.client.waypoint.WaypointStore;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;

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
            if (!level.method_8608() || player.method_7325()) return;
            // Only the local player's own placements and uses are tracked.
            if (player != class_310.method_1551().field_1724) return;

            // 1) Placement: holding a waystone block item queues a check for the
            //    placed block. When the clicked block isn't a waystone it may be
            //    replaced in place, so its position is checked as well as the
            //    position next to the clicked face.
            class_1792 held = player.method_5998(hand).method_7909();
            // This runs before the use step, so a single click can both queue a placement and add
            // a waypoint directly.
            if (held instanceof class_1747 blockItem && WaystoneDetector.name(blockItem.method_7711()) != null) {
                class_2338 clicked = hit.method_17777();
                class_2680 clickedState = level.method_8320(clicked);
                // A null fallback means the clicked block is already a waystone, and the use step
                // below handles it.
                class_2338 fallback = WaystoneDetector.name(clickedState.method_26204()) == null ? clicked : null;
                PENDING.add(new PendingPlacement(level, fallback, clicked.method_10093(hit.method_17780()), PLACE_WAIT_TICKS));
            }

            // 2) Use: the clicked block is added directly, for the main hand only.
            if (hand == class_1268.field_5808) tryAdd(player, level, hit.method_17777());
        });

        // Checks queued placements each tick until the block shows up or the wait runs out.
        Events.TICK.add(mc -> {
            if (PENDING.isEmpty()) return;
            // Queued placements belong to one level; drop them all when it is gone or changed.
            if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1687 != PENDING.get(0).level) {
                PENDING.clear();
                return;
            }
            Iterator<PendingPlacement> it = PENDING.iterator();
            while (it.hasNext()) {
                PendingPlacement pending = it.next();
                // The clicked position is only checked when it may have been replaced.
                if (pending.fallback != null && tryAdd(mc.field_1724, mc.field_1687, pending.fallback)) {
                    it.remove();
                } else if (tryAdd(mc.field_1724, mc.field_1687, pending.placed)) {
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
    private static boolean tryAdd(class_1657 player, class_1937 level, class_2338 pos) {
        class_2680 state = level.method_8320(pos);
        String name = WaystoneDetector.name(state.method_26204());
        if (name == null) return false;
        // Resolve onto the anchor block; without one it is handled, no pin.
        class_2338 base = WaystoneDetector.anchor(level, pos, state);
        // Returning true still removes a queued placement, so a waystone without an anchor is not
        // retried.
        if (base == null) return true;

        // The pin sits one block above the anchor, for example anchor y=64 gives a waypoint at
        // y=65.
        int x = base.method_10263(), y = base.method_10264() + 1, z = base.method_10260();
        String dim = level.method_27983().method_29177().toString();
        WaypointStore store = WaypointStore.get();
        // An unowned waypoint at the same spot already marks this waystone.
        for (Waypoint w : store.inDimension(dim)) {
            // Only unowned waypoints count as duplicates, so an owned waypoint at the same
            // coordinates does not stop a new one.
            if (store.ownerOf(w.id()) == null && w.x() == x && w.y() == y && w.z() == z) return true;
        }
        store.put(store.draft(x, y, z, dim).withName(name));
        player.method_7353(class_2561.method_43470("Waypoint added: " + name), true);
        return true;
    }

    /** A waystone placement still waiting for its block to appear. */
    @Environment(EnvType.CLIENT)
    private static final class PendingPlacement {
        final class_1937 level;
        /** The clicked position when the clicked block wasn't a waystone and may have
         *  been replaced; {@code null} otherwise. */
        final class_2338 fallback;
        final class_2338 placed;
        int ticksLeft;

        PendingPlacement(class_1937 level, class_2338 fallback, class_2338 placed, int ticks) {
            this.level = level;
            this.fallback = fallback;
            this.placed = placed;
            this.ticksLeft = ticks;
        }
    }
}
