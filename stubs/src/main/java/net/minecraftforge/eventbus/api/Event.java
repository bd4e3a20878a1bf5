// Stand-in for Forge's Event: the base of Forge's events, resting on NeoForge's real bus Event.
package net.minecraftforge.eventbus.api;

public abstract class Event extends net.neoforged.bus.api.Event {
    protected Event() {
    }
}
