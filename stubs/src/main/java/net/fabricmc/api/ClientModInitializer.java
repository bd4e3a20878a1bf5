// Stand-in for Fabric's client entry point interface: the launcher calls onInitializeClient once at start.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
