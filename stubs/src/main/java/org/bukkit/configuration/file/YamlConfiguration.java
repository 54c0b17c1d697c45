// Stand-in for the Bukkit server API: only the members that the CoinsAPI plugin and the console server call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    /** Reads the file where it exists; a missing or unreadable file gives an empty configuration. */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try {
                Object loaded = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
                if (loaded instanceof Map) {
                    config.setValues((Map<String, Object>) loaded);
                }
            } catch (IOException | YAMLException exception) {
                System.out.println("Cannot load " + file + ": " + exception);
            }
        }
        return config;
    }

    @Override
    public String saveToString() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder builder = new StringBuilder();
        if (options().header() != null) {
            for (String line : options().header().split("\\n")) {
                builder.append("# ").append(line).append('\n');
            }
            builder.append('\n');
        }
        return builder.append(new Yaml(dumperOptions).dump(getValues())).toString();
    }
}
