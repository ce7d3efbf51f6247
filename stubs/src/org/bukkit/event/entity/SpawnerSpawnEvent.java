// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;

/**
 * Only location and type; Bukkit's also gives the entity and getSpawner.
 */
public final class SpawnerSpawnEvent extends Event {

    private final Location location;
    private final EntityType entityType;

    public SpawnerSpawnEvent(Location location, EntityType entityType) {
        this.location = location;
        this.entityType = entityType;
    }

    public Location getLocation() { return location; }
    public EntityType getEntityType() { return entityType; }
}
