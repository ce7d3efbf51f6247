/*
 * Reads config.yml into cached fields on each load call: global spawner defaults, per-entity-type
 * overrides and database connection settings. Overrides are stored as SpawnerConfig objects whose
 * unset fields stay null. getSpawnerConfig merges them with the globals on demand, so callers get
 * a fully filled config while listings can still tell which values were overridden. Getters only
 * return the cached values, so an edit to the file takes effect only after load runs again.
 */
package top.jalvotra.consumablespawners.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

import top.jalvotra.consumablespawners.ConsumableSpawners;

/**
 * ConsumableSpawners 配置管理器
 * 
 * 负责加载、缓存和提供对插件配置的访问。
 * 支持按刷怪笼类型进行特殊配置覆盖。
 */
public final class ConfigManager {

    private final ConsumableSpawners plugin;

    // --- 全局配置 ---
    private int defaultWaves;
    private boolean defaultRenewable;
    private String defaultActivationItem;
    private long cycleThresholdMs;
    /**
     * Keyed by upper-cased entity type name; each entry holds only the fields present in that
     * type's section.
     */
    private final Map<String, SpawnerConfig> specialTypes;

    // --- 数据库配置 ---
    private String databaseType;
    private String sqliteFile;
    private String mysqlHost;
    private int mysqlPort;
    private String mysqlDatabase;
    private String mysqlUsername;
    private String mysqlPassword;
    private boolean mysqlUseSsl;
    private int mysqlPoolSize;
    private int mysqlConnectionTimeout;
    private Map<String, String> mysqlProperties;

    /**
     * 构造函数
     *
     * @param plugin 主插件实例
     */
    public ConfigManager(final ConsumableSpawners plugin) {
        this.plugin = plugin;
        // Created once and cleared on each load, so the unmodifiable views handed out by
        // getSpecialTypes keep reflecting the current contents.
        this.specialTypes = new HashMap<>();
    }

    /**
     * 加载或重新加载配置
     * 从 config.yml 读取所有配置值并缓存。
     */
    public void load() {
        final FileConfiguration config = plugin.getConfig();

        // 加载全局默认配置
        defaultWaves = config.getInt("default-waves", 5);
        defaultRenewable = config.getBoolean("default-renewable", false);
        defaultActivationItem = config.getString("default-activation-item", "DIAMOND");
        cycleThresholdMs = config.getLong("cycle-threshold-ms", 1000L);

        // 加载按类型的特殊配置
        specialTypes.clear();
        final ConfigurationSection specialSection = config.getConfigurationSection("special-types");
        if (specialSection != null) {
            for (final String entityType : specialSection.getKeys(false)) {
                final ConfigurationSection typeCfg = specialSection.getConfigurationSection(entityType);
                // A key whose value is a plain value rather than a section is skipped.
                if (typeCfg == null) continue;

                final SpawnerConfig sc = new SpawnerConfig(
                    typeCfg.contains("waves", true) ? typeCfg.getInt("waves") : null,
                    typeCfg.contains("renewable", true) ? typeCfg.getBoolean("renewable") : null,
                    typeCfg.contains("activation-item", true) ? typeCfg.getString("activation-item") : null
                );
                // Upper-casing makes lookups case-insensitive: a section named zombie is stored as
                // ZOMBIE and is found by getSpawnerConfig("Zombie"). Two keys that differ only in
                // case collapse into one, and the later one in iteration order wins.
                specialTypes.put(entityType.toUpperCase(), sc);
            }
        }

        // 加载数据库配置
        databaseType = config.getString("database.type", "sqlite");
        sqliteFile = config.getString("database.sqlite.file", "spawners.db");

        final ConfigurationSection mysqlSection = config.getConfigurationSection("database.mysql");
        // Every MySQL field, including mysqlProperties, is assigned only inside this block, so
        // without a database.mysql section they keep their values from an earlier load or their
        // Java defaults.
        if (mysqlSection != null) {
            mysqlHost = mysqlSection.getString("host", "127.0.0.1");
            mysqlPort = mysqlSection.getInt("port", 3306);
            mysqlDatabase = mysqlSection.getString("database", "consumable_spawners");
            mysqlUsername = mysqlSection.getString("username", "root");
            mysqlPassword = mysqlSection.getString("password", "");
            mysqlUseSsl = mysqlSection.getBoolean("use-ssl", false);
            mysqlPoolSize = mysqlSection.getInt("pool-size", 10);
            mysqlConnectionTimeout = mysqlSection.getInt("connection-timeout", 30000);

            // 加载 MySQL 附加属性
            mysqlProperties = new HashMap<>();
            final ConfigurationSection propsSection = mysqlSection.getConfigurationSection("properties");
            if (propsSection != null) {
                for (final String key : propsSection.getKeys(false)) {
                    mysqlProperties.put(key, propsSection.getString(key, ""));
                }
            }
        }
    }

