package de.dranovia.coinsapi.File;

import java.io.File;
import java.io.IOException;

import lombok.Getter;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A YAML file {@code <name>.yml} in the plugin's data folder, read where it exists.
 */
public class SpigotFile {

    private final File file;
    @Getter
    private final FileConfiguration config;

    public SpigotFile(File dataFolder, String name) {
        this.file = new File(dataFolder, name + ".yml");
        this.config = YamlConfiguration.loadConfiguration(this.file);
    }

    public void addDefault(String path, Object value) {
        this.config.addDefault(path, value);
    }

    public void saveConfig() {
        try {
            this.file.getParentFile().mkdirs();
            this.config.save(this.file);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Values are stored with {@code &} colour codes; they are returned with {@code §} codes.
     */
    public String getString(String path) {
        return ChatColor.translateAlternateColorCodes('&', this.config.getString(path));
    }

    public int getInt(String path) {
        return this.config.getInt(path);
    }
}
