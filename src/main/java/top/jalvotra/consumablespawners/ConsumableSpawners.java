/*
 * Starts and stops the plugin: onEnable creates the config, database and spawner managers and the
 * listener in a fixed order, then registers the command tree through Paper's lifecycle registrar.
 * Any startup exception is logged and the plugin disables itself. onDisable shuts down whichever
 * managers were created. The getters expose the managers, and reloadConfig is overridden so a
 * config reload also refreshes the values cached in ConfigManager.
 */
package top.jalvotra.consumablespawners;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

import top.jalvotra.consumablespawners.command.ConsumableSpawnersCommand;
import top.jalvotra.consumablespawners.config.ConfigManager;
import top.jalvotra.consumablespawners.database.DatabaseManager;
import top.jalvotra.consumablespawners.spawner.SpawnerListener;
import top.jalvotra.consumablespawners.spawner.SpawnerManager;

/**
 * ConsumableSpawners 主类
 * 
 * 消耗型刷怪笼插件。
 * 
 * 功能:
 * - 可配置的默认波数、可再生性和激活物品
 * - 按刷怪笼类型进行特殊配置
 * - 刷怪笼数据持久化到数据库（SQLite 默认，可选 MySQL）
 * - 管理命令：/consumablespawners reload/info/list/check
 */
public final class ConsumableSpawners extends JavaPlugin {

    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private SpawnerManager spawnerManager;
    private SpawnerListener spawnerListener;

    @Override
    public void onEnable() {
        try {
            // 1. 加载配置
            saveDefaultConfig();
            // configManager is still null at this point, so the override below only reloads the
            // file; load is called explicitly once the manager exists.
            reloadConfig();
            configManager = new ConfigManager(this);
            configManager.load();

            // 2. 初始化数据库
            databaseManager = new DatabaseManager(this);
            databaseManager.initialize();

            // 3. 初始化刷怪笼管理器并加载已存储的刷怪笼
            spawnerManager = new SpawnerManager(this);
            spawnerManager.loadAllSpawners();

            // 4. 注册事件监听器
            spawnerListener = new SpawnerListener(this);
            getServer().getPluginManager().registerEvents(spawnerListener, this);

            // 5. 注册命令 (Paper LifecycleEvents)
            ConsumableSpawnersCommand cmd = new ConsumableSpawnersCommand(this);
            // The handler runs when Paper fires the COMMANDS lifecycle event and registers the
            // root literal with the aliases cspawners and cs; the same cmd instance is reused each
            // time the event fires.
            this.getLifecycleManager().registerEventHandler(
                LifecycleEvents.COMMANDS,
                event -> {
                    Commands commands = event.registrar();
                    commands.register(cmd.buildCommand(), "consumablespawners", List.of("cspawners", "cs"));
                }
            );

            getLogger().info("ConsumableSpawners 已启用 | 作者: ExampleDev");
            getLogger().info("数据库类型: " + configManager.getDatabaseType().toUpperCase());

        } catch (Exception e) {
            // Disabling here triggers onDisable while only some managers may be set, which is why
            // onDisable null-checks each one.
            getLogger().log(Level.SEVERE, "插件启动失败", e);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Shutdown runs in the reverse of startup order: spawner manager first, then the database.
        if (spawnerManager != null) {
            spawnerManager.shutdown();
        }

        if (databaseManager != null) {
            databaseManager.shutdown();
        }

        getLogger().info("ConsumableSpawners 已禁用");
    }

    @Override
    public void reloadConfig() {
        // Refreshes Bukkit's in-memory FileConfiguration first so that load reads the new values.
        super.reloadConfig();
        if (configManager != null) {
            configManager.load();
        }
    }

    // --- 访问器 ---

    /**
     * 获取配置管理器
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * 获取数据库管理器
     */
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    /**
     * 获取刷怪笼管理器
     */
    public SpawnerManager getSpawnerManager() {
        return spawnerManager;
    }
}
