/*
 * Forge entry point that stores the mod event bus, runs shared setup, then runs client setup only
 * on the physical client.
 */
package net.sollazo.compassminimap.client;

import net.sollazo.compassminimap.CompassMinimap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("compassminimap")
public final class CompassMinimapForge {
    /**
     * Assigned in the constructor, so modBus() returns null before Forge constructs this class.
     */
    private static IEventBus modBus;

    public CompassMinimapForge() {
        modBus = FMLJavaModLoadingContext.get().getModEventBus();

        CompassMinimap.init();

        // Dedicated servers stop here, so client-only setup never runs there.
        if (FMLEnvironment.dist != Dist.CLIENT) return;

        CompassMinimapClient.init();
    }

    public static IEventBus modBus() {
        return modBus;
    }
}