    // --- 访问器 ---

    /**
     * 获取特定刷怪笼类型的配置，不存在特殊配置时返回默认配置
     *
     * @param entityType 实体类型名称（如 "ZOMBIE"）
     * @return 该类型的刷怪笼配置
     */
    public SpawnerConfig getSpawnerConfig(final String entityType) {
        // Merges field by field: with only waves 10 set for zombie and defaults of 5, false and
        // DIAMOND, the result is 10, false, DIAMOND; a type with no entry gets all three defaults.
        final SpawnerConfig special = specialTypes.get(entityType.toUpperCase());
        if (special != null) {
            return new SpawnerConfig(
                special.getWaves().orElse(defaultWaves),
                special.getRenewable().orElse(defaultRenewable),
                special.getActivationItem().orElse(defaultActivationItem)
            );
        }
        return new SpawnerConfig(defaultWaves, defaultRenewable, defaultActivationItem);
    }

    /**
     * 检查是否存在特定类型的特殊配置
     *
     * @param entityType 实体类型名称
     * @return 存在特殊配置返回 true
     */
    public boolean hasSpecialConfig(final String entityType) {
        // Uses the same upper-cased key as load, so the check ignores case.
        return specialTypes.containsKey(entityType.toUpperCase());
    }

    public int getDefaultWaves() { return defaultWaves; }
    public boolean isDefaultRenewable() { return defaultRenewable; }
    public String getDefaultActivationItem() { return defaultActivationItem; }
    public long getCycleThresholdMs() { return cycleThresholdMs; }
    /**
     * Read-only view of the live map, not a copy, so it changes when load runs.
     */
    public Map<String, SpawnerConfig> getSpecialTypes() { return Collections.unmodifiableMap(specialTypes); }

    // --- 数据库访问器 ---

    public String getDatabaseType() { return databaseType; }
    public String getSqliteFile() { return sqliteFile; }
    public String getMysqlHost() { return mysqlHost; }
    public int getMysqlPort() { return mysqlPort; }
    public String getMysqlDatabase() { return mysqlDatabase; }
    public String getMysqlUsername() { return mysqlUsername; }
    public String getMysqlPassword() { return mysqlPassword; }
    public boolean isMysqlUseSsl() { return mysqlUseSsl; }
    public int getMysqlPoolSize() { return mysqlPoolSize; }
    public int getMysqlConnectionTimeout() { return mysqlConnectionTimeout; }
    public Map<String, String> getMysqlProperties() { return Collections.unmodifiableMap(mysqlProperties); }

    /**
     * 刷怪笼类型配置数据类
     * 
     * 支持按类型覆盖全局默认值。未指定的值将回退到全局默认设置。
     */
    public static final class SpawnerConfig {
        /**
         * A null in any field means the type does not override that value.
         */
        private final Integer waves;
        private final Boolean renewable;
        private final String activationItem;

        /**
         * 构造函数
         *
         * @param waves          最大波数（null 表示使用默认值）
         * @param renewable      是否可再生（null 表示使用默认值）
         * @param activationItem 激活物品（null 表示使用默认值）
         */
        public SpawnerConfig(final Integer waves, final Boolean renewable, final String activationItem) {
            this.waves = waves;
            this.renewable = renewable;
            this.activationItem = activationItem;
        }

        /**
         * Optional.empty mirrors a null field, letting callers apply their own fallback with
         * orElse.
         */
        public Optional<Integer> getWaves() { return Optional.ofNullable(waves); }
        public Optional<Boolean> getRenewable() { return Optional.ofNullable(renewable); }
        public Optional<String> getActivationItem() { return Optional.ofNullable(activationItem); }
    }
}
