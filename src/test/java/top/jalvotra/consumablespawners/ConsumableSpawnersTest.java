package top.jalvotra.consumablespawners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mysql.cj.conf.PropertySet;
import com.mysql.cj.jdbc.JdbcConnection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 每个功能一条测试：插件由替身服务器按 plugin.yml 加载，只经由事件与命令分派操作。
 */
final class ConsumableSpawnersTest {

    /** 耗尽一波即休眠的刷怪笼所用配置 */
    private static final String ONE_WAVE_RENEWABLE = "default-waves: 1\ndefault-renewable: true\n";

    /**
     * JUnit gives every test a fresh directory, so config and the saved world never leak from one
     * test into another.
     */
    @TempDir
    Path dir;

    private Server server;

    @AfterEach
    void stop() throws Exception {
        // A plugin that disabled itself, or a server the test already stopped, is skipped, so stop
        // is never run twice.
        if (server != null && server.getPlugin().isEnabled()) server.stop();
    }

    // ==================== 辅助方法 ====================

    /** 写入 config.yml（null 则用插件自带的）后启动服务器 */
    private void start(String config) throws Exception {
        // With null the config already on disk is kept: the plugin's bundled one on a first start,
        // or the one written earlier on a restart.
        if (config != null) writeConfig(config);
        server = new Server(dir.toFile());
    }

    private void writeConfig(String config) throws Exception {
        Path file = dir.resolve("plugins/ConsumableSpawners/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
    }

    private void restart() throws Exception {
        server.stop();
        // Passing null reuses the config on disk instead of replacing it.
        start(null);
    }

    /** 依次执行控制台指令，返回打印出的全部内容 */
    private String run(String... lines) throws Exception {
        List<String> out = new ArrayList<>();
        // Server.run returns only the lines printed since its previous call, so the joined result
        // is exactly what these lines caused. The first call also includes the startup log.
        for (String line : lines) out.addAll(server.run(line));
        return String.join("\n", out);
    }

    private int rows() throws SQLException {
        ConsumableSpawners plugin = (ConsumableSpawners) server.getPlugin();
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM consumable_spawners")) {
            // COUNT(*) always yields one row, so the result of next() is not checked.
            rs.next();
            return rs.getInt(1);
        }
    }

    // ==================== 1. 启用与停用 ====================

    @Test
    void enableRegistersEverythingAndDisableClosesPool() throws Exception {
        start(null);
        String out = run("place 0 64 0 ZOMBIE", "console cs info");

        assertTrue(Files.exists(dir.resolve("plugins/ConsumableSpawners/config.yml")));
        // One spawner is tracked but no row exists, because a placed spawner that still has waves
        // left is kept in memory only. The later tests show a row appearing when a spawner goes
        // dormant and vanishing when it wakes or is broken.
        assertEquals(0, rows());
        assertTrue(out.contains("[CONSOLE] === ConsumableSpawners 信息 ==="), out);
        assertTrue(out.contains("已追踪刷怪笼: 1"), out);
        // The aliases consumablespawners and cspawners reach the same command as cs.
        assertTrue(run("console consumablespawners list").contains("正在追踪 1 个刷怪笼"));
        assertTrue(run("console cspawners list").contains("正在追踪 1 个刷怪笼"));

        ConsumableSpawners plugin = (ConsumableSpawners) server.getPlugin();
        server.stop();
        // After stop, asking for a connection throws, which shows that disabling closed the pool.
        assertThrows(SQLException.class, () -> plugin.getDatabaseManager().getConnection());
    }

    @Test
    void unknownDatabaseTypeDisablesPlugin() throws Exception {
        // An unsupported type makes the plugin disable itself during enable. Its cs command is
        // then gone, so the dispatcher reports an unknown command.
        start("database:\n  type: postgres\n");
        String out = run("console cs info");

        assertFalse(server.getPlugin().isEnabled());
        assertTrue(out.contains("不支持的数据库类型: postgres"), out);
        assertTrue(out.contains("Unknown or incomplete command"), out);
    }

    // ==================== 2. 放置刷怪笼 ====================

    @Test
    void placedSpawnerTakesItsTypeSettingsWithDefaultsForMissingKeys() throws Exception {
        // ZOMBIE overrides waves and activation item and takes renewable from default-renewable.
        // SKELETON has no entry, so it falls back to the built-in 5 waves and DIAMOND, because
        // this config sets neither default.
        start("default-renewable: true\nspecial-types:\n  ZOMBIE:\n    waves: 2\n    activation-item: EMERALD\n");
        String zombie = run("place 0 64 0 ZOMBIE", "look 0 64 0", "/cs check");
        String skeleton = run("place 5 64 5 SKELETON", "look 5 64 5", "/cs check");

        assertTrue(zombie.contains("最大波数: 2") && zombie.contains("激活物品: EMERALD"), zombie);
        assertTrue(zombie.contains("可再生: true"), zombie);
        assertTrue(skeleton.contains("最大波数: 5") && skeleton.contains("激活物品: DIAMOND"), skeleton);
    }

