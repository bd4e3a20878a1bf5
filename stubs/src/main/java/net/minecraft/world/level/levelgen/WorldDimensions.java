// Stand-in for Minecraft's WorldDimensions: how a new world's overworld is generated (the stand-in terrain, or flat).
package net.minecraft.world.level.levelgen;

public record WorldDimensions(boolean flat) {
}
