// Stand-in for Mojang's brigadier command library, as the game ships it.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class SimpleCommandExceptionType implements CommandExceptionType {
    private final Message message;

    public SimpleCommandExceptionType(Message message) {
        this.message = message;
    }

    public CommandSyntaxException create() {
        return new CommandSyntaxException(this, message);
    }

    /** The stand-in takes the input and cursor directly, where brigadier takes its string reader. */
    public CommandSyntaxException createWithContext(String input, int cursor) {
        return new CommandSyntaxException(this, message, input, cursor);
    }
}
