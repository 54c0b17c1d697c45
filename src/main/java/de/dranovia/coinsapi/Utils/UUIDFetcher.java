/*
 * Maps player names and UUIDs in both directions for the coins plugin. Each public lookup picks
 * its source on the calling thread and hands only the work to the pool, so callers always get
 * Futures. Online hits and successful web fetches go through cache(), which updates the BiMap and
 * queues a write to the plugin's MySQL coin cache on the same pool. cacheAll seeds the map from
 * everyone online, and shutdownPool ends the pool's intake of new tasks.
 */
package de.dranovia.coinsapi.Utils;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import de.dranovia.coinsapi.API.CoinsAPI;
import de.dranovia.coinsapi.CoinsPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.Getter;

import org.apache.commons.lang3.tuple.Pair;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves player names and UUIDs from online players first, then the in-memory BiMap, then the
 * Mojang web API, whose address the system property coinsapi.mojang replaces where it is set.
 * Every lookup runs on an unbounded cached thread pool and returns a Pair; a failed lookup leaves
 * null on one or both sides.
 */
@Getter
@SuppressWarnings("deprecation")
public class UUIDFetcher {

    private final CoinsAPI coinsAPI;
    private final ExecutorService executorService;
    /**
     * Bidirectional, so a name is unique across UUIDs: forcePut drops an older binding of the
     * name to another UUID, as a name passes to another player. Synchronized, as the pool's tasks
     * write it while callers read and copy it.
     */
    private BiMap<UUID, String> cache;

    public UUIDFetcher(CoinsAPI coinsAPI) {
        this.executorService = Executors.newCachedThreadPool();
        this.cache = Maps.synchronizedBiMap(HashBiMap.create());
        this.coinsAPI = coinsAPI;
    }

    /**
     * The source is chosen now, on the caller's thread. The inverse snapshot is taken first so
     * that the containsKey test and the later get inside the task read the same copy, even if the
     * live cache changes in between.
     */
    public Future<Pair<UUID, String>> getUniqueIdAsync(String name) {
        final BiMap<String, UUID> invertedCache = this.copyInverse();

        Player player = Bukkit.getPlayerExact(name);

        if (player != null) {
            return this.getExecutorService().submit(() -> {
                this.cache(Pair.of(player.getUniqueId(), player.getName()));
                return Pair.of(player.getUniqueId(), player.getName());
            });
        } else if (invertedCache.containsKey(name)) {
            return this.getExecutorService().submit(() -> {
                UUID uuid = invertedCache.get(name);
                // The name side is read from the live cache when the task runs, not from the
                // snapshot.
                return Pair.of(uuid, this.getCache().get(uuid));
            });
        } else {
            // fetchUniqueId caches a successful result itself, so nothing more is stored here.
            return this.getExecutorService().submit(() -> fetchUniqueId(name));
        }
    }

    /**
     * Makes the same three-way choice for each name, from one snapshot shared by the whole batch.
     * The futures follow the order of names, one per name, so a duplicate name gives two futures
     * and an empty array gives an empty list.
     */
    public List<Future<Pair<UUID, String>>> getUniqueIdsAsync(String... names) {
        final BiMap<String, UUID> invertedCache = this.copyInverse();

        List<Future<Pair<UUID, String>>> futures = Lists.newArrayList();

        for (String name : names) {
            Player player = Bukkit.getPlayerExact(name);
            if (player != null) {
                futures.add(this.getExecutorService().submit(() -> {
                    // Writes the BiMap directly, unlike the single lookup, which goes through
                    // cache() and so also queues the database update.
                    this.getCache().forcePut(player.getUniqueId(), player.getName());
                    return Pair.of(player.getUniqueId(), player.getName());
                }));
            } else if (invertedCache.containsKey(name)) {
                futures.add(this.getExecutorService().submit(() -> {
                    UUID uuid = invertedCache.get(name);
                    return Pair.of(uuid, this.getCache().get(uuid));
                }));
            } else {
                futures.add(this.getExecutorService().submit(() -> {
                    Pair<UUID, String> fetchedUniqueId = fetchUniqueId(name);
                    // Only a complete pair is stored. A failed fetch has a null side and leaves
                    // the cache unchanged.
                    if (fetchedUniqueId.getKey() != null && fetchedUniqueId.getValue() != null)
                        this.getCache().forcePut(fetchedUniqueId.getKey(), fetchedUniqueId.getValue());
                    return fetchedUniqueId;
                }));
            }
        }

        return futures;
    }

