// Stand-in for Minecraft's DeathScreen: shown while the player is dead; its Respawn button asks the server to bring the player back.
package net.minecraft.client.gui.screens;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    public DeathScreen() {
        super(Component.translatableWithFallback("deathScreen.title", "You Died!"));
    }

    @Override
    protected void init() {
        // This stub offers only Respawn, usable at once, while Minecraft's death screen also has a
        // title-screen button, shows the cause of death and the score, and enables its buttons
        // after a short delay.
        addRenderableWidget(Button.builder(Component.translatableWithFallback("deathScreen.respawn", "Respawn"), b -> {
            b.active = false;
            minecraft.player.respawn();
        }).bounds(width / 2 - 100, height / 4 + 72, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fillGradient(0, 0, width, height, 0x60500000, 0xA0803030);
        graphics.drawCenteredString(font, title, width / 2, 30, 0xFFFFFFFF);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /** Escape does not close it. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return keyCode != GLFW.GLFW_KEY_ESCAPE && super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
