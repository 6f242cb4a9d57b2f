/** Stand-in for Brigadier's LiteralArgumentBuilder: a fixed word. */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    protected LiteralArgumentBuilder(String literal) {
        super(literal);
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public boolean isLiteral() {
        return true;
    }

    @Override
    public Object parse(String word) throws CommandSyntaxException {
        // Exact, case-sensitive word match here; real Brigadier builders lack parse, and built
        // literal nodes match instead.
        if (!getName().equals(word)) throw new CommandSyntaxException("Expected '" + getName() + "', found '" + word + "'");
        return word;
    }
}
