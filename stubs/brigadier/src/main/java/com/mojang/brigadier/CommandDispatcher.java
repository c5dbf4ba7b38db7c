// Stand-in for Mojang's brigadier command library, as the game ships it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/**
 * Holds the command tree and runs typed commands. Only literal paths are parsed: the words of the
 * input, split at single spaces, are followed down the tree.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        int cursor = 0;
        // Follows one literal per word; a word no child matches stops the walk there.
        while (cursor < input.length()) {
            int end = input.indexOf(' ', cursor);
            if (end < 0) end = input.length();
            CommandNode<S> next = node.getChild(input.substring(cursor, end));
            // A node the source may not use is as good as missing.
            if (next == null || !next.canUse(source)) {
                throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", input, cursor);
            }
            node = next;
            cursor = end == input.length() ? end : end + 1;
        }
        if (node == root || node.getCommand() == null) throw new CommandSyntaxException("Unknown command", input, cursor);
        return node.getCommand().run(new CommandContext<>(source));
    }
}
