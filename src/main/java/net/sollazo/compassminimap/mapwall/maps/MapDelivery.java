package net.sollazo.compassminimap.mapwall.maps;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.server.level.ServerPlayer;

/** Counts a player's empty maps and gives out map items. */
public final class MapDelivery {
    private MapDelivery() {}

    /** How many empty maps the player carries in total. */
    public static int emptyMaps(ServerPlayer player) {
        // Every slot is scanned, and whole stack sizes are added, not just the number of stacks.
        Inventory inventory = player.getInventory();
        int count = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(Items.MAP)) count += stack.getCount();
        }
        return count;
    }

    /** Gives the map if it fits, spending one empty map unless free; on false the spent
     * empty map is put back. */
    public static boolean give(ServerPlayer player, ItemStack map, boolean free) {
        Inventory inventory = player.getInventory();
        ItemStack stack = null;
        // A free delivery takes nothing, so on failure stack stays null and nothing is refunded.
        if (!free) {
            // Take the first real stack, not an empty slot.
            for (int slot = 0; slot < inventory.getContainerSize() && stack == null; slot++) {
                ItemStack viable = inventory.getItem(slot);
                if (viable.is(Items.MAP) && !viable.isEmpty()) stack = viable;
            }
            if (stack == null) return false;
            stack.shrink(1);
        }
        // Only insert when a slot can take the map.
        boolean room = inventory.getFreeSlot() >= 0
                || inventory.getSlotWithRemainingSpace(map) >= 0;
        // Success needs the insert to succeed and also to leave the map stack empty.
        if (room && inventory.add(map) && map.isEmpty()) return true;
        // The refund goes back to the same stack object that was shrunk, even when that slot is
        // now empty.
        if (stack != null) {
            if (stack.isEmpty()) stack.setCount(1);
            else stack.grow(1);
        }
        return false;
    }
}
