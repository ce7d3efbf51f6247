// Brigadier 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.Map;
import java.util.function.Predicate;

public final class LiteralCommandNode<S> {

    private final String literal;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final Map<String, LiteralCommandNode<S>> children;

    public LiteralCommandNode(String literal, Predicate<S> requirement, Command<S> command,
                              Map<String, LiteralCommandNode<S>> children) {
        this.literal = literal;
        this.requirement = requirement;
        this.command = command;
        // Children are frozen when the node is built, whereas Brigadier nodes can still gain
        // children later through addChild.
        this.children = Map.copyOf(children);
    }

    public String getLiteral() { return literal; }
    public boolean canUse(S source) { return requirement.test(source); }
    public Command<S> getCommand() { return command; }
    public LiteralCommandNode<S> getChild(String name) { return children.get(name); }
}
