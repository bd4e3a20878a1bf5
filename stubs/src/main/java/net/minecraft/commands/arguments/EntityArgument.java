// Stand-in for Minecraft's entity argument: one online player by name (or @s for the sender).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
            new SimpleCommandExceptionType(Component.literal("No player was found"));

    /** The name (or @s) a command was given. */
    public record Selector(String name) {
    }

    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            return new Selector("@" + reader.readUnquotedString());
        }
        return new Selector(reader.readUnquotedString());
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Selector selector = context.getArgument(name, Selector.class);
        CommandSourceStack source = context.getSource();
        // Only @s counts as a selector here, and any other name, @p and @a included, is looked up
        // as a player name; Minecraft resolves the full selector syntax and UUIDs.
        ServerPlayer player = selector.name().equals("@s") ? source.getPlayer()
                : source.getServer().getPlayerList().getPlayerByName(selector.name());
        if (player == null) throw NO_PLAYERS_FOUND.create();
        return player;
    }
}
