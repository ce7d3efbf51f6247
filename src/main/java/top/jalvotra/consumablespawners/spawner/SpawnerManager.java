/*
 * Tracks spawners in a concurrent cache keyed by block position and counts spawn waves for each
 * one. When a spawner reaches its wave limit, it goes dormant if renewable, or its block is
 * removed if not. At startup, loadAllSpawners fills the cache with dormant locations from the
 * database; only dormant spawners get rows, and activation deletes the row. handleSpawn finds the
 * nearest cached spawner or auto-registers one, then counts a wave only after a gap longer than
 * the configured cycle threshold, and passes depletion to the region scheduler. handleInteract
 * wakes a dormant spawner when the player holds the configured item, using up one of it.
 */
package top.jalvotra.consumablespawners.spawner;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

import top.jalvotra.consumablespawners.ConsumableSpawners;
import top.jalvotra.consumablespawners.config.ConfigManager;

/**
 * 可消耗刷怪笼管理器
 *
 * <p>核心区块/实体交互逻辑，基于 Paper 事件和 Scheduler API。</p>
 *
 * <p>工作流程：</p>
 * <ol>
 *   <li>刷怪笼注册 → 按实体类型从配置读取波数等设置</li>
 *   <li>生怪计数 → 到规定波数后休眠/销毁刷怪笼</li>
 *   <li>玩家右键激活 → 需要手持特定材料</li>
 * </ol>
 */
public final class SpawnerManager {

    /** 生怪位置与刷怪笼之间的最大匹配距离 */
    private static final double SPAWN_RANGE = 16.0;

    private final ConsumableSpawners plugin;

    /** 已追踪刷怪笼（激活中与休眠中）的缓存 */
    private final Map<BlockPosition, SpawnerData> spawnerCache;
    /**
     * Set by shutdown. Depletion tasks already queued on the region scheduler check this flag and
     * then do nothing.
     */
    private boolean shuttingDown;

    public SpawnerManager(ConsumableSpawners plugin) {
        this.plugin = plugin;
        this.spawnerCache = new ConcurrentHashMap<>();
    }

    // ==================== 启动时加载 ====================

    /**
     * 从数据库加载所有休眠刷怪笼到缓存
     */
    public void loadAllSpawners() {
        // The callback runs on the async database thread, which is one reason the cache is a
        // ConcurrentHashMap.
        plugin.getDatabaseManager()
                .queryAsync("SELECT world_uuid, x, y, z, dormant FROM consumable_spawners")
                .thenAccept(rows -> {
                    int count = 0;
                    for (Object[] row : rows) {
                        try {
                            UUID worldUuid = UUID.fromString((String) row[0]);
                            int x = ((Number) row[1]).intValue();
                            int y = ((Number) row[2]).intValue();
                            int z = ((Number) row[3]).intValue();
                            // The column may come back as a number or as a Boolean depending on
                            // the database; toBoolean handles both.
                            boolean dormant = toBoolean(row[4]);

                            // Rows not marked dormant are skipped. Each loaded record is a
                            // placeholder until activation fills in its type and waves. A row that
                            // fails to parse is logged, and the loop moves on.
                            if (dormant) {
                                SpawnerData data = SpawnerData.createDormant(worldUuid, x, y, z);
                                spawnerCache.put(new BlockPosition(worldUuid.toString(), x, y, z), data);
                                count++;
                            }
                        } catch (Exception e) {
                            plugin.getLogger().log(
                                    Level.WARNING, "读取刷怪笼数据失败", e);
                        }
                    }
                    plugin.getLogger().info("已加载 " + count + " 个休眠刷怪笼");
                })
                .exceptionally(ex -> {
                    plugin.getLogger().log(Level.SEVERE, "加载刷怪笼数据失败", ex);
                    return null;
                });
    }

    // ==================== 事件处理 ====================

    /**
     * 注册新放置的刷怪笼
     */
    public void registerSpawner(Location location) {
        World world = location.getWorld();
        if (world == null) return;

        BlockPosition key = keyFromLocation(location);
        // A block that is already tracked is left alone, so calling this again doesn't reset its
        // wave count.
        if (spawnerCache.containsKey(key)) return;

        if (location.getBlock().getType() != Material.SPAWNER) return;

        // The block state supplies the mob type. A spawner with no type set is not tracked.
        CreatureSpawner state = (CreatureSpawner) location.getBlock().getState();
        EntityType spawnedType = state.getSpawnedType();
        if (spawnedType == null) return;

        String entityType = spawnedType.name();
        ConfigManager.SpawnerConfig config = resolveConfig(entityType);

        // Settings for the specific entity take priority; otherwise the spawner gets 5 waves, is
        // not renewable, and is activated with DIAMOND.
        int waves = config.getWaves().orElse(5);
        boolean renewable = config.getRenewable().orElse(false);
        String activationItem = config.getActivationItem().orElse("DIAMOND");

        // A newly registered spawner starts active, with zero waves spawned.
        SpawnerData data = new SpawnerData(
                world.getUID(), location.getBlockX(), location.getBlockY(), location.getBlockZ(),
                entityType, 0, waves, renewable, false, activationItem
        );

        spawnerCache.put(key, data);
        // The new record is not dormant, so this call writes nothing. A row appears only once the
        // spawner goes dormant.
        saveDormantToDatabase(data);
    }

