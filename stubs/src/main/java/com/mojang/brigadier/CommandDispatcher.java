// Stand-in of the host: the command tree; parses a typed line and runs the deepest node's command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the line (words split by single spaces) and runs the command it reaches. */
    public int execute(String line, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(line);
        Map<String, Object> args = new HashMap<>();
        String[] error = {null};
        int[] errorAt = {-1};
        // Parsing checks no node requirement, whereas real Brigadier drops nodes the source may
        // not use, so here every registered branch can be reached by any source.
        CommandNode<S> target = parse(root, reader, args, error, errorAt);
        if (target == null) {
            throw new CommandSyntaxException(error[0]);
        }
        return target.getCommand().run(new CommandContext<>(source, args));
    }

    /** Walks down from the node; the node whose command runs, or null with the deepest error. */
    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, Map<String, Object> args, String[] error,
            int[] errorAt) {
        String line = reader.getString();
        if (!reader.canRead()) {
            if (node.getCommand() != null) {
                return node;
            }
            fail(error, errorAt, line.length(), "Incomplete command: " + line);
            return null;
        }
        int start = reader.getCursor();
        if (node != root) {
            if (reader.peek() != ' ') {
                fail(error, errorAt, start, "Unknown command: " + line);
                return null;
            }
            reader.skip();
            start++;
        }
        List<CommandNode<S>> order = new ArrayList<>();
        node.getChildren().stream().filter(c -> c instanceof LiteralCommandNode).forEach(order::add);
        node.getChildren().stream().filter(c -> !(c instanceof LiteralCommandNode)).forEach(order::add);
        for (CommandNode<S> child : order) {
            reader.setCursor(start);
            Object value = null;
            if (child instanceof LiteralCommandNode<S> lit) {
                if (!reader.readUnquotedString().equals(lit.getLiteral())) {
                    continue;
                }
            } else {
                try {
                    value = ((ArgumentCommandNode<S, ?>) child).getType().parse(reader);
                } catch (CommandSyntaxException e) {
                    fail(error, errorAt, start, e.getMessage());
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    fail(error, errorAt, start, "Invalid argument: " + line);
                    continue;
                }
            }
            Map<String, Object> childArgs = new HashMap<>(args);
            if (value != null) {
                childArgs.put(child.getName(), value);
            }
            CommandNode<S> found = parse(child, reader, childArgs, error, errorAt);
            if (found != null) {
                args.putAll(childArgs);
                return found;
            }
        }
        fail(error, errorAt, start, "Unknown command: " + line);
        return null;
    }

    private static void fail(String[] error, int[] errorAt, int at, String message) {
        if (at > errorAt[0]) {
            errorAt[0] = at;
            error[0] = message;
        }
    }
}
