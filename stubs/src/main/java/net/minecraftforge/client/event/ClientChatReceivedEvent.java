// Stand-in for Forge's ClientChatReceivedEvent: a chat line arriving at the client, which listeners may change or cancel.
package net.minecraftforge.client.event;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraftforge.eventbus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private Component message;
    private final UUID sender;

    /** A player's chat line; a null sender makes it a system message. */
    public ClientChatReceivedEvent(Component message, UUID sender) {
        this.message = message;
        this.sender = sender;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    /** The player who sent it, or null for a system message. */
    public UUID getSender() {
        return sender;
    }

    public boolean isSystem() {
        return sender == null;
    }

    /** A system message: game feedback, or an action-bar line when overlay. */
    public static class System extends ClientChatReceivedEvent {
        private final boolean overlay;

        public System(Component message, boolean overlay) {
            super(message, null);
            this.overlay = overlay;
        }

        public boolean isOverlay() {
            return overlay;
        }
    }
}