    /**
     * A UUID is already the map's key, so the live cache is checked directly with no snapshot, and
     * the name is read again inside the task.
     */
    public Future<Pair<UUID, String>> getUniqueIdAsync(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            return this.getExecutorService().submit(() -> {
                this.cache(Pair.of(player.getUniqueId(), player.getName()));
                return Pair.of(player.getUniqueId(), player.getName());
            });
        } else if (this.getCache().containsKey(uuid)) {
            return this.getExecutorService().submit(() -> {
                return Pair.of(uuid, this.getCache().get(uuid));
            });
        } else {
            return this.getExecutorService().submit(() -> fetchName(uuid));
        }
    }

    /**
     * Futures follow the order of uuids, one per entry.
     */
    public List<Future<Pair<UUID, String>>> getNamesAsync(UUID... uuids) {
        List<Future<Pair<UUID, String>>> futures = Lists.newArrayList();

        for (UUID uuid : uuids) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                futures.add(this.getExecutorService().submit(() -> {
                    this.getCache().forcePut(player.getUniqueId(), player.getName());
                    return Pair.of(player.getUniqueId(), player.getName());
                }));
            } else if (this.getCache().containsKey(uuid)) {
                futures.add(this.getExecutorService().submit(() -> {
                    return Pair.of(uuid, this.getCache().get(uuid));
                }));
            } else {
                futures.add(this.getExecutorService().submit(() -> {
                    Pair<UUID, String> fetchedName = fetchName(uuid);
                    if (fetchedName.getKey() != null && fetchedName.getValue() != null)
                        this.getCache().forcePut(fetchedName.getKey(), fetchedName.getValue());
                    return fetchedName;
                }));

            }

        }

        return futures;
    }

    /**
     * Makes a blocking HTTP GET and is called only from pool tasks. The whole body is joined into
     * one string and parsed as an object whose id may lack dashes, which getUniqueId accepts.
     */
    private Pair<UUID, String> fetchUniqueId(String name) {
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            // The property is read on every call, so a change at runtime applies to the next
            // fetch.
            URL url = new URL(System.getProperty("coinsapi.mojang", "https://api.mojang.com") + "/users/profiles/minecraft/" + name);
            inputStream = url.openStream();
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);

            String result = "";
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                result = result + line;
            }

            // An empty body counts as not found: the name comes back with a null UUID, and nothing
            // is cached.
            if (result.isEmpty()) {
                return Pair.of(null, name);
            }

            JSONObject jsonObject = new JSONObject(result);
            UUID uuid = getUniqueId(jsonObject.getString("id"));
            String playerName = jsonObject.getString("name");
            Pair<UUID, String> pair = Pair.of(uuid, playerName);
            this.cache(pair);
            return pair;

        } catch (IOException e) {
            // An I/O failure is printed and falls through to the (null, null) return. JSON errors
            // are runtime exceptions that are not caught here, so they reach the caller from
            // Future.get as an ExecutionException.
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early returns, so the stream is released each
            // time.
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
                if (inputStreamReader != null)
                    inputStreamReader.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return Pair.of(null, null);
    }

    /**
     * Same flow as fetchUniqueId, but the body is a JSON array of name entries for the UUID.
     */
    private Pair<UUID, String> fetchName(UUID uuid) {
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            URL url = new URL(System.getProperty("coinsapi.mojang", "https://api.mojang.com") + "/user/profiles/" + uuid.toString() + "/names");
            inputStream = url.openStream();
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);

            String result = "";
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                result = result + line;
            }

            if (result.isEmpty()) {
                // An empty body keeps the UUID and leaves the name null.
                return Pair.of(uuid, null);
            }

            JSONArray jsonArray = new JSONArray(result);
            // Takes the last entry as the current name: with three entries, length 3 gives index
            // 2.
            JSONObject jsonObject = jsonArray.getJSONObject(jsonArray.length() - 1);
            String playerName = jsonObject.getString("name");
            Pair<UUID, String> pair = Pair.of(uuid, playerName);
            this.cache(pair);
            return pair;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
                if (inputStreamReader != null)
                    inputStreamReader.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return Pair.of(null, null);
    }

    /** A name to UUID copy of the cache, taken under its lock, as iterating the synchronized map needs. */
    private BiMap<String, UUID> copyInverse() {
        synchronized (this.getCache()) {
            return HashBiMap.create(this.getCache().inverse());
        }
    }

    /**
     * Accepts both forms of UUID text. For example, 0123456789abcdef0123456789abcdef has 32
     * characters and becomes 01234567-89ab-cdef-0123-456789abcdef before parsing.
     */
    public UUID getUniqueId(String uniqueId) {
        // Insert the dashes into an undashed 32-character UUID
        if (uniqueId.length() == 32) {
            uniqueId = uniqueId.replaceFirst(
                    "(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
        }
        // Text of any other length goes straight to UUID.fromString, which throws
        // IllegalArgumentException if it cannot parse it.
        return UUID.fromString(uniqueId);
    }

    /**
     * A null pair, or a pair with either side null, is ignored.
     */
    public void cache(Pair<UUID, String> pair) {

        if (pair == null || pair.getKey() == null || pair.getValue() == null) {
            return;
        }

        this.getCache().forcePut(pair.getKey(), pair.getValue());
        // The BiMap update above takes effect at once. The database write runs later as a pool
        // task that waits up to ten seconds for updatePlayerAsync's future and prints a timeout or
        // failure instead of rethrowing it.
        this.getExecutorService().execute(() -> {
            try {
                CoinsPlugin.getInstance().getMySQL().getCoinCache().updatePlayerAsync(pair.getKey(), pair.getValue()).get(10, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Queues one database task per online player, through cache().
     */
    public void cacheAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            this.cache(Pair.of(player.getUniqueId(), player.getName()));
        }
    }

    public void shutdownPool() {
        // Running and queued tasks still finish. After this, the pool rejects any new lookup or
        // cache() submission with RejectedExecutionException.
        executorService.shutdown();
    }
}
