/*
 * Passes four Bukkit events to the plugin's spawner manager, which it fetches from the plugin on
 * every event. Placing or breaking a spawner block registers or unregisters it by location. These
 * two run at MONITOR priority and skip cancelled events, so a placement or break that another
 * listener stopped leaves tracking unchanged. A spawn or a right-click is cancelled whenever the
 * manager's handler returns true.
 */
package top.jalvotra.consumablespawners.spawner;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.event.player.PlayerInteractEvent;

import top.jalvotra.consumablespawners.ConsumableSpawners;

/**
 * 刷怪笼事件监听器
 *
 * <p>把放置、破坏、生怪与右键事件交给 {@link SpawnerManager} 处理。</p>
 */
public final class SpawnerListener implements Listener {

    private final ConsumableSpawners plugin;

    public SpawnerListener(ConsumableSpawners plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (event.getBlock().getType() == Material.SPAWNER) {
            plugin.getSpawnerManager().registerSpawner(event.getBlock().getLocation());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (event.getBlock().getType() == Material.SPAWNER) {
            plugin.getSpawnerManager().unregisterSpawner(event.getBlock().getLocation());
        }
    }

    @EventHandler
    public void onSpawnerSpawn(SpawnerSpawnEvent event) {
        // The entity type goes to the manager as its enum name, and a true result stops the spawn.
        if (plugin.getSpawnerManager().handleSpawn(event.getLocation(), event.getEntityType().name())) {
            event.setCancelled(true);
        }
    }

    /**
     * 玩家右键激活休眠刷怪笼
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // The action is checked first, so only right-clicks on a block reach the manager.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && plugin.getSpawnerManager().handleInteract(event)) {
            event.setCancelled(true);
        }
    }
}
