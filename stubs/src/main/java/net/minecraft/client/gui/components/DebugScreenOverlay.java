// Stand-in for Minecraft's DebugScreenOverlay: only whether the debug screen (F3) is shown.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;

public class DebugScreenOverlay {
    private boolean showDebugScreen;

    public DebugScreenOverlay(Minecraft minecraft) {
    }

    public boolean showDebugScreen() {
        return showDebugScreen;
    }
}
