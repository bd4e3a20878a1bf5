// Stand-in for Brigadier: holds the command tree, and runs commands.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike Brigadier, this stub has no redirects, forks or parse results: execute parses and runs in
 * one step, throws the first error it meets, and takes the first full match in child order rather
 * than Brigadier's best-ranked parse.
 */
public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(() -> "Unknown or incomplete command, see below for error");
    private static final SimpleCommandExceptionType INCORRECT_ARGUMENT =
            new SimpleCommandExceptionType(() -> "Incorrect argument for command");

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** A node reached by consuming the whole input, with the arguments parsed on the way. */
    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Match<S> match = parse(root, input, 0, new LinkedHashMap<>(), source);
        return match.node().getCommand().run(new CommandContext<>(source, input, match.arguments()));
    }

    /**
     * Parses the input from cursor on, below node. For non-root nodes the cursor sits on the
     * space that separates the node's word from the next one (or at the end of the input).
     */
    private Match<S> parse(CommandNode<S> node, String input, int cursor, Map<String, Object> args, S source)
            throws CommandSyntaxException {
        boolean atRoot = node == root;
        if (cursor >= input.length()) {
            if (node.getCommand() != null) {
                return new Match<>(node, args);
            }
            throw UNKNOWN_COMMAND.create();
        }
        int start = atRoot ? cursor : cursor + 1;
        if (start >= input.length()) {
            throw atRoot ? UNKNOWN_COMMAND.create() : INCORRECT_ARGUMENT.create();
        }
        int end = input.indexOf(' ', start);
        if (end < 0) {
            end = input.length();
        }
        String word = input.substring(start, end);
        CommandSyntaxException firstError = null;

        // Brigadier lets a literal that matches the word shut out the sibling argument nodes; here
        // the arguments are still tried when the literal's branch fails.
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> && child.canUse(source) && child.getName().equals(word)) {
                try {
                    return parse(child, input, end, args, source);
                } catch (CommandSyntaxException e) {
                    firstError = firstError == null ? e : firstError;
                }
            }
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(input);
            reader.setCursor(start);
            Object value;
            try {
                value = argument.getType().parse(reader);
            } catch (CommandSyntaxException e) {
                if (!atRoot) {
                    firstError = firstError == null ? e : firstError;
                }
                continue;
            }
            int after = reader.getCursor();
            if (after == start || (after < input.length() && input.charAt(after) != ' ')) {
                continue;
            }
            Map<String, Object> withValue = new LinkedHashMap<>(args);
            withValue.put(argument.getName(), value);
            try {
                return parse(child, input, after, withValue, source);
            } catch (CommandSyntaxException e) {
                firstError = firstError == null ? e : firstError;
            }
        }
        if (firstError != null) {
            throw firstError;
        }
        throw atRoot ? UNKNOWN_COMMAND.create() : INCORRECT_ARGUMENT.create();
    }
}
