// Stand-in for the Bukkit API's FileConfiguration: values under dotted paths, kept in a YAML file
// that SnakeYAML reads and writes.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class FileConfiguration {

    private static final DumperOptions BLOCK_STYLE = new DumperOptions();

    static {
        BLOCK_STYLE.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    }

    /** Every value under its full dotted path, in file order; sections are only path prefixes. */
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final FileConfigurationOptions options = new FileConfigurationOptions(this);
    private FileConfiguration defaults;

    public boolean contains(String path) {
        return values.keySet().stream().anyMatch(key -> key.equals(path) || key.startsWith(path + "."));
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = values.get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }

    /**
     * Reads only loaded or set values; Bukkit's getStringList falls back to the defaults when the
     * path is unset and skips items that are not strings or primitives.
     */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (values.get(path) instanceof List<?> items) {
            items.forEach(item -> list.add(String.valueOf(item)));
        }
        return list;
    }

    public void set(String path, Object value) {
        if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public FileConfigurationOptions options() {
        return options;
    }

    void copyDefaults() {
        if (defaults != null) {
            defaults.values.forEach(values::putIfAbsent);
        }
    }

    /**
     * Bad YAML or a root that is not a map fails here with SnakeYAML's exception or a cast
     * exception, where Bukkit throws InvalidConfigurationException.
     */
    public void loadFromString(String contents) {
        values.clear();
        flatten("", new Yaml().load(contents));
    }

    private void flatten(String prefix, Map<?, ?> section) {
        if (section == null) {
            return;
        }
        section.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child && !child.isEmpty()) {
                flatten(prefix + key + ".", child);
            } else {
                values.put(prefix + key, value);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public String saveToString() {
        Map<String, Object> root = new LinkedHashMap<>();
        values.forEach((path, value) -> {
            Map<String, Object> section = root;
            String[] keys = path.split("\\.");
            for (int i = 0; i < keys.length - 1; i++) {
                section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
            }
            section.put(keys[keys.length - 1], value);
        });
        return new Yaml(BLOCK_STYLE).dump(root);
    }

    public void save(File file) throws IOException {
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
