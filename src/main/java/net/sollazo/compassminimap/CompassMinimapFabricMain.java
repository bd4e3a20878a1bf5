/*
 * Fabric's common entry point, which hands initialization to the loader-independent
 * CompassMinimap.init setup.
 */
package net.sollazo.compassminimap;

import net.fabricmc.api.ModInitializer;

public final class CompassMinimapFabricMain implements ModInitializer {
    @Override
    public void onInitialize() {
        CompassMinimap.init();
    }
}
