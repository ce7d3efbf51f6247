/*
 * Opens a HikariCP pool over either MySQL or a SQLite file, picked by the configured database
 * type, creates the consumable_spawners table with a unique key on world UUID and block
 * coordinates, and tries to drop obsolete columns. initialize must run first, because it sets
 * dbType and dataSource, which getConnection, insertIgnoreSql and the async methods all read.
 * Writes and queries are handed to Paper's async scheduler, and their results come back through
 * CompletableFutures that complete on that worker thread. shutdown closes the pool.
 */
package top.jalvotra.consumablespawners.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.sql.DataSource;

import top.jalvotra.consumablespawners.ConsumableSpawners;
import top.jalvotra.consumablespawners.config.ConfigManager;

/**
 * 数据库管理器
 *
 * <p>统一管理 MySQL 和 SQLite 的连接与操作，由配置文件决定使用哪种数据库。
 * 读写操作提供异步方法（通过异步调度器执行），避免在主线程执行 SQL。</p>
 */
public final class DatabaseManager {

    private final ConsumableSpawners plugin;
    private DataSource dataSource;
    /**
     * Holds the lower-cased configured type, which is "mysql" or "sqlite" once initialize
     * succeeds; createTables and insertIgnoreSql branch on it.
     */
    private String dbType;

    public DatabaseManager(ConsumableSpawners plugin) {
        this.plugin = plugin;
    }

    /**
     * 初始化数据库连接池并创建表结构
     */
    public void initialize() throws SQLException {
        // Lower-casing lets values such as "MySQL" or "SQLITE" match the switch below. Any other
        // value ends initialization with IllegalArgumentException before a pool exists.
        dbType = plugin.getConfigManager().getDatabaseType().toLowerCase();

        switch (dbType) {
            case "mysql"  -> setupMySQL();
            case "sqlite" -> setupSQLite();
            default       -> throw new IllegalArgumentException("不支持的数据库类型: " + dbType);
        }

        // Order matters here: the pool must exist before the table can be created, and the table
        // must exist before migrateSchema alters it.
        createTables();
        migrateSchema();

        plugin.getLogger().info("数据库连接成功 (" + dbType + ")");
    }

    // ==================== 数据源配置 ====================

    private void setupMySQL() {
        ConfigManager cfg = plugin.getConfigManager();
        HikariConfig hikariConfig = new HikariConfig();

        hikariConfig.setJdbcUrl(String.format("jdbc:mysql://%s:%d/%s",
                cfg.getMysqlHost(), cfg.getMysqlPort(), cfg.getMysqlDatabase()));
        hikariConfig.setUsername(cfg.getMysqlUsername());
        hikariConfig.setPassword(cfg.getMysqlPassword());
        hikariConfig.setMaximumPoolSize(cfg.getMysqlPoolSize());
        hikariConfig.setConnectionTimeout(cfg.getMysqlConnectionTimeout());
        // Connections are retired after 10 minutes (600,000 ms), and idle ones are kept alive
        // every 2 minutes (120,000 ms).
        hikariConfig.setMaxLifetime(600_000L);
        hikariConfig.setKeepaliveTime(120_000L);
        hikariConfig.setPoolName("consumablespawners-mysql");
        hikariConfig.addDataSourceProperty("useSSL", cfg.isMysqlUseSsl());
        // Extra driver properties from the config are added after useSSL, so an entry with the
        // same key replaces that value.
        cfg.getMysqlProperties().forEach(hikariConfig::addDataSourceProperty);

        dataSource = new HikariDataSource(hikariConfig);
    }

    private void setupSQLite() {
        String dbPath = new File(
                plugin.getDataFolder(),
                plugin.getConfigManager().getSqliteFile()
        ).getAbsolutePath();

        // The configured file name may contain subdirectories, such as "data/spawners.db". They
        // are created under the plugin folder so the driver can create the file.
        File parent = new File(dbPath).getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();

        HikariConfig config = new HikariConfig();
        config.setJdbcUrl("jdbc:sqlite:" + dbPath);
        // With only one pooled connection, every SQLite access, the async tasks included, waits
        // its turn for that connection, up to the 5-second timeout.
        config.setMaximumPoolSize(1);
        config.setConnectionTimeout(5000L);
        config.setPoolName("consumablespawners-sqlite");

        dataSource = new HikariDataSource(config);
    }

    // ==================== 建表 ====================

