// Stand-in for Minecraft's CommandBuildContext; the stand-in's commands need no registry lookups from it.
package net.minecraft.commands;

public interface CommandBuildContext {
}
