// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package org.bukkit.entity;

public enum EntityType {
    ZOMBIE, SKELETON, SPIDER, CAVE_SPIDER, BLAZE, CREEPER
}
