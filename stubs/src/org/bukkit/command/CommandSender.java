// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package org.bukkit.command;

import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * 命令发送者（控制台或玩家）：消息以纯文本打印；未注册的权限默认归 OP 所有。
 */
public class CommandSender {

    private final String name;
    private final Consumer<String> out;
    private boolean op;

    public CommandSender(String name, boolean op, Consumer<String> out) {
        this.name = name;
        this.op = op;
        this.out = out;
    }

    public void sendMessage(Component message) {
        out.accept("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    /**
     * Returns op for every node, whereas Bukkit also honours declared defaults and attachments.
     */
    public boolean hasPermission(String permission) { return op; }
    public void setOp(boolean op) { this.op = op; }
}
