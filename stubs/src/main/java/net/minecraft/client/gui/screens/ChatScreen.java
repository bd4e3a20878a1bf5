// Stand-in for Minecraft's ChatScreen: the chat input line; Enter sends the line as a chat message or, after a slash, as a command.
package net.minecraft.client.gui.screens;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    protected EditBox input;
    private final String initial;

    public ChatScreen(String initial) {
        super(Component.translatableWithFallback("chat_screen.title", "Chat screen"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatableWithFallback("chat.editBox", "chat"));
        input.setMaxLength(256);
        input.setValue(initial);
        addWidget(input);
        setInitialFocus(input);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            handleChatInput(input.getValue());
            minecraft.setScreen(null);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** Sends the trimmed line: "/..." as a command (without the slash), anything else as chat. */
    public void handleChatInput(String message) {
        // Unlike Minecraft's ChatScreen, whose handleChatInput also records the line in the
        // recent-chat history, this stub only sends it, and it has no up and down history keys or
        // command suggestions.
        String line = message.trim();
        ClientPacketListener connection = minecraft.getConnection();
        if (line.isEmpty() || connection == null) return;
        if (line.startsWith("/")) {
            connection.sendCommand(line.substring(1));
        } else {
            connection.sendChat(line);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        input.render(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
