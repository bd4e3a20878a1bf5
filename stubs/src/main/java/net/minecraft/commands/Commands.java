// Stand-in for Minecraft's command tree: the host's own /give, /kill and /tp, the commands mods register, and running a typed line.
package net.minecraft.commands;

import java.util.UUID;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Registers only /tp, /give and /kill of its own, far fewer than Minecraft's, and hands mods an
 * empty CommandBuildContext instead of taking one.
 */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(CommandSelection selection) {
        // /tp here takes one target player, then either three plain numbers or a UUID; Minecraft's
        // takes entity selectors and relative ~ or ^ coordinates.
        dispatcher.register(literal("tp").requires(source -> source.hasPermission(2))
                .then(argument("target", EntityArgument.player())
                        .then(argument("location", Commands::readPosition).executes(Commands::teleport))
                        .then(argument("destination", Commands::readUuid).executes(Commands::teleportToEntity))));
        // /give here takes a bare item id with no component data and a single player, where
        // Minecraft's accepts a selector of many players.
        dispatcher.register(literal("give").requires(source -> source.hasPermission(2))
                .then(argument("player", EntityArgument.player())
                        .then(argument("item", Commands::readId)
                                .executes(context -> give(context, 1))
                                .then(argument("count", IntegerArgumentType.integer(1, 6400))
                                        .executes(context -> give(context, IntegerArgumentType.getInteger(context, "count")))))));
        // /kill here takes no target and kills only the sender, who must be a player; Minecraft's
        // defaults to the sender but also accepts targets.
        dispatcher.register(literal("kill").requires(source -> source.hasPermission(2)).executes(context -> {
            ServerPlayer player = context.getSource().getPlayerOrException();
            player.setHealth(0.0f);
            context.getSource().sendSuccess(() -> Component.literal("Killed " + player.getGameProfile().getName()), true);
            return 1;
        }));
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() { }, selection);
    }

    /** A resource location such as minecraft:map, or map in the minecraft namespace. */
    private static ResourceLocation readId(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        ResourceLocation id = ResourceLocation.tryParse(reader.getString().substring(start, reader.getCursor()));
        if (id == null) throw new SimpleCommandExceptionType(Component.literal("Invalid ID")).create();
        return id;
    }

    /** Three coordinates, as in 12.5 64 -3.5. */
    private static Vec3 readPosition(StringReader reader) throws CommandSyntaxException {
        double[] xyz = new double[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0 && reader.canRead() && reader.peek() == ' ') reader.skip();
            try {
                xyz[i] = Double.parseDouble(reader.readUnquotedString());
            } catch (NumberFormatException e) {
                throw new SimpleCommandExceptionType(Component.literal("Incomplete position")).create();
            }
        }
        return new Vec3(xyz[0], xyz[1], xyz[2]);
    }

    /** An entity's UUID, as in 6f1c7a52-4d3e-4f63-9a8e-0d6f3f1b2c11. */
    private static UUID readUuid(StringReader reader) throws CommandSyntaxException {
        try {
            return UUID.fromString(reader.readUnquotedString());
        } catch (IllegalArgumentException e) {
            throw new SimpleCommandExceptionType(Component.literal("Invalid UUID")).create();
        }
    }

    /** To where the entity with that UUID is: a player anywhere, or an entity of the sender's level. */
    private static int teleportToEntity(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        UUID id = context.getArgument("destination", UUID.class);
        ServerPlayer player = EntityArgument.getPlayer(context, "target");
        Entity entity = context.getSource().getServer().getPlayerList().getPlayer(id);
        if (entity == null) entity = player.serverLevel().entities().stream().filter(e -> e.getUUID().equals(id)).findFirst().orElse(null);
        if (entity == null) throw new SimpleCommandExceptionType(Component.literal("No entity was found")).create();
        return teleport(context, player, entity.position());
    }

    private static int teleport(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return teleport(context, EntityArgument.getPlayer(context, "target"), context.getArgument("location", Vec3.class));
    }

    private static int teleport(CommandContext<CommandSourceStack> context, ServerPlayer player, Vec3 to) {
        player.teleportTo(to.x, to.y, to.z);
        context.getSource().sendSuccess(() -> Component.literal("Teleported " + player.getGameProfile().getName() + " to "
                + to.x + ", " + to.y + ", " + to.z), true);
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        ResourceLocation id = context.getArgument("item", ResourceLocation.class);
        Item item = BuiltInRegistries.ITEM.getValue(id);
        if (item == null) {
            context.getSource().sendFailure(Component.literal("Unknown item '" + id + "'"));
            return 0;
        }
        player.getInventory().add(new ItemStack(item, count));
        context.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + id.getPath() + "] to "
                + player.getGameProfile().getName()), true);
        return 1;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a typed command line (with or without its slash); errors go back to the source in red. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            // The whole Brigadier message, position context included, goes back as one red line;
            // Minecraft's sends the raw message and the marked input separately.
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
            e.printStackTrace();
        }
    }

    public enum CommandSelection {
        ALL,
        DEDICATED,
        INTEGRATED
    }
}
