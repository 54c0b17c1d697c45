// Stand-in for the Bukkit server API: only the members that the CoinsAPI plugin and the console server call.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private File dataFolder;

    /** Called by the server that loads the plugin, before onEnable. */
    public final void init(Server server, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
    }

    @Override
    public File getDataFolder() {
        return this.dataFolder;
    }

    @Override
    public Server getServer() {
        return this.server;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
