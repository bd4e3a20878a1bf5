// Stand-in for Minecraft's Gui (the in-game HUD): holds the chat and the debug overlay, and draws the chat lines.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.DebugScreenOverlay;

public class Gui {
    private final ChatComponent chat;
    private final DebugScreenOverlay debugOverlay;

    public Gui(Minecraft minecraft) {
        this.chat = new ChatComponent(minecraft);
        this.debugOverlay = new DebugScreenOverlay(minecraft);
    }

    public ChatComponent getChat() {
        return chat;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    /** The vanilla HUD of the stand-in: the chat lines. */
    public void render(GuiGraphics graphics, float partialTick) {
        chat.render(graphics);
    }
}
