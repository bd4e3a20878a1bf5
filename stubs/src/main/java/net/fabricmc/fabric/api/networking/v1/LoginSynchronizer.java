// Stand-in for the Fabric API's login synchronizer; the stand-in's login runs in one go, so it holds nothing.
package net.fabricmc.fabric.api.networking.v1;

public interface LoginSynchronizer {
}
