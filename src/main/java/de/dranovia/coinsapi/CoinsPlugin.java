/*
 * Starts and stops the plugin. On enable it publishes the static instance, reads settings from the
 * config file, builds the coins API, registers the listener and the /coins command, and then opens
 * the database connection. On disable it closes the connection and stops the worker pools. Other
 * classes reach all of this through getInstance() and its getters.
 */
package de.dranovia.coinsapi;

import de.dranovia.coinsapi.API.CoinsAPI;
import de.dranovia.coinsapi.Commands.CoinsCommand;
import de.dranovia.coinsapi.File.Files.ConfigFile;
import de.dranovia.coinsapi.Listener.PlayerListener;
import de.dranovia.coinsapi.MySQL.MySQL;

import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

public class CoinsPlugin extends JavaPlugin {

    private static CoinsPlugin instance;
    private String prefix;
    private String noPermissions;
    private int startCoins;

    private ConfigFile configFile;
    private CoinsAPI coinsAPI;
    private MySQL mySQL;

    @Override
    public void onEnable() {
        // This is set before anything else so that code calling getInstance() during setup, such
        // as the CoinsAPI methods, finds it.
        instance = this;
        // init must run first because initMySQL reads configFile and prints with the prefix, and
        // init sets both.
        init();
        initMySQL();
    }

    private void initMySQL() {
        String hostname = this.configFile.getString("DataBaseManager.Hostname");
        int port = this.configFile.getInt("DataBaseManager.Port");
        String database = this.configFile.getString("DataBaseManager.Database");
        String username = this.configFile.getString("DataBaseManager.Username");
        String password = this.configFile.getString("DataBaseManager.Password");

        this.getServer().getConsoleSender().sendMessage(this.getPrefix() + "§6Es wird eine §5MySQL§7-§aVerbindung §6aufgebaut§7...");
        this.mySQL = new MySQL(hostname, port, database, username, password);
    }

    private void init() {
        this.configFile = new ConfigFile(this.getDataFolder());
        // Turns the & colour codes from the config into the section-sign codes that chat uses.
        this.prefix = ChatColor.translateAlternateColorCodes('&', this.configFile.getString("Settings.Prefix"));
        this.noPermissions = this.prefix + this.configFile.getString("Settings.NoPermissionsPrefix");
        this.startCoins = this.configFile.getInt("Settings.StartCoins");
        this.coinsAPI = new CoinsAPI();

        new PlayerListener(this);
        new CoinsCommand(this);
    }

    @Override
    public void onDisable() {
        // The instance is cleared first, so any getInstance() call from here on returns null.
        instance = null;
        this.getServer().getConsoleSender().sendMessage(this.getPrefix() + "§6Die Verbindung zur §5Datenbank wird §cgetrennt§6...");
        this.mySQL.closeConnection();
        this.mySQL.getCoinCache().getExecutorService().shutdown();
        this.mySQL.getCoinsAPI().getUniqueIdFetcher().shutdownPool();
    }

    public static CoinsPlugin getInstance() { return instance; }

    public String getPrefix() { return this.prefix; }

    public String getNoPermissions() { return this.noPermissions; }

    public ConfigFile getConfigFile() { return this.configFile; }

    public int getStartCoins() { return this.startCoins; }

    public CoinsAPI getCoinsAPI() { return this.coinsAPI; }

    public MySQL getMySQL() { return this.mySQL; }
}
