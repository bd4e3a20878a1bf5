/*
 * Entry point the mod loader constructs with the mod event bus; it stores that bus for static
 * lookup, runs shared setup on every side, then runs client setup only on the physical client.
 */
package net.sollazo.compassminimap.client;

import net.sollazo.compassminimap.CompassMinimap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

@Mod("compassminimap")
public final class CompassMinimapNeoForge {
    // 构造时保存模组总线，供其他代码通过 modBus() 获取。
    private static IEventBus modBus;

    public CompassMinimapNeoForge(IEventBus modEventBus) {
        modBus = modEventBus;
        CompassMinimap.init();
        // 非客户端物理端尽早返回，不要接触客户端代码
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        CompassMinimapClient.init();
    }

    /**
     * Returns null until the constructor has run.
     */
    public static IEventBus modBus() { return modBus; }
}
