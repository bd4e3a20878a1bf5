/*
 * Builds an operator-only Brigadier command tree. The base command and its reload branch both look
 * up MapWallServer.current(). Each ends with result 0 when that lookup yields nothing. Otherwise
 * the base command prints the summary to the caller, while reload reports either the returned
 * error or the config path it read.
 */
package net.sollazo.compassminimap.mapwall;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class MapWallCommands {
    /** Permission level required for every /mapwall command. */
    private static final int OPERATOR = 2;

    private MapWallCommands() {
    }

    /**
     * Registers {@code /mapwall}, which shows a summary of the current settings,
     * and {@code /mapwall reload}, which reloads them from the config file.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("mapwall")
                .requires(source -> source.hasPermission(OPERATOR))
                // Shows the current settings summary.
                .executes(context -> {
                    MapWallServer server = MapWallServer.current();
                    // Without a current server the command sends no message and returns 0.
                    if (server == null) return 0;
                    // The summary is built once, before the supplier, so the lambda sends that
                    // same component.
                    Component summary = server.summary();
                    context.getSource().sendSuccess(() -> summary, false);
                    return 1;
                })
                .then(Commands.literal("reload").executes(context -> {
                    MapWallServer server = MapWallServer.current();
                    if (server == null) return 0;
                    String error = server.reload();
                    // A non-null result is error text, placed into the %s of the failure message.
                    if (error != null) {
                        context.getSource().sendFailure(Component.translatableWithFallback(
                                "compassminimap.mapwall.reload_failed",
                                "Map wall settings not reloaded, the old ones stay: %s", error));
                        return 0;
                    }
                    // Passing true also broadcasts the success to other operators and logs it,
                    // unlike the summary, which passes false and goes only to the caller.
                    context.getSource().sendSuccess(() -> Component.translatableWithFallback(
                            "compassminimap.mapwall.reloaded",
                            "Map wall settings reloaded from %s",
                            server.configPath().toString()), true);
                    return 1;
                }))
        );
    }
}
