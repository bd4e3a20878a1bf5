// Stand-in for Forge's ClientCommandHandler: the client-side command dispatcher, filled by posting RegisterClientCommandsEvent.
package net.minecraftforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;

public final class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> dispatcher;

    private ClientCommandHandler() {
    }

    /** Builds a fresh dispatcher and lets the listeners register their commands (done on each login). */
    public static synchronized CommandDispatcher<CommandSourceStack> init() {
        CommandDispatcher<CommandSourceStack> fresh = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(fresh));
        dispatcher = fresh;
        return fresh;
    }

    private static synchronized CommandDispatcher<CommandSourceStack> dispatcher() {
        return dispatcher == null ? init() : dispatcher;
    }

    /**
     * Runs a command (without its slash) when its first word is a client command; false when it
     * is not, so it goes to the server. A syntax error is shown in the chat.
     */
    public static boolean runCommand(String command) {
        CommandDispatcher<CommandSourceStack> commands = dispatcher();
        String first = command.split(" ", 2)[0];
        if (commands.getRoot().getChild(first) == null) return false;
        try {
            commands.execute(command, new ClientCommandSourceStack());
        } catch (CommandSyntaxException e) {
            Minecraft.getInstance().gui.getChat()
                    .addMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
        }
        return true;
    }
}
