/*
 * Builds the Brigadier tree for the admin command and implements its four subcommands. Each
 * subcommand reads state from the plugin's ConfigManager and SpawnerManager and replies to the
 * sender with coloured Adventure text. reload refreshes the configuration and the spawner manager,
 * info and list print the defaults, special types and tracked count, and check inspects the
 * spawner a player is looking at. Every handler returns SINGLE_SUCCESS, including the early
 * returns that only print an error message.
 */
package top.jalvotra.consumablespawners.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import top.jalvotra.consumablespawners.ConsumableSpawners;
import top.jalvotra.consumablespawners.config.ConfigManager;
import top.jalvotra.consumablespawners.spawner.SpawnerData;

/**
 * ConsumableSpawners 命令处理器
 * 
 * 提供以下子命令：
 * - /consumablespawners reload — 重新加载配置文件
 * - /consumablespawners info — 显示插件信息
 * - /consumablespawners list — 列出已配置的特殊刷怪笼类型
 * - /consumablespawners check — 查看当前目标刷怪笼的状态
 */
public final class ConsumableSpawnersCommand {

    private final ConsumableSpawners plugin;

    public ConsumableSpawnersCommand(ConsumableSpawners plugin) {
        this.plugin = plugin;
    }

    /**
     * 构建命令节点树
     * 
     * @return 根命令节点
     */
    public LiteralCommandNode<CommandSourceStack> buildCommand() {
        // The permission requirement sits on the root node, so senders without
        // consumablespawners.admin cannot reach any subcommand; a bare /consumablespawners has no
        // executes of its own and is rejected by Brigadier.
        return Commands.literal("consumablespawners")
            .requires(source -> source.getSender().hasPermission("consumablespawners.admin"))

            // /consumablespawners reload — 重载配置
            .then(Commands.literal("reload")
                .executes(ctx -> executeReload(ctx))
            )

            // /consumablespawners info — 显示插件信息
            .then(Commands.literal("info")
                .executes(ctx -> executeInfo(ctx))
            )

            // /consumablespawners list — 列出特殊刷怪笼类型
            .then(Commands.literal("list")
                .executes(ctx -> executeList(ctx))
            )

            // /consumablespawners check — 检查目标刷怪笼
            .then(Commands.literal("check")
                .executes(ctx -> executeCheck(ctx))
            )

            .build();
    }

    /**
     * 执行 /consumablespawners reload 命令
     */
    private int executeReload(CommandContext<CommandSourceStack> ctx) {
        // 重新加载配置
        plugin.reloadConfig();
        // Runs before reloadSpawners, so anything that method reads from the ConfigManager is
        // already current.
        plugin.getConfigManager().load();

        // 重新加载刷怪笼管理器中的配置缓存
        plugin.getSpawnerManager().reloadSpawners();

        // Fetched after the reload, so the summary shows the freshly loaded defaults.
        ConfigManager cfg = plugin.getConfigManager();
        ctx.getSource().getSender().sendMessage(
            Component.text("配置已重新加载", NamedTextColor.GREEN)
        );
        ctx.getSource().getSender().sendMessage(
            Component.text("默认波数: " + cfg.getDefaultWaves()
                + " | 可再生: " + cfg.isDefaultRenewable()
                + " | 激活: " + cfg.getDefaultActivationItem(),
                NamedTextColor.GRAY)
        );
        return Command.SINGLE_SUCCESS;
    }

