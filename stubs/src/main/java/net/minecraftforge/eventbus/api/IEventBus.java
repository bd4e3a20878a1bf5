// Stand-in for Forge's IEventBus: listeners registered by the event type of their lambda, events posted to them.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers a listener for the event type named by the consumer's parameter type. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Posts the event to its listeners; true when a cancellable event was cancelled. */
    boolean post(Event event);
}
