/*
 * Holds a block's world UUID and integer coordinates as an immutable cache key whose record
 * equality compares all four components.
 */
package top.jalvotra.consumablespawners.spawner;

/**
 * 方块坐标，作为刷怪笼缓存的键
 *
 * @param worldUuid 世界 UUID 字符串
 */
public record BlockPosition(String worldUuid, int x, int y, int z) {

    /**
     * 与另一坐标之间距离的平方
     */
    public double distanceSquared(BlockPosition other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
