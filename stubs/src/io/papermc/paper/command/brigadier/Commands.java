// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

/**
 * 命令注册器：按名称与别名保存根节点，并像 Paper 一样分派输入的命令行。
 */
public final class Commands {

    private final Map<String, LiteralCommandNode<CommandSourceStack>> roots = new HashMap<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public void register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases) {
        // This stub discards the description, whereas Paper uses it for the command's help entry.
        roots.put(node.getLiteral(), node);
        aliases.forEach(alias -> roots.put(alias, node));
    }

    /** 替身宿主用：分派一行命令（不含斜杠） */
    public void dispatch(CommandSender sender, String line) {
        CommandSourceStack source = new CommandSourceStack(sender);
        String[] words = line.trim().split("\\s+");
        LiteralCommandNode<CommandSourceStack> node = roots.get(words[0]);
        String error = node == null || !node.canUse(source) ? "Unknown or incomplete command. See below for error" : null;
        for (int i = 1; error == null && i < words.length; i++) {
            node = node.getChild(words[i]);
            if (node == null || !node.canUse(source)) error = "Incorrect argument for command";
        }
        if (error == null && node.getCommand() == null) error = "Unknown or incomplete command. See below for error";
        if (error == null) {
            node.getCommand().run(new CommandContext<>(source));
            return;
        }
        sender.sendMessage(Component.text(error));
        // The marker always goes after the whole trimmed line, whereas the server places it where
        // parsing stopped.
        sender.sendMessage(Component.text(line.trim() + "<--[HERE]"));
    }
}
