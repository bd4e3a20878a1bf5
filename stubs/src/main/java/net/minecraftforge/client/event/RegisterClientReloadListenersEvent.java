// Stand-in for Forge's RegisterClientReloadListenersEvent: collects the listeners to call on each client resource reload.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    public RegisterClientReloadListenersEvent() {
    }

    public void registerReloadListener(ResourceManagerReloadListener listener) {
        listeners.add(listener);
    }

    /** The listeners registered, in order; the launcher calls them on a reload. */
    public List<ResourceManagerReloadListener> listeners() {
        return listeners;
    }
}
