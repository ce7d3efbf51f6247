// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

/**
 * 世界：方块真实保存在表中；UUID 由世界名导出，每次启动相同。
 */
public final class World {

    private final Server server;
    private final UUID uid;
    private final Map<List<Integer>, Block> blocks = new ConcurrentHashMap<>();

    World(Server server, String name) {
        this.server = server;
        // Derived from the name, so equal names give equal UUIDs, whereas Bukkit reads each
        // world's UID from its save data.
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUID() { return uid; }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), k -> new Block(this, x, y, z));
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    Collection<Block> getBlocks() {
        return blocks.values();
    }

    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        server.print("粒子 " + particle + " x" + count + " @ " + location);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("声音 " + sound + " @ " + location);
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        // Only prints a line, whereas Bukkit spawns an item entity and returns it.
        server.print("掉落 " + item.getAmount() + " " + item.getType() + " @ " + location);
    }
}
