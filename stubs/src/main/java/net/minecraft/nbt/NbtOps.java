// Stand-in for Minecraft's NbtOps: NBT tags as the format of a codec.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps != this) throw new IllegalArgumentException("The stand-in knows only the NBT format");
        return (U) input;
    }
}
