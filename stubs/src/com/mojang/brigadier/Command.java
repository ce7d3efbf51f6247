// Brigadier 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {

    int SINGLE_SUCCESS = 1;

    int run(CommandContext<S> context);
}
