// Stand-in for Minecraft's NbtUtils: block states to NBT ({Name, Properties}) and back.
package net.minecraft.nbt;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** {Name: "minecraft:snow", Properties: {layers: "3"}}; Properties only when the block has any. */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        if (!state.getProperties().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (Property<?> property : state.getProperties()) {
                // Values are written and matched back through String.valueOf, while Minecraft uses
                // the property's own value names, so the two agree only where a value's toString
                // is its serialized name.
                properties.putString(property.getName(), String.valueOf(state.getValue(property)));
            }
            tag.put("Properties", properties);
        }
        return tag;
    }

    /** The state a tag names; an unknown block reads as air, unknown or missing properties keep their defaults. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getStringOr("Name", ""));
        Optional<Holder.Reference<Block>> block = id == null ? Optional.empty()
                : blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (block.isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState state = block.get().value().defaultBlockState();
        CompoundTag properties = tag.getCompoundOrEmpty("Properties");
        for (Property<?> property : state.getProperties()) {
            Optional<String> value = properties.getString(property.getName());
            if (value.isPresent()) state = withValue(state, property, value.get());
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String text) {
        for (T value : property.getPossibleValues()) {
            if (String.valueOf(value).equals(text)) return state.setValue(property, value);
        }
        return state;
    }
}
