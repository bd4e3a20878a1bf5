// Stand-in for Minecraft's NarratableEntry: marks what the screen reader could narrate (the stand-in narrates nothing).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