    // ==================== 3. 计波 ====================

    @Test
    void eachSpawnOutsideThresholdCountsOneWave() throws Exception {
        start("cycle-threshold-ms: 100\n");
        // With a 100 ms threshold, the 150 ms wait puts the second spawn in a new wave: 2 waves
        // done, so 5 - 2 = 3 remain.
        String out = run("place 0 64 0 ZOMBIE", "spawn 0 64 0", "wait 150", "spawn 0 64 0", "look 0 64 0", "/cs check");

        assertTrue(out.contains("已刷波次: 2") && out.contains("剩余波数: 3"), out);
    }

    @Test
    void spawnsInsideThresholdAreOneWaveAndInfiniteSpawnersNeverCount() throws Exception {
        start("cycle-threshold-ms: 60000\nspecial-types:\n  BLAZE:\n    waves: -1\n");
        // All three zombie spawns fall within the 60000 ms threshold, so together they count as a
        // single wave. BLAZE set to -1 waves shows ∞ and never counts a wave.
        String threshold = run("place 0 64 0 ZOMBIE", "spawn 0 64 0", "spawn 0 64 0", "spawn 0 64 0",
                "look 0 64 0", "/cs check");
        String infinite = run("place 40 64 40 BLAZE", "spawn 40 64 40", "look 40 64 40", "/cs check");

        assertTrue(threshold.contains("已刷波次: 1"), threshold);
        assertTrue(infinite.contains("已刷波次: 0") && infinite.contains("最大波数: ∞"), infinite);
    }

    @Test
    void dungeonSpawnerRegistersOnFirstSpawnAndStraySpawnIsLeftAlone() throws Exception {
        start(null);
        // A spawn with an explicit type where no spawner stands is neither cancelled nor tracked.
        // setblock puts a spawner down without a place event, as world generation does, so that
        // spawner is registered on its first spawn, which counts as wave 1.
        String stray = run("spawn 100 64 100 ZOMBIE", "console cs info");
        String dungeon = run("setblock 0 64 0 SKELETON", "spawn 0 64 0", "look 0 64 0", "/cs check");

        assertTrue(stray.contains("ZOMBIE 生成于") && stray.contains("已追踪刷怪笼: 0"), stray);
        assertTrue(dungeon.contains("类型: SKELETON") && dungeon.contains("已刷波次: 1"), dungeon);
    }

    // ==================== 4. 耗尽 ====================

    @Test
    void lastWaveMakesRenewableDormantAndDestroysTheRest() throws Exception {
        // With default-waves 1, the first spawn exhausts each spawner. The renewable ZOMBIE goes
        // dormant and gets a row, and its next spawn is cancelled. The non-renewable SKELETON is
        // destroyed with drops and effects, and its block turns to AIR. Only the dormant zombie
        // stays tracked.
        start("default-waves: 1\nspecial-types:\n  ZOMBIE:\n    renewable: true\n");
        String renewable = run("place 0 64 0 ZOMBIE", "spawn 0 64 0");
        String later = run("spawn 0 64 0");
        String destroyed = run("place 40 64 40 SKELETON", "spawn 40 64 40", "block 40 64 40", "console cs info");

        assertTrue(renewable.contains("粒子 PORTAL") && renewable.contains("声音 BLOCK_BEACON_DEACTIVATE"), renewable);
        assertEquals(1, rows());
        assertTrue(later.contains("ZOMBIE 的生成被取消"), later);
        assertTrue(destroyed.contains("掉落 3 EXPERIENCE_BOTTLE") && destroyed.contains("粒子 EXPLOSION")
                && destroyed.contains("声音 ENTITY_GENERIC_EXPLODE"), destroyed);
        assertTrue(destroyed.contains("\nAIR\n") && destroyed.contains("已追踪刷怪笼: 1"), destroyed);
    }

    // ==================== 5. 唤醒 ====================

    @Test
    void activationItemWakesDormantSpawner() throws Exception {
        start(ONE_WAVE_RENEWABLE);
        run("place 0 64 0 ZOMBIE", "spawn 0 64 0");
        // Two diamonds go in and one is consumed, leaving 1. The click is cancelled, the spawner
        // wakes with its one wave, the next spawn goes ahead and the stored row is deleted.
        String out = run("click 0 64 0 DIAMOND 2", "spawn 0 64 0");

        assertTrue(out.contains("[Steve] 刷怪笼已激活！剩余波数: 1"), out);
        assertTrue(out.contains("手中: 1 DIAMOND（交互已取消）") && out.contains("ZOMBIE 生成于"), out);
        assertEquals(0, rows());
    }