    /**
     * 注销被破坏的刷怪笼
     */
    public void unregisterSpawner(Location location) {
        BlockPosition key = keyFromLocation(location);
        // The database delete is issued only if the block was being tracked.
        SpawnerData removed = spawnerCache.remove(key);
        if (removed != null) {
            removeFromDatabase(removed);
        }
    }

    /**
     * 处理刷怪笼生怪事件
     *
     * @param spawnLocation       生成的位置
     * @param spawningEntityType  生成的实体类型名（如 "ZOMBIE"）
     * @return true 表示取消此次生怪
     */
    public boolean handleSpawn(Location spawnLocation, String spawningEntityType) {
        // 查找附近的刷怪笼
        BlockPosition spawnPos = keyFromLocation(spawnLocation);
        // A spawn counts against the closest tracked spawner in the same world within 16 blocks,
        // which need not be the spawner that produced the mob.
        BlockPosition nearest = findNearestSpawner(spawnPos, SPAWN_RANGE);
        SpawnerData data = nearest != null ? spawnerCache.get(nearest) : null;

        // 若缓存中未追踪 → 尝试自动注册附近的刷怪笼
        if (data == null) {
            data = tryAutoRegister(spawnLocation, spawningEntityType);
            // Returning false lets spawns with no spawner in reach go ahead unchanged.
            if (data == null) return false;
        }

        // 休眠中不生怪
        if (data.isDormant()) return true;
        // 无限模式不计波
        if (data.isInfinite()) return false;

        // Every spawn updates the timestamp, so a run of spawns with gaps at or below the
        // threshold counts as one wave. For example, with a 10,000 ms threshold, spawns at 1,000,
        // 5,000 and 9,000 ms form one wave (the first counts because lastSpawn is 0), and a spawn
        // at 20,000 ms (gap 11,000) starts the next.
        long now = System.currentTimeMillis();
        long lastSpawn = data.getLastSpawnTime();
        long threshold = plugin.getConfigManager().getCycleThresholdMs();

        // The gap must be strictly greater than the threshold; a gap exactly equal to it still
        // counts as the same wave.
        boolean isNewCycle = lastSpawn == 0L || (now - lastSpawn) > threshold;
        data.setLastSpawnTime(now);

        if (!isNewCycle) {
            return false; // 未超过阈值，不计波但允许生怪
        }

        // For example, with maxWaves 5, the fifth counted wave brings wavesSpawned to 5 and
        // triggers depletion. That wave's mobs still spawn, because the method returns false.
        int spawned = data.getWavesSpawned() + 1;
        data.setWavesSpawned(spawned);

        // 到规定波数 → 休眠或销毁
        if (spawned >= data.getMaxWaves()) {
            SpawnerData finalData = data;
            Location blockLoc = data.toLocation(Bukkit.getWorld(data.getWorldUuid()));
            if (blockLoc != null) {
                // Depletion changes blocks and plays effects, so it runs on the region scheduler
                // thread that owns the spawner's location rather than on the thread delivering the
                // spawn.
                plugin.getServer().getRegionScheduler().run(plugin, blockLoc,
                        task -> handleDepleted(finalData, blockLoc));
            }
        }

        return false;
    }

    /**
     * 处理刷怪笼耗尽（休眠/销毁）
     */
    private void handleDepleted(SpawnerData data, Location blockLoc) {
        // Skipped once shutdown has started, because the cache has already been cleared.
        if (shuttingDown) return;

        if (data.isRenewable()) {
            // A renewable spawner keeps its block and its cache entry, but goes dormant with its
            // count reset. It now gets a database row, so it is reloaded as dormant after a
            // restart.
            data.setDormant(true);
            data.setWavesSpawned(0);
            saveDormantToDatabase(data);

            blockLoc.getWorld().spawnParticle(
                    Particle.PORTAL,
                    blockLoc.clone().add(0.5, 0.5, 0.5),
                    30, 0.5, 0.5, 0.5, 0.1
            );
            blockLoc.getWorld().playSound(blockLoc, Sound.BLOCK_BEACON_DEACTIVATE, 1.0f, 0.5f);
        } else {
            destroySpawner(data, blockLoc);
        }
    }

