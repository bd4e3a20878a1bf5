// Stand-in for Minecraft's server-side login connection: remembers a disconnect asked for during login.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;

public class ServerLoginPacketListenerImpl {
    private Component disconnectReason;

    public void disconnect(Component reason) {
        if (disconnectReason == null) disconnectReason = reason;
    }

    /** Why the login was refused, or null. */
    public Component disconnectReason() {
        return disconnectReason;
    }
}
