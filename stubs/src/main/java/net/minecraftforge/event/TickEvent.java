// Stand-in for Forge's TickEvent: one game tick (the launcher posts one ClientTickEvent per client tick).
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class TickEvent extends Event {
    protected TickEvent() {
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent() {
        }
    }
}
