// Stand-in for Minecraft's ResourceManager: the loaded resource packs handed to reload listeners; the stand-in's resources come from the class path, so it holds nothing.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
