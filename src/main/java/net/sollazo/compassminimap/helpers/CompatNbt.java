package net.sollazo.compassminimap.helpers;

import java.util.Set;

import net.minecraft.class_2487;
import net.minecraft.class_2499;

/**
 * One NBT reading idiom for callers: missing values read as defaults
 * (0, "" or an empty array) instead of failing.
 */
public final class CompatNbt {
    /**
     * The empty defaults are shared between callers. A zero-length array has no elements to
     * change, so sharing them is harmless.
     */
    private static final int[] NO_INTS = new int[0];
    private static final byte[] NO_BYTES = new byte[0];
    private static final long[] NO_LONGS = new long[0];

    private CompatNbt() {
    }

    public static int getInt(class_2487 tag, String key) {
        return tag.method_68083(key, 0);
    }

    public static byte getByte(class_2487 tag, String key) {
        return tag.method_68562(key, (byte) 0);
    }

    public static String getString(class_2487 tag, String key) {
        return tag.method_68564(key, "");
    }

    public static long[] getLongArray(class_2487 tag, String key) {
        return tag.method_10565(key).orElse(NO_LONGS);
    }

    public static int[] getIntArray(class_2487 tag, String key) {
        return tag.method_10561(key).orElse(NO_INTS);
    }

    public static byte[] getByteArray(class_2487 tag, String key) {
        return tag.method_10547(key).orElse(NO_BYTES);
    }

    public static class_2487 getCompound(class_2487 tag, String key) {
        return tag.method_68568(key);
    }

    public static class_2499 getCompoundList(class_2487 tag, String key) {
        return tag.method_68569(key);
    }

    /**
     * This is the same call as getCompoundList, and the element type is not checked here.
     */
    public static class_2499 getStringList(class_2487 tag, String key) {
        return tag.method_68569(key);
    }

    public static Set<String> keys(class_2487 tag) {
        return tag.method_10541();
    }

    public static class_2487 getCompound(class_2499 list, int index) {
        return list.method_68582(index);
    }

    public static String getString(class_2499 list, int index) {
        // A missing string entry reads as "" like the tag-level getString.
        return list.method_68577(index, "");
    }
}