    /**
     * 销毁刷怪笼（不可再生）
     */
    private void destroySpawner(SpawnerData data, Location blockLoc) {
        World world = blockLoc.getWorld();

        // No database delete is needed here, because an active spawner has no row: registration
        // writes none, and activation deletes the row.
        spawnerCache.remove(keyFromData(data));

        // 替换为空气（不触发物理更新）
        world.getBlockAt(blockLoc).setType(Material.AIR, false);

        world.spawnParticle(
                Particle.EXPLOSION,
                blockLoc.clone().add(0.5, 0.5, 0.5),
                20, 0.3, 0.3, 0.3, 0.05
        );
        world.spawnParticle(
                Particle.LAVA,
                blockLoc.clone().add(0.5, 0.5, 0.5),
                10, 0.3, 0.3, 0.3, 0.01
        );
        world.playSound(blockLoc, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 0.8f);

        // The destroyed spawner drops three experience bottles at the centre of its block.
        world.dropItemNaturally(
                blockLoc.clone().add(0.5, 0.5, 0.5),
                new ItemStack(Material.EXPERIENCE_BOTTLE, 3)
        );
    }

    /**
     * 处理玩家交互事件 — 激活休眠刷怪笼
     *
     * @param event Bukkit 交互事件
     * @return true 表示已处理对休眠刷怪笼的交互（激活或提示）
     */
    public boolean handleInteract(PlayerInteractEvent event) {
        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null || clickedBlock.getType() != Material.SPAWNER) {
            return false;
        }

        Location loc = clickedBlock.getLocation();
        BlockPosition key = keyFromLocation(loc);
        // Only tracked spawners that are dormant are handled here; clicks on active or untracked
        // spawners fall through to normal behaviour.
        SpawnerData data = spawnerCache.get(key);

        // 不追踪或未休眠 → 不处理
        if (data == null || !data.isDormant()) {
            return false;
        }

        Player player = event.getPlayer();

        // 按实体类型读取激活配置
        CreatureSpawner state = (CreatureSpawner) clickedBlock.getState();
        EntityType spawnedType = state.getSpawnedType();
        if (spawnedType == null) return false;
        String entityType = spawnedType.name();
        ConfigManager.SpawnerConfig config = resolveConfig(entityType);
        String activationItem = config.getActivationItem().orElse("DIAMOND");
        // Waves come from the entity config or the configured default and are read at this moment,
        // not taken from the stored record, so config changes take effect on each activation.
        int maxWaves = config.getWaves().orElse(plugin.getConfigManager().getDefaultWaves());
        boolean renewable = config.getRenewable().orElse(false);

        // 检查手持物品
        ItemStack item = event.getItem();
        // The held item's Material name is compared without regard to case, so "diamond" matches
        // DIAMOND. Returning true after only showing a hint still marks the click as handled.
        if (item == null || !item.getType().name().equalsIgnoreCase(activationItem)) {
            player.sendMessage(
                    Component.text("这个刷怪笼已休眠，使用 " + activationItem + " 激活它", NamedTextColor.YELLOW)
            );
            return true;
        }

        // 消耗激活材料
        item.setAmount(item.getAmount() - 1);

        // The record is updated in place from the current config and restarted at zero waves,
        // replacing the placeholder values that a loaded dormant record carries.
        data.setSpawnerType(entityType);
        data.setActivationItem(activationItem);
        data.setMaxWaves(maxWaves);
        data.setRenewable(renewable);
        data.setDormant(false);
        data.setWavesSpawned(0);

        // Active spawners are not stored, so the dormant row is deleted. If the server restarts
        // before the next depletion, the block stays untracked until a spawn auto-registers it.
        removeFromDatabase(data);

        // 视觉/听觉效果
        loc.getWorld().spawnParticle(
                Particle.END_ROD,
                loc.clone().add(0.5, 0.5, 0.5),
                40, 0.4, 0.4, 0.4, 0.05
        );
        loc.getWorld().playSound(loc, Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.2f);

        player.sendMessage(Component.text("刷怪笼已激活！剩余波数: " + maxWaves, NamedTextColor.GREEN));

