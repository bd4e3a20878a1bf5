// Stand-in for Minecraft's Item: a kind of item, named by its registry id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Item {
    /** "item.minecraft.filled_map" for the item registered as minecraft:filled_map. */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return "item." + id.getNamespace() + "." + id.getPath();
    }

    /** The translated name, or the id's path in words ("Filled Map") when no lang file has it. */
    public Component getName() {
        String path = BuiltInRegistries.ITEM.getKey(this).getPath();
        StringBuilder plain = new StringBuilder();
        for (String word : path.split("_")) {
            if (plain.length() > 0) plain.append(' ');
            plain.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.translatableWithFallback(getDescriptionId(), plain.toString());
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }
}