    private void createTables() throws SQLException {
        String autoIncrement = dbType.equals("mysql") ? "AUTO_INCREMENT" : "AUTOINCREMENT";
        // This uniqueness on the location lets insertIgnoreSql skip a second row for the same
        // block instead of failing.
        String uniqueClause = dbType.equals("mysql")
                ? "UNIQUE KEY uk_location (world_uuid, x, y, z)"
                : "UNIQUE(world_uuid, x, y, z)";

        // The dormant column defaults to 1, meaning true; both databases accept an integer literal
        // for BOOLEAN.
        String sql = """
            CREATE TABLE IF NOT EXISTS consumable_spawners (
                world_uuid VARCHAR(36) NOT NULL,
                x          INTEGER     NOT NULL,
                y          INTEGER     NOT NULL,
                z          INTEGER     NOT NULL,
                dormant    BOOLEAN     NOT NULL DEFAULT 1,
                %s
            )
            """.formatted(uniqueClause);

        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    /**
     * 清理旧版数据库中的废弃列（逐列执行，失败不抛出）
     */
    private void migrateSchema() {
        // Each column is dropped with its own connection and statement, so a failure on one, such
        // as a column that doesn't exist, doesn't stop the rest. This lets the loop run on every
        // startup.
        String[] oldColumns = {"spawner_type", "max_waves", "renewable",
                "activation_item", "waves_remaining", "id"};
        for (String col : oldColumns) {
            try (Connection conn = getConnection();
                 Statement stmt = conn.createStatement()) {
                stmt.execute("ALTER TABLE consumable_spawners DROP COLUMN " + col);
            } catch (Exception ignored) {
                // 列不存在或数据库不支持，忽略
            }
        }
    }

    // ==================== 连接获取 ====================

    public Connection getConnection() throws SQLException {
        // Before initialize has built a pool, callers get an SQLException rather than a
        // NullPointerException. Each caller owns the returned connection and must close it.
        if (dataSource == null) {
            throw new SQLException("数据库未初始化");
        }
        return dataSource.getConnection();
    }

    // ==================== 异步 CRUD 操作 ====================

    public CompletableFuture<Void> executeAsync(String sql, Object... params) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // The SQL runs on an async scheduler thread, and the future completes there. Failures are
        // logged here and also passed to the future, so a caller that ignores the result still
        // leaves a log entry.
        plugin.getServer().getAsyncScheduler().runNow(plugin, task -> {
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    // JDBC parameters are 1-based, so params[0] binds to the first '?'.
                    ps.setObject(i + 1, params[i]);
                }
                ps.executeUpdate();
                future.complete(null);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "数据库写入失败: " + sql, e);
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    public CompletableFuture<List<Object[]>> queryAsync(String sql, Object... params) {
        CompletableFuture<List<Object[]>> future = new CompletableFuture<>();
        plugin.getServer().getAsyncScheduler().runNow(plugin, task -> {
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    // Each row is copied into an Object[] sized to the column count, in select
                    // order; a five-column SELECT yields an Object[5] per row. A query with no
                    // matches completes with an empty list.
                    int columnCount = rs.getMetaData().getColumnCount();
                    List<Object[]> results = new ArrayList<>();
                    while (rs.next()) {
                        Object[] row = new Object[columnCount];
                        for (int i = 0; i < columnCount; i++) {
                            row[i] = rs.getObject(i + 1);
                        }
                        results.add(row);
                    }
                    future.complete(results);
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "数据库查询失败: " + sql, e);
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    public String insertIgnoreSql(String table, String columns) {
        // For MySQL, table "t" and columns "(a) VALUES (?)" produce "INSERT IGNORE INTO t (a)
        // VALUES (?)"; for SQLite the keyword is "OR IGNORE" instead. This depends on dbType, so
        // it only works after initialize.
        String keyword = dbType.equals("mysql") ? "IGNORE" : "OR IGNORE";
        return "INSERT " + keyword + " INTO " + table + " " + columns;
    }

    // ==================== 关闭 ====================

    public void shutdown() {
        // The pool is closed only if it is a Hikari pool that is still open, so a second shutdown
        // call, or one made before initialize, does nothing.
        if (dataSource instanceof HikariDataSource hikariDS && !hikariDS.isClosed()) {
            hikariDS.close();
            plugin.getLogger().info("数据库连接已关闭");
        }
    }
}
