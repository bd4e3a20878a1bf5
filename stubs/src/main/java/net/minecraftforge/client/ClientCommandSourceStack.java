// Stand-in for Forge's ClientCommandSourceStack: the source of a client command; its replies go to the local chat.
package net.minecraftforge.client;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public class ClientCommandSourceStack extends CommandSourceStack {
    public ClientCommandSourceStack() {
        super(null, null, 0);
    }

    @Override
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        Minecraft.getInstance().gui.getChat().addMessage(message.get());
    }

    @Override
    public void sendFailure(Component message) {
        Minecraft.getInstance().gui.getChat().addMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
