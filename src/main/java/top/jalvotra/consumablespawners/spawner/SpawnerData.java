/*
 * Holds one tracked spawner: its fixed world UUID and block coordinates, plus mutable wave counts,
 * a renewal flag, a dormant flag, an activation item and an in-memory last-spawn timestamp. A
 * record's identity is its location alone, so two records are equal and hash alike when world and
 * coordinates match, whatever their other state.
 */
package top.jalvotra.consumablespawners.spawner;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * 刷怪笼追踪数据
 *
 * <p>可变数据类，存放刷怪笼的实时状态。
 * 这是唯一的 spawner 数据载体，缓存、数据库与代码均使用此类。</p>
 */
public final class SpawnerData {

    private final UUID worldUuid;
    private final int x;
    private final int y;
    private final int z;

    private String spawnerType;
    private int wavesSpawned;
    /**
     * A negative value means the spawner is infinite (see isInfinite). Otherwise this is the wave
     * count at which the spawner is depleted.
     */
    private int maxWaves;
    private boolean renewable;
    private boolean dormant;
    private String activationItem;

    // 运行时缓存（非持久化）
    private transient long lastSpawnTime = 0L;

    public SpawnerData(
            UUID worldUuid, int x, int y, int z,
            String spawnerType, int wavesSpawned, int maxWaves,
            boolean renewable, boolean dormant, String activationItem) {
        this.worldUuid = worldUuid;
        this.x = x;
        this.y = y;
        this.z = z;
        this.spawnerType = spawnerType;
        this.wavesSpawned = wavesSpawned;
        this.maxWaves = maxWaves;
        this.renewable = renewable;
        this.dormant = dormant;
        this.activationItem = activationItem;
    }

    /**
     * 创建一个使用默认占位配置的休眠记录（从数据库加载时使用）
     */
    public static SpawnerData createDormant(UUID worldUuid, int x, int y, int z) {
        // These are placeholder values: maxWaves 0 and not renewable. The record is dormant, so
        // handleInteract replaces the type, item, waves and renewal when it activates it.
        return new SpawnerData(
                worldUuid, x, y, z,
                "UNKNOWN",  // 占位，激活后由 SpawnerManager 填充
                0, 0, false, true, "DIAMOND"
        );
    }

    public Location toLocation(World world) {
        return new Location(world, x, y, z);
    }

    public UUID getWorldUuid() { return worldUuid; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public String getSpawnerType() { return spawnerType; }
    public void setSpawnerType(String spawnerType) { this.spawnerType = spawnerType; }
    public int getWavesSpawned() { return wavesSpawned; }
    public void setWavesSpawned(int wavesSpawned) { this.wavesSpawned = wavesSpawned; }
    /**
     * For example, maxWaves 5 with 2 waves spawned leaves 3. Infinite spawners report
     * Integer.MAX_VALUE instead of a negative difference.
     */
    public int getWavesRemaining() { return isInfinite() ? Integer.MAX_VALUE : maxWaves - wavesSpawned; }
    public int getMaxWaves() { return maxWaves; }
    public void setMaxWaves(int maxWaves) { this.maxWaves = maxWaves; }
    public boolean isRenewable() { return renewable; }
    public void setRenewable(boolean renewable) { this.renewable = renewable; }
    public boolean isDormant() { return dormant; }
    public void setDormant(boolean dormant) { this.dormant = dormant; }
    public String getActivationItem() { return activationItem; }
    public void setActivationItem(String activationItem) { this.activationItem = activationItem; }
    public boolean isInfinite() { return maxWaves <= -1; }
    /**
     * A value of zero means no spawn has been seen since the record was created, and handleSpawn
     * treats that as the start of a new wave.
     */
    public long getLastSpawnTime() { return lastSpawnTime; }
    public void setLastSpawnTime(long lastSpawnTime) { this.lastSpawnTime = lastSpawnTime; }

    @Override
    public boolean equals(Object o) {
        // Only the world and coordinates are compared, so changing the other fields never alters
        // equality or the hash of a record used in a set or as a key.
        if (!(o instanceof SpawnerData that)) return false;
        return x == that.x && y == that.y && z == that.z
                && worldUuid.equals(that.worldUuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(worldUuid, x, y, z);
    }
}
