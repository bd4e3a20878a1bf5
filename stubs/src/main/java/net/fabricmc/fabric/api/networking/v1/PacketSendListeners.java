// Stand-in for the Fabric API's packet send callbacks; the stand-in's sends finish at once, so it holds nothing.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSendListeners {
}
