/**
 * Stand-in for Brigadier's CommandDispatcher: a tree of literals and typed arguments. execute walks
 * the space-separated words down the tree (literals first, then arguments whose type parses the
 * word) and runs the command of the node it ends on; a word that fits nowhere, a value its argument
 * type refuses, or an end without a command is a CommandSyntaxException, before anything runs.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        List<ArgumentBuilder<S, ?>> level = roots;
        ArgumentBuilder<S, ?> node = null;
        Map<String, Object> arguments = new HashMap<>();
        String trimmed = input.trim();
        for (String word : trimmed.isEmpty() ? new String[0] : trimmed.split(" +")) {
            ArgumentBuilder<S, ?> next = level.stream().filter(c -> c.isLiteral() && c.getName().equals(word)).findFirst().orElse(null);
            CommandSyntaxException refused = null;
            for (int i = 0; next == null && i < level.size(); i++) {
                ArgumentBuilder<S, ?> candidate = level.get(i);
                if (candidate.isLiteral()) continue;
                try {
                    arguments.put(candidate.getName(), candidate.parse(word));
                    next = candidate;
                } catch (CommandSyntaxException e) {
                    if (refused == null) refused = e;
                }
            }
            if (next == null) {
                throw refused != null ? refused : new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            node = next;
            level = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments, input));
    }
}