    @Test
    void otherItemOrEmptyHandOnlyTellsAndActiveSpawnerIsLeftToTheGame() throws Exception {
        start(ONE_WAVE_RENEWABLE);
        run("place 0 64 0 ZOMBIE", "spawn 0 64 0");
        // The wrong item and an empty hand both get only a hint and a cancelled click. Nothing is
        // consumed and the row stays.
        String wrong = run("click 0 64 0 EMERALD", "click 0 64 0");
        String active = run("place 9 64 9 ZOMBIE", "click 9 64 9 DIAMOND");

        assertTrue(wrong.contains("使用 DIAMOND 激活它\n手中: 1 EMERALD（交互已取消）"), wrong);
        assertTrue(wrong.contains("使用 DIAMOND 激活它\n手中: 空（交互已取消）"), wrong);
        assertEquals(1, rows());
        // Clicking an active spawner is not cancelled, so the output ends without the cancelled
        // marker and the diamond is untouched.
        assertTrue(active.endsWith("手中: 1 DIAMOND"), active);
    }

    // ==================== 6. 破坏 ====================

    @Test
    void brokenSpawnerIsForgottenAndItsRowDeleted() throws Exception {
        start(ONE_WAVE_RENEWABLE);
        // Breaking the dormant spawner drops it from tracking and deletes its row.
        String out = run("place 0 64 0 ZOMBIE", "spawn 0 64 0", "break 0 64 0", "console cs info");

        assertTrue(out.contains("已追踪刷怪笼: 0"), out);
        assertEquals(0, rows());

        // 保护插件取消了破坏与放置：休眠刷怪笼仍被追踪、记录仍在，未放成的刷怪笼不登记
        run("place 0 64 0 ZOMBIE", "spawn 0 64 0");
        server.getPluginManager().registerEvents(new Protection(), server.getPlugin());
        assertEquals(1, rows());
        out = run("break 0 64 0", "console cs info", "place 1 64 0 ZOMBIE", "console cs info");

        // The tracked count must stay at 1 after both the blocked break and the blocked placement.
        assertFalse(out.contains("已追踪刷怪笼: 0") || out.contains("已追踪刷怪笼: 2"), out);
        assertEquals(1, rows());
    }

    /** 取消一切放置与破坏的保护插件 */
    public static final class Protection implements Listener {

        @EventHandler
        public void onBlockPlace(BlockPlaceEvent event) {
            event.setCancelled(true);
        }

        @EventHandler
        public void onBlockBreak(BlockBreakEvent event) {
            event.setCancelled(true);
        }
    }

    // ==================== 7. 重启后保留休眠刷怪笼 ====================

    @Test
    void dormantSpawnerSurvivesRestart() throws Exception {
        start(ONE_WAVE_RENEWABLE);
        run("place 0 64 0 ZOMBIE", "spawn 0 64 0");
        restart();
        // The restarted server rebuilds the block from world.txt without a place event. The plugin
        // reloads the dormant record from the database, so the spawn is cancelled.
        String out = run("spawn 0 64 0", "console cs info");

        assertTrue(out.contains("已加载 1 个休眠刷怪笼") && out.contains("ZOMBIE 的生成被取消"), out);
        assertTrue(out.contains("已追踪刷怪笼: 1"), out);
    }

    @Test
    void dormantSpawnerSurvivesRestartOnMySql() throws Exception {
        // This test needs a MySQL server on localhost with a database named test. That database
        // outlives runs, so the test clears its own coordinates first and compares row counts
        // against before rather than absolute values.
        start(ONE_WAVE_RENEWABLE + "database:\n  type: mysql\n  mysql:\n    host: localhost\n    database: test\n"
                + "    use-ssl: false\n    properties:\n      connectionTimeZone: UTC\n");
        ConsumableSpawners plugin = (ConsumableSpawners) server.getPlugin();
        try (Connection conn = plugin.getDatabaseManager().getConnection()) {
            // 清除本测试此前失败时留下的行
            conn.createStatement().execute("DELETE FROM consumable_spawners WHERE x = 7 AND y = 77 AND z = 7");
        }
        int before = rows();
        run("place 7 77 7 ZOMBIE", "spawn 7 77 7");
        assertEquals(before + 1, rows());
        restart();

        plugin = (ConsumableSpawners) server.getPlugin();
        try (Connection conn = plugin.getDatabaseManager().getConnection()) {
            // The connection is unwrapped to Connector/J to read the effective driver properties.
            // use-ssl maps to useSSL, and the properties section passes connectionTimeZone through
            // unchanged.
            PropertySet properties = conn.unwrap(JdbcConnection.class).getPropertySet();
            assertEquals(false, properties.getProperty("useSSL").getValue());
            assertEquals("UTC", properties.getProperty("connectionTimeZone").getValue());
        }
        assertTrue(run("spawn 7 77 7").contains("ZOMBIE 的生成被取消"));
        // Waking the dormant spawner deletes its row, which brings the count back to before.
        run("click 7 77 7 DIAMOND");
        assertEquals(before, rows());
    }

