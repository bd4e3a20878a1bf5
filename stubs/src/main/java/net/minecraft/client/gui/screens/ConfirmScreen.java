// Stand-in for Minecraft's ConfirmScreen: a question with Yes and No buttons that answer the callback.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    private final Component message;
    private MultiLineLabel lines = MultiLineLabel.EMPTY;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        lines = MultiLineLabel.create(font, message, width - 50);
        int buttonsTop = Math.min(90 + lines.getLineCount() * font.lineHeight, height - 24);
        // Both buttons work at once here, while Minecraft's ConfirmScreen can keep them inactive
        // for a delay set with setDelay, which this stub does not have.
        addRenderableWidget(Button.builder(CommonComponents.GUI_YES, b -> callback.accept(true))
                .bounds(width / 2 - 155, buttonsTop, 150, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_NO, b -> callback.accept(false))
                .bounds(width / 2 + 5, buttonsTop, 150, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 70, 0xFFFFFFFF);
        lines.renderCentered(graphics, width / 2, 90);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /** Escape answers No. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            callback.accept(false);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
