// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package org.bukkit.block;

import org.bukkit.entity.EntityType;

/** 刷怪笼方块状态的快照 */
public final class CreatureSpawner {

    private final EntityType spawnedType;

    CreatureSpawner(EntityType spawnedType) {
        this.spawnedType = spawnedType;
    }

    public EntityType getSpawnedType() { return spawnedType; }
}
