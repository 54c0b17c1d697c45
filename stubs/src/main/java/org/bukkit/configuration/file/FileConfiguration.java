// Stand-in for the Bukkit server API: only the members that the CoinsAPI plugin and the console server call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** Values and defaults as trees of maps; a path's dots separate its levels. */
public abstract class FileConfiguration {

    private final FileConfigurationOptions options = new FileConfigurationOptions();
    private Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    public FileConfigurationOptions options() {
        return this.options;
    }

    public void addDefault(String path, Object value) {
        Map<String, Object> section = this.defaults;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            section = asMap(section.computeIfAbsent(keys[i], key -> new LinkedHashMap<String, Object>()));
        }
        section.put(keys[keys.length - 1], value);
    }

    /** The value at the path, else its default, else null. */
    public Object get(String path) {
        Object value = find(this.values, path);
        return value != null ? value : find(this.defaults, path);
    }

    public String getString(String path) {
        Object value = get(path);
        return value != null ? value.toString() : null;
    }

    /**
     * A value that is not a number gives 0 here, unlike Bukkit, which then falls back to a numeric
     * default for the path.
     */
    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * Bukkit's save first creates missing parent folders; this stub writes directly, so a missing
     * folder makes Files.writeString throw.
     */
    public void save(File file) throws IOException {
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    void setValues(Map<String, Object> values) {
        this.values = values;
    }

    /** What saving writes: the values, with the missing defaults when copyDefaults is set. */
    Map<String, Object> getValues() {
        Map<String, Object> result = new LinkedHashMap<>(this.values);
        if (this.options.copyDefaults()) {
            merge(result, this.defaults);
        }
        return result;
    }

    private static void merge(Map<String, Object> target, Map<String, Object> defaults) {
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            Object present = target.get(entry.getKey());
            if (present instanceof Map && entry.getValue() instanceof Map) {
                Map<String, Object> copy = new LinkedHashMap<>(asMap(present));
                merge(copy, asMap(entry.getValue()));
                target.put(entry.getKey(), copy);
            } else if (present == null) {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private static Object find(Map<String, Object> root, String path) {
        Object current = root;
        for (String key : path.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = asMap(current).get(key);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }
}
