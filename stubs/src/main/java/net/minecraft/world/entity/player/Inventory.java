// Stand-in for Minecraft's player inventory: 36 main slots (the first 9 the hotbar) then 4 armour and 1 off-hand slot.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private static final int MAIN = 36;
    private final ItemStack[] slots = new ItemStack[MAIN + 5];
    /**
     * Never changed here, so the selected item is always slot 0; Minecraft's inventory lets it be
     * set.
     */
    private int selected;

    /**
     * The player is ignored here; Minecraft's Inventory keeps it as its owner.
     */
    public Inventory(Player player) {
        java.util.Arrays.fill(slots, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        slots[slot] = stack;
    }

    public ItemStack getSelectedItem() {
        return slots[selected];
    }

    public int getFreeSlot() {
        for (int i = 0; i < MAIN; i++) if (slots[i].isEmpty()) return i;
        return -1;
    }

    /**
     * Scans only main slots here; Minecraft's Inventory tries the selected slot and off-hand
     * first.
     */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        for (int i = 0; i < MAIN; i++) {
            ItemStack have = slots[i];
            if (!have.isEmpty() && ItemStack.isSameItemSameComponents(have, stack) && have.getCount() < have.getMaxStackSize()) return i;
        }
        return -1;
    }

    /** Moves as much of the stack as fits into the inventory; true when any of it went in. */
    public boolean add(ItemStack stack) {
        int before = stack.getCount();
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot >= 0) {
                int move = Math.min(stack.getCount(), slots[slot].getMaxStackSize() - slots[slot].getCount());
                slots[slot].grow(move);
                stack.shrink(move);
                continue;
            }
            slot = getFreeSlot();
            if (slot < 0) break;
            ItemStack placed = stack.copy();
            placed.setCount(Math.min(stack.getCount(), stack.getMaxStackSize()));
            setItem(slot, placed);
            stack.shrink(placed.getCount());
        }
        return stack.getCount() < before;
    }
}
