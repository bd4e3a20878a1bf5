// Stand-in for Minecraft's TitleScreen: the screen the game starts on before a world is open; it shows nothing.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title"));
    }
}