        return true;
    }

    // ==================== 辅助方法 ====================

    private BlockPosition findNearestSpawner(BlockPosition spawnPos, double maxDistance) {
        BlockPosition nearest = null;
        // Squared distances avoid a square root; a 16-block range gives a limit of 256. Only a
        // strictly closer entry replaces the current best, so a tie keeps whichever was iterated
        // first.
        double nearestDist = maxDistance * maxDistance;

        for (BlockPosition key : spawnerCache.keySet()) {
            if (!key.worldUuid().equals(spawnPos.worldUuid())) continue;
            double dist = spawnPos.distanceSquared(key);
            // The get check skips keys that another thread removed between iterating the key set
            // and looking the key up.
            if (dist < nearestDist && spawnerCache.get(key) != null) {
                nearestDist = dist;
                nearest = key;
            }
        }
        return nearest;
    }

    /**
     * 尝试自动注册生成位置附近的刷怪笼
     *
     * <p>当缓存未追踪时触发，搜索生成位置周围的方块。</p>
     *
     * @param spawnLocation 生成位置
     * @param entityType    生成的实体类型
     * @return 注册成功的 SpawnerData，失败返回 null
     */
    private SpawnerData tryAutoRegister(Location spawnLocation, String entityType) {
        World world = spawnLocation.getWorld();
        if (world == null) return null;

        int bx = spawnLocation.getBlockX();
        int by = spawnLocation.getBlockY();
        int bz = spawnLocation.getBlockZ();

        // 搜索周围区域内的未追踪刷怪笼方块
        for (int dx = -4; dx <= 4; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -4; dz <= 4; dz++) {
                    int wx = bx + dx, wy = by + dy, wz = bz + dz;
                    BlockPosition key = new BlockPosition(world.getUID().toString(), wx, wy, wz);

                    if (!spawnerCache.containsKey(key)
                            && world.getBlockAt(wx, wy, wz).getType() == Material.SPAWNER) {
                        // 找到一个未追踪的刷怪笼方块，执行自动注册
                        registerSpawner(new Location(world, wx, wy, wz));
                        // registerSpawner can decline, for example for a spawner with no mob type,
                        // so the cache is read again and the scan continues if nothing was added.
                        SpawnerData newData = spawnerCache.get(key);
                        if (newData != null) {
                            return newData;
                        }
                    }
                }
            }
        }
        return null;
    }

    private ConfigManager.SpawnerConfig resolveConfig(String entityType) {
        return plugin.getConfigManager().getSpawnerConfig(entityType);
    }

    private void saveDormantToDatabase(SpawnerData data) {
        // Active records are never written; only dormant ones are saved.
        if (!data.isDormant()) return;
        // Insert-ignore relies on the table's unique location key, so saving a spawner that is
        // already stored still leaves just one row. The future is not awaited, and failures are
        // only logged by executeAsync.
        plugin.getDatabaseManager().executeAsync(
                plugin.getDatabaseManager().insertIgnoreSql(
                        "consumable_spawners",
                        "(world_uuid, x, y, z, dormant) VALUES (?, ?, ?, ?, ?)"
                ),
                data.getWorldUuid().toString(),
                data.getX(), data.getY(), data.getZ(),
                true
        );
    }

    private void removeFromDatabase(SpawnerData data) {
        plugin.getDatabaseManager().executeAsync(
                "DELETE FROM consumable_spawners WHERE world_uuid = ? AND x = ? AND y = ? AND z = ?",
                data.getWorldUuid().toString(),
                data.getX(), data.getY(), data.getZ()
        );
    }

    private static BlockPosition keyFromData(SpawnerData data) {
        return new BlockPosition(data.getWorldUuid().toString(),
                data.getX(), data.getY(), data.getZ());
    }

    private static BlockPosition keyFromLocation(Location loc) {
        return new BlockPosition(loc.getWorld().getUID().toString(),
                loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    /**
     * A null or any other type is read as not dormant.
     */
    private static boolean toBoolean(Object obj) {
        if (obj instanceof Boolean b) return b;
        if (obj instanceof Number n) return n.intValue() != 0;
        return false;
    }

    // ==================== 数据访问（命令用）====================

    public boolean isTracked(Location location) {
        return spawnerCache.containsKey(keyFromLocation(location));
    }

    public Optional<SpawnerData> getSpawnerData(Location location) {
        return Optional.ofNullable(spawnerCache.get(keyFromLocation(location)));
    }

    public int getTrackedCount() {
        return spawnerCache.size();
    }

    /**
     * Clears every record, active ones included, then reloads the dormant rows asynchronously.
     * Until that finishes the cache is empty, and active spawners are registered again with a
     * fresh count on their next spawn.
     */
    public void reloadSpawners() {
        spawnerCache.clear();
        loadAllSpawners();
    }

    // ==================== 关闭 ====================

    public void shutdown() {
        // The flag is set before the cache is cleared, so pending depletion tasks don't act on
        // records that are no longer cached.
        shuttingDown = true;
        spawnerCache.clear();
    }
}
