// Stand-in for Minecraft's ChatComponent: keeps the chat messages and lays them out as wrapped lines, bottom-up from the bottom left of the screen.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class ChatComponent {
    /** Left edge of the text. */
    private static final int LEFT = 4;
    /** Lines are wrapped to this width. */
    private static final int WIDTH = 320;
    private static final int LINE_HEIGHT = 9;
    /** Gap between the newest line and the bottom of the screen (room for the input or the hotbar). */
    private static final int BOTTOM_MARGIN = 40;

    private final Minecraft minecraft;
    private final List<Component> messages = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addMessage(Component message) {
        messages.add(message);
    }

    /** Every message received, oldest first. */
    public List<Component> messages() {
        return Collections.unmodifiableList(messages);
    }

    /** 20 lines show while the chat screen is open, 10 otherwise. */
    private int visibleLines() {
        return minecraft.screen instanceof ChatScreen ? 20 : 10;
    }

    /** The wrapped lines in view, newest first. */
    private List<FormattedCharSequence> lines() {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (int m = messages.size() - 1; m >= 0 && lines.size() < visibleLines(); m--) {
            List<FormattedCharSequence> wrapped = minecraft.font.split(messages.get(m), WIDTH);
            for (int i = wrapped.size() - 1; i >= 0 && lines.size() < visibleLines(); i--) lines.add(wrapped.get(i));
        }
        return lines;
    }

    private int bottom() {
        return minecraft.getWindow().getGuiScaledHeight() - BOTTOM_MARGIN;
    }

    /** Draws the lines in view; line 0, the newest, sits just above the bottom margin. */
    public void render(GuiGraphics graphics) {
        List<FormattedCharSequence> lines = lines();
        for (int i = 0; i < lines.size(); i++) {
            graphics.drawString(minecraft.font, lines.get(i), LEFT, bottom() - (i + 1) * LINE_HEIGHT + 1, 0xFFFFFFFF, true);
        }
    }

    /** The style of the character drawn under the point, or null when no chat text is there. */
    public Style getClickedComponentStyleAt(double x, double y) {
        double above = bottom() - y;
        if (above < 0 || x < LEFT) return null;
        List<FormattedCharSequence> lines = lines();
        int index = (int) (above / LINE_HEIGHT);
        if (index >= lines.size()) return null;
        double[] left = {LEFT};
        Style[] found = {null};
        lines.get(index).accept((i, style, codePoint) -> {
            left[0] += minecraft.font.width(Character.toString(codePoint));
            if (x < left[0]) {
                found[0] = style;
                return false;
            }
            return true;
        });
        return found[0];
    }
}
