/*
 * Reads and changes player coin balances held in the plugin's coin cache, by player, UUID or name.
 * Reads scan the cache's set of UUID–amount pairs and return -1 when no pair matches. Each write
 * fires cancellable Bukkit events and asks the cache for an async update only if no listener
 * cancelled them. Add and remove compute the new total from a cache read and pass it to the
 * matching setCoins overload. Name-based calls first resolve the UUID through the fetcher and
 * block the caller for up to ten seconds.
 */
package de.dranovia.coinsapi.API;

import de.dranovia.coinsapi.API.Events.CoinsAddEvent;
import de.dranovia.coinsapi.API.Events.CoinsChangeEvent;
import de.dranovia.coinsapi.API.Events.CoinsRemoveEvent;
import de.dranovia.coinsapi.API.Events.CoinsSetEvent;
import de.dranovia.coinsapi.CoinsPlugin;
import de.dranovia.coinsapi.Utils.UUIDFetcher;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.tuple.Pair;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class CoinsAPI {

    /**
     * Resolves names to UUIDs for the String overloads; it is exposed so the plugin can shut its
     * pool down on disable.
     */
    private final UUIDFetcher uniqueIdFetcher;

    public CoinsAPI() {
        this.uniqueIdFetcher = new UUIDFetcher(this);
    }

    /**
     * A null player yields -1 without a lookup; the same -1 means no cached entry, so callers
     * cannot tell the two apart.
     */
    public Integer getCoins(Player player) {
        if (player == null) return -1;

        // The scan is linear, so its cost grows with the number of cached players; the first pair
        // whose UUID matches wins.
        Set<Pair<UUID, Integer>> coins = CoinsPlugin.getInstance().getMySQL().getCoinCache().getCoinsCache();
        for (Pair<UUID, Integer> pair : coins) {
            if (pair.getKey().equals(player.getUniqueId())) {
                return pair.getValue();
            }
        }
        return -1;
    }

    /**
     * There is no null check here: equals with a null argument never matches, so a null UUID also
     * returns -1.
     */
    public Integer getCoins(UUID uuid) {
        Set<Pair<UUID, Integer>> coins = CoinsPlugin.getInstance().getMySQL().getCoinCache().getCoinsCache();
        for (Pair<UUID, Integer> pair : coins) {
            if (pair.getKey().equals(uuid)) {
                return pair.getValue();
            }
        }
        return -1;
    }

    public Integer getCoins(String name) {
        Set<Pair<UUID, Integer>> coins = CoinsPlugin.getInstance().getMySQL().getCoinCache().getCoinsCache();

        Pair<UUID, String> fetchedUniqueId = null;

        try {
            // Blocks the calling thread for at most 10 seconds; on interruption, failure or
            // timeout the trace is printed and fetchedUniqueId stays null, giving -1.
            fetchedUniqueId = this.uniqueIdFetcher.getUniqueIdAsync(name).get(10, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }

        if (fetchedUniqueId != null) {
            final UUID uuid = fetchedUniqueId.getKey();

            for (Pair<UUID, Integer> pair : coins) {
                if (pair.getKey().equals(uuid)) {
                    return pair.getValue();
                }
            }
        }
        return -1;
    }

    public void setCoins(Player player, int coins) {
        // Both events are created uncancelled and fired change first, then set, before anything is
        // written; if a listener cancels either one, the update is dropped.
        CoinsChangeEvent coinsChangeEvent = new CoinsChangeEvent(player.getUniqueId(),coins, false);
        CoinsSetEvent coinsSetEvent = new CoinsSetEvent(player.getUniqueId(),coins, false);
        Bukkit.getPluginManager().callEvent(coinsChangeEvent);
        Bukkit.getPluginManager().callEvent(coinsSetEvent);

        if (!coinsChangeEvent.isCancelled() && !coinsSetEvent.isCancelled()) {
            CoinsPlugin.getInstance().getMySQL().getCoinCache().updateCoinsAsync(player.getUniqueId(), coins);
        }
    }

    public void setCoins(UUID uuid, int coins) {
        CoinsChangeEvent coinsChangeEvent = new CoinsChangeEvent(uuid,coins, false);
        CoinsSetEvent coinsSetEvent = new CoinsSetEvent(uuid,coins, false);
        Bukkit.getPluginManager().callEvent(coinsChangeEvent);
        Bukkit.getPluginManager().callEvent(coinsSetEvent);

        if (!coinsChangeEvent.isCancelled() && !coinsSetEvent.isCancelled()) {
            CoinsPlugin.getInstance().getMySQL().getCoinCache().updateCoinsAsync(uuid, coins);
        }
    }

    public void setCoins(String name, int coins) {

        try {
            // The name is resolved before any event is built, so a failed or timed-out lookup
            // fires no events and writes nothing.
            UUID uuid = this.uniqueIdFetcher.getUniqueIdAsync(name).get(10, TimeUnit.SECONDS).getKey();

            CoinsChangeEvent coinsChangeEvent = new CoinsChangeEvent(uuid, coins, false);
            CoinsSetEvent coinsSetEvent = new CoinsSetEvent(uuid, coins, false);
            Bukkit.getPluginManager().callEvent(coinsChangeEvent);
            Bukkit.getPluginManager().callEvent(coinsSetEvent);

            if (!coinsChangeEvent.isCancelled() && !coinsSetEvent.isCancelled()) {
                CoinsPlugin.getInstance().getMySQL().getCoinCache().updateCoinsAsync(uuid, coins);
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fires its own remove event, then setCoins fires change and set events, three in all, and
     * cancelling any one stops the write. Example: 50 cached minus 20 sets 30.
     */
    public void removeCoins(Player player, int coins) {
        CoinsRemoveEvent coinsRemoveEvent = new CoinsRemoveEvent(player.getUniqueId(),coins, false);
        Bukkit.getPluginManager().callEvent(coinsRemoveEvent);

        if (!coinsRemoveEvent.isCancelled()) {
            int currentCoins = getCoins(player);
            setCoins(player, (currentCoins - coins));
        }
    }

    public void removeCoins(UUID uuid, int coins) {
        CoinsRemoveEvent coinsRemoveEvent = new CoinsRemoveEvent(uuid,coins, false);
        Bukkit.getPluginManager().callEvent(coinsRemoveEvent);

        if (!coinsRemoveEvent.isCancelled()) {
            int currentCoins = getCoins(uuid);
            setCoins(uuid, (currentCoins - coins));
        }
    }

    public void removeCoins(String name, int coins) {

        try {
            // The name is resolved here for the event, and getCoins and setCoins below resolve it
            // again, so one call can wait up to three times ten seconds.
            CoinsRemoveEvent coinsRemoveEvent = new CoinsRemoveEvent(this.uniqueIdFetcher.getUniqueIdAsync(name).get(10, TimeUnit.SECONDS).getKey(), coins, false);
            Bukkit.getPluginManager().callEvent(coinsRemoveEvent);

            if (!coinsRemoveEvent.isCancelled()) {
                int currentCoins = getCoins(name);
                setCoins(name, (currentCoins - coins));
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }

    }

    /**
     * The new total is the cached amount plus coins, e.g. 50 plus 20 sets 70, once the add event
     * and then setCoins' change and set events all pass.
     */
    public void addCoins(Player player, int coins) {
        CoinsAddEvent coinsAddEvent = new CoinsAddEvent(player.getUniqueId(), coins, false);
        Bukkit.getPluginManager().callEvent(coinsAddEvent);

        if (!coinsAddEvent.isCancelled()) {
            int currentCoins = getCoins(player);
            setCoins(player, (currentCoins + coins));
        }
    }

    public void addCoins(UUID uuid, int coins) {
        CoinsAddEvent coinsAddEvent = new CoinsAddEvent(uuid, coins, false);
        Bukkit.getPluginManager().callEvent(coinsAddEvent);

        if (!coinsAddEvent.isCancelled()) {
            int currentCoins = getCoins(uuid);
            setCoins(uuid, (currentCoins + coins));
        }

    }

    /**
     * As with removeCoins(String), the name is looked up up to three times.
     */
    public void addCoins(String name, int coins) {

        try {
            CoinsAddEvent coinsAddEvent = new CoinsAddEvent(this.uniqueIdFetcher.getUniqueIdAsync(name).get(10, TimeUnit.SECONDS).getKey(), coins, false);
            Bukkit.getPluginManager().callEvent(coinsAddEvent);

            if (!coinsAddEvent.isCancelled()) {
                int currentCoins = getCoins(name);
                setCoins(name, (currentCoins + coins));
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            e.printStackTrace();
        }

    }

    public UUIDFetcher getUniqueIdFetcher() { return this.uniqueIdFetcher; }
}
