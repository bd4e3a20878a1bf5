// Stand-in for Minecraft's KeyMapping: a named binding that counts presses and knows whether its key is held.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    /** Public as a host's access widener makes it. */
    public InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
    }

    /** Presses the registered mappings bound to this key once. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : registered()) {
            if (mapping.key == key) mapping.clickCount++;
        }
    }

    /** Holds down or lets go of the registered mappings bound to this key. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : registered()) {
            if (mapping.key == key) mapping.setDown(down);
        }
    }

    /** The game's mappings: the options' own plus those registered through the loader. */
    private static KeyMapping[] registered() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? new KeyMapping[0] : minecraft.options.keyMappings;
    }

    /** Takes one pending press; false when none is left. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public boolean isUnbound() {
        return key.getValue() == -1;
    }

    /** Whether a keyboard event with this GLFW key code is this mapping's key. */
    public boolean matches(int keyCode, int scanCode) {
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode && keyCode != -1;
    }

    public String getName() {
        return name;
    }
}
