// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package org.bukkit;

public enum Sound {
    BLOCK_BEACON_ACTIVATE, BLOCK_BEACON_DEACTIVATE, ENTITY_GENERIC_EXPLODE
}
