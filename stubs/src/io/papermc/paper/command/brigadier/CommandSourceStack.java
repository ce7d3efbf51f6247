// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

/**
 * Holds only a sender, whereas Paper's is an interface.
 */
public final class CommandSourceStack {

    private final CommandSender sender;

    public CommandSourceStack(CommandSender sender) {
        this.sender = sender;
    }

    public CommandSender getSender() { return sender; }
}
