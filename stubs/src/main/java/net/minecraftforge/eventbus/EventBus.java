// Stand-in for Forge's event bus implementation: hands every call to a real NeoForge bus.
package net.minecraftforge.eventbus;

import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.ICancellableEvent;

public class EventBus implements IEventBus {
    private final net.neoforged.bus.api.IEventBus bus = BusBuilder.builder().build();

    public EventBus() {
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        // The real bus reads the event type from the lambda itself.
        bus.addListener(listener);
    }

    @Override
    public boolean post(Event event) {
        bus.post(event);
        return event instanceof ICancellableEvent cancellable && cancellable.isCanceled();
    }
}
