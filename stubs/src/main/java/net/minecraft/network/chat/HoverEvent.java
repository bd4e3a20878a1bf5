// Stand-in for Minecraft's hover events (1.21.5+ record form).
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
