// Stand-in for the Bukkit API, not the real thing: settings in a YAML file, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    /** A missing file, or one that cannot be read, gives an empty configuration. */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try (Reader in = Files.newBufferedReader(file.toPath())) {
            if (new Yaml().load(in) instanceof Map<?, ?> root) config.values.putAll((Map<String, Object>) root);
        } catch (IOException | YAMLException e) {
            Logger.getLogger("Server").severe("Kann " + file + " nicht laden: " + e.getMessage());
        }
        return config;
    }

    /** Makes the folder; each ItemStack is written as its map. */
    @Override
    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(plain(values)));
    }

    private static Object plain(Object node) {
        if (node instanceof ItemStack item) return item.serialize();
        if (!(node instanceof Map<?, ?> section)) return node;
        Map<Object, Object> copy = new LinkedHashMap<>();
        section.forEach((key, value) -> copy.put(key, plain(value)));
        return copy;
    }
}
