// Stand-in for Minecraft's data component types: a named slot of typed data on an item stack.
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {
}
