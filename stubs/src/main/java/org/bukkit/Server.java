// Stand-in for the Bukkit server API: only the members that the CoinsAPI plugin and the console server call.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {

    ConsoleCommandSender getConsoleSender();

    PluginCommand getPluginCommand(String name);

    PluginManager getPluginManager();

    /** The online player with this name, else one whose name starts with it, ignoring case, or null. */
    Player getPlayer(String name);

    /** The online player with this name, ignoring case, or null. */
    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    Collection<? extends Player> getOnlinePlayers();
}
