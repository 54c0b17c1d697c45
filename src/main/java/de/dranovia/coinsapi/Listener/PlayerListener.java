package de.dranovia.coinsapi.Listener;

import de.dranovia.coinsapi.CoinsPlugin;

import org.apache.commons.lang3.tuple.Pair;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Hands every joining player to the UUID fetcher's cache, which gives a new player a row with the
 * start coins and stores a changed name.
 */
public class PlayerListener implements Listener {

    private final CoinsPlugin plugin;

    public PlayerListener(CoinsPlugin plugin) {
        this.plugin = plugin;

        this.plugin.getServer().getPluginManager().registerEvents(this, this.plugin);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        this.plugin.getCoinsAPI().getUniqueIdFetcher().cache(Pair.of(player.getUniqueId(), player.getName()));
    }
}
