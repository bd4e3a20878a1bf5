// Stand-in for Minecraft's ResourceManagerReloadListener: called on each client resource reload.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
