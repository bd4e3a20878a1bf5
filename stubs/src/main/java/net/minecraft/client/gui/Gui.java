// Stand-in for Minecraft's Gui (the in-game HUD): holds the chat, the action-bar messages and the debug overlay, and draws the chat lines.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat;
    private final DebugScreenOverlay debugOverlay;
    private final List<Component> overlayMessages = new ArrayList<>();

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

    /** Shows a message in the action bar above the hotbar. */
    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessages.add(message);
    }

    /** Every action-bar message shown, oldest first. */
    public List<Component> overlayMessages() {
        return Collections.unmodifiableList(overlayMessages);
    }

    /** The vanilla HUD of the stand-in: the chat lines. */
    public void render(GuiGraphics graphics, float partialTick) {
        chat.render(graphics);
    }
}
