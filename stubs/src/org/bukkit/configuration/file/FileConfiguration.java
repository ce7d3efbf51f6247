// Paper API 替身（stand-in）：仅含 ConsumableSpawners 调用到的成员，见 README。
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public final class FileConfiguration extends ConfigurationSection {

    private FileConfiguration(Map<?, ?> values) {
        super(values);
    }

    /** 读取 YAML 文件；文件不存在或为空时得到空配置 */
    public static FileConfiguration load(File file) {
        if (!file.exists()) return new FileConfiguration(Map.of());
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Map<?, ?> values = new Yaml().load(reader);
            return new FileConfiguration(values != null ? values : Map.of());
        } catch (IOException e) {
            // Throws on read errors, whereas Bukkit's loadConfiguration logs them and returns an
            // empty configuration.
            throw new UncheckedIOException(e);
        }
    }
}
