// Stand-in for Minecraft's client side of the login phase; the stand-in's login needs nothing from it.
package net.minecraft.client.multiplayer;

public class ClientHandshakePacketListenerImpl {
}
