package net.sollazo.compassminimap.mapwall;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

public final class MapWallCommands {
    /** Permission level required for every /mapwall command. */
    private static final int OPERATOR = 2;

    private MapWallCommands() {
    }

    /**
     * Registers {@code /mapwall}, which shows a summary of the current settings,
     * and {@code /mapwall reload}, which reloads them from the config file.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("mapwall")
                .requires(source -> source.method_9259(OPERATOR))
                // Shows the current settings summary.
                .executes(context -> {
                    MapWallServer server = MapWallServer.current();
                    // Without a running map wall server the command fails with no message to the
                    // sender.
                    if (server == null) return 0;
                    // The summary is built once, before the message supplier is created.
                    class_2561 summary = server.summary();
                    context.getSource().method_9226(() -> summary, false);
                    return 1;
                })
                .then(class_2170.method_9247("reload").executes(context -> {
                    MapWallServer server = MapWallServer.current();
                    if (server == null) return 0;
                    // A non-null result is the error text. The command then reports it and returns
                    // 0.
                    String error = server.reload();
                    if (error != null) {
                        context.getSource().method_9213(class_2561.method_48322(
                                "compassminimap.mapwall.reload_failed",
                                "Map wall settings not reloaded, the old ones stay: %s", error));
                        return 0;
                    }
                    // On success the message names the config path that was read.
                    context.getSource().method_9226(() -> class_2561.method_48322(
                            "compassminimap.mapwall.reloaded",
                            "Map wall settings reloaded from %s",
                            server.configPath().toString()), true);
                    return 1;
                }))
        );
    }
}
