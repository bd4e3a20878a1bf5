/*
 * Client-only Fabric entry point that hands client initialization to CompassMinimapClient.init,
 * just as the common entry delegates.
 */
package net.sollazo.compassminimap.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class CompassMinimapFabric implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        CompassMinimapClient.init();
    }
}
