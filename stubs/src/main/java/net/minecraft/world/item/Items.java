// Stand-in for Minecraft's item list: the items the mod names and the dyed items.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = register("air", new Item());
    public static final Item MAP = register("map", new Item());
    public static final Item FILLED_MAP = register("filled_map", new Item());
    public static final Item DIAMOND = register("diamond", new Item());
    static {
        // The dyed items, one of each kind in each of the 16 colours: enough items that a grid of them scrolls.
        for (String colour : new String[] {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"}) {
            for (String kind : new String[] {"dye", "wool", "carpet", "concrete", "stained_glass"}) {
                register(colour + "_" + kind, new Item());
            }
        }
    }

    private Items() {
    }

    private static Item register(String name, Item item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), item);
    }
}
