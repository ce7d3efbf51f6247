// Brigadier 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package com.mojang.brigadier.context;

/**
 * Holds only the source, unlike Brigadier's, which also carries arguments.
 */
public final class CommandContext<S> {

    private final S source;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() { return source; }
}
