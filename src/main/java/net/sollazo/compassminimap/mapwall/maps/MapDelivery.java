package net.sollazo.compassminimap.mapwall.maps;

import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3222;

/** Counts a player's empty maps and gives out map items. */
public final class MapDelivery {
    private MapDelivery() {}

    /** How many empty maps the player carries in total. */
    public static int emptyMaps(class_3222 player) {
        // Every slot is scanned, and whole stack sizes are added, not just the number of stacks.
        class_1661 inventory = player.method_31548();
        int count = 0;
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (stack.method_31574(class_1802.field_8895)) count += stack.method_7947();
        }
        return count;
    }

    /** Gives the map if it fits, spending one empty map unless free; on false the spent
     * empty map is put back. */
    public static boolean give(class_3222 player, class_1799 map, boolean free) {
        class_1661 inventory = player.method_31548();
        class_1799 stack = null;
        // A free delivery takes nothing, so on failure stack stays null and nothing is refunded.
        if (!free) {
            // Take the first real stack, not an empty slot.
            for (int slot = 0; slot < inventory.method_5439() && stack == null; slot++) {
                class_1799 viable = inventory.method_5438(slot);
                if (viable.method_31574(class_1802.field_8895) && !viable.method_7960()) stack = viable;
            }
            if (stack == null) return false;
            stack.method_7934(1);
        }
        // Only insert when a slot can take the map.
        boolean room = inventory.method_7376() >= 0
                || inventory.method_7390(map) >= 0;
        // Success needs the insert to succeed and also to leave the map stack empty.
        if (room && inventory.method_7394(map) && map.method_7960()) return true;
        // The refund goes back to the same stack object that was shrunk, even when that slot is
        // now empty.
        if (stack != null) {
            if (stack.method_7960()) stack.method_7939(1);
            else stack.method_7933(1);
        }
        return false;
    }
}
