/*
 * Builds the plugin's config file in the given data folder under the name config, registers
 * database, prefix, start-coin and message defaults, and saves it.
 */
package de.dranovia.coinsapi.File.Files;

import de.dranovia.coinsapi.File.SpigotFile;

import java.io.File;

import org.bukkit.ChatColor;

public class ConfigFile extends SpigotFile {

    public ConfigFile(File dataFolder) {
        super(dataFolder,"config");

        // With copyDefaults set to true, defaults the file lacks are copied into the
        // configuration, so the save below writes them out.
        getConfig().options().copyDefaults(true);
        getConfig().options().header("• CoinsAPI by exampleauthor • 0.3-BETA •");

        addDefault("DataBaseManager.Hostname","localhost");
        addDefault("DataBaseManager.Port",3306);
        addDefault("DataBaseManager.Database","CoinsAPIOld");
        addDefault("DataBaseManager.Username","Coins");
        addDefault("DataBaseManager.Password","Coins123");

        addDefault("Settings.Prefix","&e&lCoins &8• &7");
        addDefault("Settings.NoPermissionsPrefix","&cYou do not have permissions to execute this command.");
        addDefault("Settings.StartCoins",200);

        // These message defaults are colour-translated before they are stored, so the file holds
        // section-sign codes, while Prefix and NoPermissionsPrefix keep their ampersand codes.
        addDefault("Settings.Messages.YourCoins", ChatColor.translateAlternateColorCodes('&',"&aDu besitzt &e%coins% &e&lCoins"));
        addDefault("Settings.Messages.OtherCoins",ChatColor.translateAlternateColorCodes('&',"&aDer Spieler &e%player% &abesitzt &e%coins% &e&lCoins"));
        addDefault("Settings.Messages.NotOnline",ChatColor.translateAlternateColorCodes('&',"&cDieser Spieler ist nicht online!"));

        saveConfig();

    }

}