    // ==================== 8. /cs reload ====================

    @Test
    void reloadAppliesNewConfigAndReloadsDormantSpawners() throws Exception {
        start(ONE_WAVE_RENEWABLE);
        run("place 0 64 0 ZOMBIE", "spawn 0 64 0", "place 9 64 9 ZOMBIE");
        // The new config keeps only default-waves 7, so renewable and the activation item fall
        // back to false and DIAMOND.
        writeConfig("default-waves: 7\n");
        String out = run("console cs reload", "console cs info", "place 20 64 20 ZOMBIE", "look 20 64 20", "/cs check");

        assertTrue(out.contains("配置已重新加载") && out.contains("默认波数: 7 | 可再生: false | 激活: DIAMOND"), out);
        // After reload, tracking is rebuilt from stored dormant spawners alone. The active spawner
        // at 9 64 9 drops out, so the count is 1.
        assertTrue(out.contains("已追踪刷怪笼: 1"), out);
        assertTrue(out.contains("最大波数: 7"), out);
    }

    // ==================== 9. /cs info ====================

    @Test
    void infoShowsAuthorLicenceDefaultsDatabaseAndTrackedCount() throws Exception {
        start("default-waves: 3\ndefault-activation-item: EMERALD\n");
        String out = run("place 0 64 0 ZOMBIE", "/cs info");

        for (String line : List.of("作者: ExampleDev", "协议: GPL-3.0", "默认波数: 3", "默认可再生: false",
                "默认激活物品: EMERALD", "数据库类型: sqlite", "已追踪刷怪笼: 1")) {
            // The "[Steve] " prefix checks that each line was sent to the player.
            assertTrue(out.contains("[Steve] " + line), line);
        }
    }

    // ==================== 10. /cs list ====================

    @Test
    void listShowsSpecialTypesOrSaysThereAreNone() throws Exception {
        start("special-types:\n  zombie:\n    waves: 2\n");
        String listed = run("/cs list");
        writeConfig("default-waves: 5\n");
        String none = run("/cs reload", "/cs list");

        // The lowercase key is listed as ZOMBIE, and keys that are not set show as default.
        assertTrue(listed.contains("ZOMBIE | 波数: 2 | 可再生: 默认 | 激活物品: 默认"), listed);
        // The replacement config has no special-types, and the list output also reports that 0
        // spawners are tracked.
        assertTrue(none.contains("没有配置特殊刷怪笼类型") && none.contains("正在追踪 0 个刷怪笼"), none);
    }

    // ==================== 11. /cs check ====================

    @Test
    void checkShowsTrackedSpawner() throws Exception {
        start(null);
        String out = run("place 0 64 0 ZOMBIE", "spawn 0 64 0", "look 0 64 0", "/cs check");

        // One spawn out of the 5 default waves gives 1 wave done and 4 remaining.
        for (String line : List.of("类型: ZOMBIE", "已刷波次: 1", "最大波数: 5", "剩余波数: 4", "可再生: false",
                "休眠: false", "激活物品: DIAMOND", "config.yml 设定 → 波数: 5 | 可再生: false | 激活: DIAMOND")) {
            assertTrue(out.contains("[Steve] " + line), line);
        }
    }

    @Test
    void checkRefusesConsoleNoSpawnerAndUntrackedSpawner() throws Exception {
        start(null);

        assertTrue(run("console cs check").contains("[CONSOLE] 该命令只能由玩家执行"));
        assertTrue(run("look 0 64 0", "/cs check").contains("[Steve] 请对准一个刷怪笼"));
        // setblock fires no place event, so this spawner exists but is untracked.
        assertTrue(run("setblock 0 64 0 ZOMBIE", "/cs check").contains("[Steve] 该刷怪笼未被追踪"));
    }

    // ==================== 12. 权限 ====================

    @Test
    void playerWithoutAdminPermissionIsRefused() throws Exception {
        start(null);
        // A player without op gets the unknown-command reply and no info, as if the command did
        // not exist. Giving op restores access.
        String refused = run("deop", "/cs info");
        String allowed = run("op", "/cs info");

        assertTrue(refused.contains("[Steve] Unknown or incomplete command") && !refused.contains("[Steve] 作者"), refused);
        assertTrue(allowed.contains("[Steve] 作者: ExampleDev"), allowed);
    }
}
