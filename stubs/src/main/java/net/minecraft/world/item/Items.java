// Stand-in for Minecraft's item list: the items the mod names.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = register("air", new Item());
    public static final Item MAP = register("map", new Item());
    public static final Item FILLED_MAP = register("filled_map", new Item());
    public static final Item DIAMOND = register("diamond", new Item());

    private Items() {
    }

    private static Item register(String name, Item item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), item);
    }
}
