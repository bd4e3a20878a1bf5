// Stand-in for Minecraft's InputConstants: input keys by type and GLFW code, and a key-state table the launcher fills.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class InputConstants {
    /** GLFW key codes held down now; the launcher sets them as it reads its input. */
    private static final Set<Integer> KEYS_DOWN = new HashSet<>();

    private InputConstants() {
    }

    /** Whether the keyboard key with this GLFW code is held down (one window only, so the handle is not looked at). */
    public static boolean isKeyDown(long window, int keyCode) {
        synchronized (KEYS_DOWN) {
            return KEYS_DOWN.contains(keyCode);
        }
    }

    /** Records a keyboard key going down or up. */
    public static void setKeyDown(int keyCode, boolean down) {
        synchronized (KEYS_DOWN) {
            if (down) KEYS_DOWN.add(keyCode);
            else KEYS_DOWN.remove(keyCode);
        }
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        /** The one key of this type with this code. */
        public Key getOrCreate(int value) {
            synchronized (keys) {
                return keys.computeIfAbsent(value, v -> new Key(this, v, prefix + "." + suffix(this, v)));
            }
        }

        private static String suffix(Type type, int value) {
            if (type == MOUSE) {
                return switch (value) {
                    case 0 -> "left";
                    case 1 -> "right";
                    case 2 -> "middle";
                    default -> Integer.toString(value + 1);
                };
            }
            if (value == -1) return "unknown";
            // GLFW codes of letters and digits are their ASCII upper-case characters.
            if ((value >= 'A' && value <= 'Z') || (value >= '0' && value <= '9')) {
                return String.valueOf(Character.toLowerCase((char) value));
            }
            return Integer.toString(value);
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        private Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** The key's translation key, e.g. "key.keyboard.m" or "key.mouse.left". */
        public String getName() {
            return name;
        }
    }
}
