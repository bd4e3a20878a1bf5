/*
 * Each reader wraps one CompoundTag or ListTag accessor that takes a default or returns an
 * Optional, so every call returns a plain value. None of the readers throws when a key is absent.
 * Callers can then read saved data field by field without checking presence first.
 */
package net.sollazo.compassminimap.helpers;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * One NBT reading idiom for callers: missing values read as defaults
 * (0, "" or an empty array) instead of failing.
 */
public final class CompatNbt {
    /**
     * Shared zero-length arrays are returned for any absent array key, so the same instance is
     * handed out each time.
     */
    private static final int[] NO_INTS = new int[0];
    private static final byte[] NO_BYTES = new byte[0];
    private static final long[] NO_LONGS = new long[0];

    private CompatNbt() {
    }

    public static int getInt(CompoundTag tag, String key) {
        return tag.getIntOr(key, 0);
    }

    public static byte getByte(CompoundTag tag, String key) {
        return tag.getByteOr(key, (byte) 0);
    }

    public static String getString(CompoundTag tag, String key) {
        return tag.getStringOr(key, "");
    }

    public static long[] getLongArray(CompoundTag tag, String key) {
        // The array accessors return an Optional, which is unwrapped here to the shared empty
        // array.
        return tag.getLongArray(key).orElse(NO_LONGS);
    }

    public static int[] getIntArray(CompoundTag tag, String key) {
        return tag.getIntArray(key).orElse(NO_INTS);
    }

    public static byte[] getByteArray(CompoundTag tag, String key) {
        return tag.getByteArray(key).orElse(NO_BYTES);
    }

    public static CompoundTag getCompound(CompoundTag tag, String key) {
        return tag.getCompoundOrEmpty(key);
    }

    /**
     * Both list readers call the same accessor, and neither filters by element type, so the method
     * name only states what the caller expects.
     */
    public static ListTag getCompoundList(CompoundTag tag, String key) {
        return tag.getListOrEmpty(key);
    }

    public static ListTag getStringList(CompoundTag tag, String key) {
        return tag.getListOrEmpty(key);
    }

    public static Set<String> keys(CompoundTag tag) {
        return tag.keySet();
    }

    public static CompoundTag getCompound(ListTag list, int index) {
        return list.getCompoundOrEmpty(index);
    }

    public static String getString(ListTag list, int index) {
        return list.getStringOr(index, "");
    }
}