    /**
     * 执行 /consumablespawners info 命令
     */
    private int executeInfo(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();

        sender.sendMessage(Component.text("=== ConsumableSpawners 信息 ===", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("作者: ExampleDev", NamedTextColor.WHITE));
        sender.sendMessage(Component.text("协议: GPL-3.0", NamedTextColor.WHITE));

        ConfigManager cfg = plugin.getConfigManager();
        sender.sendMessage(Component.text("默认波数: " + cfg.getDefaultWaves(), NamedTextColor.WHITE));
        sender.sendMessage(Component.text("默认可再生: " + cfg.isDefaultRenewable(), NamedTextColor.WHITE));
        sender.sendMessage(Component.text("默认激活物品: " + cfg.getDefaultActivationItem(), NamedTextColor.WHITE));
        sender.sendMessage(Component.text("数据库类型: " + cfg.getDatabaseType(), NamedTextColor.WHITE));

        int tracked = plugin.getSpawnerManager().getTrackedCount();
        sender.sendMessage(Component.text("已追踪刷怪笼: " + tracked, NamedTextColor.WHITE));

        return Command.SINGLE_SUCCESS;
    }

    /**
     * 执行 /consumablespawners check 命令
     * 
     * 查看玩家视线所指的刷怪笼状态
     */
    private int executeCheck(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();

        // Console and command blocks have no line of sight, so only a Player sender continues; the
        // pattern binding provides the cast player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("该命令只能由玩家执行", NamedTextColor.RED));
            return Command.SINGLE_SUCCESS;
        }

        // Ray-traces at most 8 blocks from the player's eyes; null means nothing was hit in range,
        // and any block other than a spawner is rejected the same way.
        Block target = player.getTargetBlockExact(8);
        if (target == null || target.getType() != Material.SPAWNER) {
            player.sendMessage(Component.text("请对准一个刷怪笼", NamedTextColor.RED));
            return Command.SINGLE_SUCCESS;
        }

        // Looks up the record by block location; an empty Optional means the spawner exists in the
        // world but the plugin holds no record for it.
        var optData = plugin.getSpawnerManager().getSpawnerData(target.getLocation());
        if (optData.isEmpty()) {
            player.sendMessage(Component.text("该刷怪笼未被追踪", NamedTextColor.YELLOW));
            return Command.SINGLE_SUCCESS;
        }

        SpawnerData data = optData.get();
        // getSpawnerConfig merges the type's special entry with the global defaults, so the line
        // printed below shows the effective config for this type. For example, special waves 10
        // with default renewable false yields 10 and false, which can be compared with the stored
        // record above.
        ConfigManager.SpawnerConfig expected = plugin.getConfigManager()
            .getSpawnerConfig(data.getSpawnerType());

        player.sendMessage(Component.text("=== 刷怪笼信息 ===", NamedTextColor.GOLD));
        player.sendMessage(Component.text("类型: " + data.getSpawnerType(), NamedTextColor.WHITE));
        player.sendMessage(Component.text("已刷波次: " + data.getWavesSpawned(), NamedTextColor.WHITE));
        // Infinite spawners print ∞ instead of the raw maximum wave count.
        player.sendMessage(Component.text("最大波数: " + (data.isInfinite() ? "∞" : String.valueOf(data.getMaxWaves())),
            NamedTextColor.WHITE));
        player.sendMessage(Component.text("剩余波数: " + data.getWavesRemaining(), NamedTextColor.WHITE));
        player.sendMessage(Component.text("可再生: " + data.isRenewable(), NamedTextColor.WHITE));
        player.sendMessage(Component.text("休眠: " + data.isDormant(), NamedTextColor.WHITE));
        player.sendMessage(Component.text("激活物品: " + data.getActivationItem(), NamedTextColor.WHITE));
        player.sendMessage(Component.text("---", NamedTextColor.DARK_GRAY));

        // 显示 config.yml 中的设定
        String cfgWaves = expected.getWaves().map(Object::toString).orElse("默认");
        String cfgRenew = expected.getRenewable().map(Object::toString).orElse("默认");
        String cfgItem = expected.getActivationItem().orElse("默认");
        player.sendMessage(Component.text("config.yml 设定 → 波数: " + cfgWaves
            + " | 可再生: " + cfgRenew + " | 激活: " + cfgItem, NamedTextColor.GRAY));

        return Command.SINGLE_SUCCESS;
    }

    /**
     * 执行 /consumablespawners list 命令
     */
    private int executeList(CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();

        // Read-only view keyed by upper-cased type name; entries keep null for fields the type
        // does not set, so 默认 marks values that fall back to the global defaults.
        Map<String, ConfigManager.SpawnerConfig> configs =
            plugin.getConfigManager().getSpecialTypes();

        if (configs.isEmpty()) {
            sender.sendMessage(Component.text("没有配置特殊刷怪笼类型", NamedTextColor.YELLOW));
        } else {
            sender.sendMessage(Component.text("=== 特殊刷怪笼类型 ===", NamedTextColor.GOLD));
            for (var entry : configs.entrySet()) {
                ConfigManager.SpawnerConfig cfg = entry.getValue();
                sender.sendMessage(Component.text(
                    entry.getKey()
                        + " | 波数: " + cfg.getWaves().map(Object::toString).orElse("默认")
                        + " | 可再生: " + cfg.getRenewable().map(Object::toString).orElse("默认")
                        + " | 激活物品: " + cfg.getActivationItem().orElse("默认"),
                    NamedTextColor.WHITE));
            }
        }

        // Printed whether or not any special types exist.
        int tracked = plugin.getSpawnerManager().getTrackedCount();
        sender.sendMessage(Component.text("正在追踪 " + tracked + " 个刷怪笼", NamedTextColor.GRAY));

        return Command.SINGLE_SUCCESS;
    }
}
