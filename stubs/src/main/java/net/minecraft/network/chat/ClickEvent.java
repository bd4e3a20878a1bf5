// Stand-in for Minecraft's click events (1.21.5+ record form).
package net.minecraft.network.chat;

public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {
    }
}
