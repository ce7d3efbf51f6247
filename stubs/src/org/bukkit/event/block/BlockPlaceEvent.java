// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/**
 * Only the block; Bukkit's also gives player, hand and item.
 */
public final class BlockPlaceEvent extends Event {

    private final Block block;

    public BlockPlaceEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() { return block; }
}
