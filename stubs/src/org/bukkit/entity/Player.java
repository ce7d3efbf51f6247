// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package org.bukkit.entity;

import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

public final class Player extends CommandSender {

    private Block target;

    public Player(String name, Consumer<String> out) {
        super(name, true, out);
    }

    /** 替身宿主用：玩家此刻注视的方块 */
    public void lookAt(Block target) {
        this.target = target;
    }

    public Block getTargetBlockExact(int maxDistance) {
        // Ignores maxDistance, so any non-air target counts at any range.
        return target == null || target.getType() == Material.AIR ? null : target;
    }
}
