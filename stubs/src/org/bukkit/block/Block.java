// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;

public final class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private volatile Material type = Material.AIR;
    private volatile EntityType spawnedType;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() { return type; }

    public void setType(Material type, boolean applyPhysics) {
        this.type = type;
    }

    /** 替身宿主用：设置刷怪笼方块的生成类型 */
    public void setSpawnedType(EntityType spawnedType) {
        this.spawnedType = spawnedType;
    }

    public CreatureSpawner getState() {
        // Always a spawner state whatever the type, whereas Bukkit gives other blocks a plain
        // BlockState.
        return new CreatureSpawner(spawnedType);
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
