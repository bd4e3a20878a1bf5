// Stand-in for Minecraft's MultiLineLabel: a text wrapped to a width once, drawn as centred lines.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public interface MultiLineLabel {
    MultiLineLabel EMPTY = create(null, List.of());

    static MultiLineLabel create(Font font, Component text, int maxWidth) {
        return create(font, font.split(text, maxWidth));
    }

    private static MultiLineLabel create(Font font, List<FormattedCharSequence> lines) {
        return new MultiLineLabel() {
            @Override
            public int getLineCount() {
                return lines.size();
            }

            @Override
            public void renderCentered(GuiGraphics graphics, int x, int y) {
                for (int i = 0; i < lines.size(); i++) {
                    FormattedCharSequence line = lines.get(i);
                    graphics.drawString(font, line, x - font.width(line) / 2, y + i * font.lineHeight, 0xFFFFFFFF, true);
                }
            }
        };
    }

    int getLineCount();

    /** Draws the lines one under the other, each centred on x, from y down. */
    void renderCentered(GuiGraphics graphics, int x, int y);
}
