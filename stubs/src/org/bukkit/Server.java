// Paper 服务器替身（stand-in host）：像 Paper 一样加载插件，并扮演世界与玩家，见 README。
package org.bukkit;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * 替身服务器：从类路径上的 plugin.yml 加载插件（数据目录为 服务器目录/plugins/插件名），
 * 有一个世界和一个 OP 玩家；从标准输入逐行读取控制台指令，直到 stop 或输入结束。
 * 玩家与控制台收到的消息、插件日志、粒子、声音与掉落物都逐行打印。
 */
public final class Server {

    private final PluginManager pluginManager = new PluginManager();
    private final AsyncScheduler asyncScheduler = new AsyncScheduler();
    private final RegionScheduler regionScheduler = new RegionScheduler();
    private final Commands commands = new Commands();
    private final List<String> output = new ArrayList<>();
    private final World world = new World(this, "world");
    private final CommandSender console = new CommandSender("CONSOLE", true, this::print);
    private final Player player = new Player("Steve", this::print);
    private final JavaPlugin plugin;
    private final File worldFile;
    private int read;

    /**
     * Unlike Bukkit's Server, which is an interface, this is a concrete host that loads just the
     * one plugin that plugin.yml names.
     */
    public Server(File folder) throws IOException, ReflectiveOperationException, InterruptedException {
        Bukkit.setServer(this);
        worldFile = new File(folder, "world.txt");
        if (worldFile.exists()) {
            for (String line : Files.readAllLines(worldFile.toPath())) {
                handle(line.split(" "), line);
            }
        }
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() != null ? ": " + record.getThrown() : ""));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, new File(folder, "plugins/" + name), logger);
        plugin.setEnabled(true);
        plugin.getLifecycleManager().fireCommands(new ReloadableRegistrarEvent(commands));
        asyncScheduler.awaitIdle();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "server"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) server.run(line);
        }
        server.stop();
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public AsyncScheduler getAsyncScheduler() { return asyncScheduler; }
    public RegionScheduler getRegionScheduler() { return regionScheduler; }
    public JavaPlugin getPlugin() { return plugin; }

    public World getWorld(UUID uid) {
        return world.getUID().equals(uid) ? world : null;
    }

    synchronized void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /**
     * 执行一行控制台指令，等到下一刻的主线程任务与异步任务都完成。
     *
     * @return 上次调用以来打印出的内容（首次调用含启动日志）
     */
    public List<String> run(String line) throws InterruptedException {
        line = line.trim();
        print("> " + line);
        try {
            handle(line.split("\\s+"), line);
        } catch (RuntimeException e) {
            print("无法执行: " + e);
        }
        // Queued region tasks run right after each line rather than on a later game tick.
        regionScheduler.tick();
        asyncScheduler.awaitIdle();
        synchronized (this) {
            List<String> lines = new ArrayList<>(output.subList(read, output.size()));
            read = output.size();
            return lines;
        }
    }

    private void handle(String[] words, String line) throws InterruptedException {
        switch (words[0]) {
            case "place", "setblock" -> {
                Block block = blockAt(words);
                block.setType(Material.SPAWNER, false);
                block.setSpawnedType(EntityType.valueOf(words[4]));
                if (words[0].equals("place")) {
                    BlockPlaceEvent event = new BlockPlaceEvent(block);
                    pluginManager.callEvent(event);
                    if (event.isCancelled()) block.setType(Material.AIR, false);
                }
            }
            case "spawn" -> {
                Block block = blockAt(words);
                EntityType type = words.length > 4 ? EntityType.valueOf(words[4])
                        : block.getType() == Material.SPAWNER ? block.getState().getSpawnedType() : null;
                if (type == null) {
                    print("这里没有刷怪笼");
                    return;
                }
                // Every spawn here lands at a fixed offset from the block corner. The event's
                // location is therefore never the spawner block's own location, whereas in the
                // game spawn positions vary around the spawner.
                Location at = block.getLocation().add(1.5, 0, 0.5);
                SpawnerSpawnEvent event = new SpawnerSpawnEvent(at, type);
                pluginManager.callEvent(event);
                print(event.isCancelled() ? type + " 的生成被取消" : type + " 生成于 " + at);
            }
            case "wait" -> Thread.sleep(Long.parseLong(words[1]));
            case "click" -> {
                ItemStack item = words.length > 4 ? new ItemStack(Material.valueOf(words[4]),
                        words.length > 5 ? Integer.parseInt(words[5]) : 1) : null;
                PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item, blockAt(words));
                pluginManager.callEvent(event);
                print("手中: " + (item == null || item.getAmount() <= 0 ? "空" : item.getAmount() + " " + item.getType())
                        + (event.isCancelled() ? "（交互已取消）" : ""));
            }
            case "break" -> {
                Block block = blockAt(words);
                BlockBreakEvent event = new BlockBreakEvent(block);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) block.setType(Material.AIR, true);
            }
            case "look" -> player.lookAt(blockAt(words));
            case "block" -> {
                Block block = blockAt(words);
                print(block.getType() + (block.getType() == Material.SPAWNER ? " " + block.getState().getSpawnedType() : ""));
            }
            case "op", "deop" -> player.setOp(words[0].equals("op"));
            case "console" -> commands.dispatch(console, line.substring("console".length()));
            default -> {
                if (line.startsWith("/")) commands.dispatch(player, line.substring(1));
                else print("未知指令: " + words[0]);
            }
        }
    }

    private Block blockAt(String[] words) {
        return world.getBlockAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    /** 等待异步任务完成后停用插件，并像真实世界一样保存刷怪笼方块 */
    public void stop() throws IOException {
        asyncScheduler.awaitIdle();
        // Only spawner blocks and their types are saved. setblock replays them at the next start
        // without place events.
        pluginManager.disablePlugin(plugin);
        List<String> spawners = new ArrayList<>();
        for (Block block : world.getBlocks()) {
            if (block.getType() == Material.SPAWNER) {
                Location at = block.getLocation();
                spawners.add("setblock " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ()
                        + " " + block.getState().getSpawnedType());
            }
        }
        Files.write(worldFile.toPath(), spawners);
    }
}
