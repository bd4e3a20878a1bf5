// Stand-in for Brigadier: the error raised when a command cannot be parsed or run.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;

    public CommandSyntaxException(Message message) {
        super(message.getString());
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message.getString();
    }
}
