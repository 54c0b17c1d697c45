/*
 * Opens one JDBC connection to a MySQL database from the given host, port, database and
 * credentials, creates the playerCoins table and loads its rows into two in-memory sets: UUID-name
 * pairs and UUID-coin pairs. The loaded names are also pushed into the API's unique-id fetcher.
 * Reads and writes run as tasks on one cached thread pool and return Futures. All of these tasks
 * share the single connection and the two concurrent sets. The constructor opens the connection
 * and fills the caches at once, and closeConnection releases it at the end.
 */
package de.dranovia.coinsapi.MySQL;

import com.google.common.collect.Sets;

import de.dranovia.coinsapi.API.CoinsAPI;
import de.dranovia.coinsapi.API.Events.CoinsPlayerAddedEvent;
import de.dranovia.coinsapi.CoinsPlugin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.bukkit.Bukkit;

public class MySQL {

    /*
     * Creates a MySQL Connection and manages
     * executing queries.
     */

    private final String hostname;
    private final int port;
    private final String database;
    private final String username;
    private final String password;

    /**
     * Taken from the plugin instance during construction, so the plugin's CoinsAPI must exist
     * before this object is built.
     */
    private final CoinsAPI coinsAPI;
    private final CoinCache coinCache;
    private Connection connection;

    public MySQL(final String hostname, final int port, final String database, final String username, final String password) {
        // Both fields are assigned before openConnection runs, because openConnection calls
        // createTables and loadCache, and those use the cache and the API.
        this.coinsAPI = CoinsPlugin.getInstance().getCoinsAPI();
        this.coinCache = new CoinCache();

        this.hostname = hostname;
        this.port = port;
        this.database = database;
        this.username = username;
        this.password = password;

        openConnection();

    }

    private void openConnection() {

        final String link = MessageFormat.format("jdbc:mysql://{0}:{1}/{2}", this.hostname, String.valueOf(this.port), this.database);

        try {
            this.connection = DriverManager.getConnection(link, this.username, this.password);

            Bukkit.getConsoleSender().sendMessage(CoinsPlugin.getInstance().getPrefix() +
                    "§6Die Verbindung zur §5Datenbank §6war §aerfolgreich§6.");

            // The table is created before the cache load, so the SELECTs in loadCache find it on a
            // fresh database.
            this.getCoinCache().createTables();
            this.getCoinCache().loadCache();

        } catch (SQLException exception) {

            // A failed connect is only logged. The connection field stays null, and no table is
            // created and nothing is cached.
            Bukkit.getConsoleSender().sendMessage("§7• §e§lCoins§6Backend §7» §cAn error occured while connecting to the database!");
            Bukkit.getConsoleSender().sendMessage("§c===========================================================================");
            // The cause is printed when there is one, otherwise the exception itself.
            System.out.println(exception.getCause() != null ? exception.getCause().toString() : exception.toString());
            Bukkit.getConsoleSender().sendMessage("§c===========================================================================");
        }

    }

    public void closeConnection() {

        try {

            // Because of this guard, a second call, or a call after a failed open, does nothing.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }

        } catch (SQLException exception) {
            Bukkit.getConsoleSender().sendMessage("§7• §e§lCoins§6Backend §7» §cAn error occured while disconnecting from the database!");
            Bukkit.getConsoleSender().sendMessage("§c===========================================================================");
            System.out.println(exception.getCause() != null ? exception.getCause().toString() : exception.toString());
            Bukkit.getConsoleSender().sendMessage("§c===========================================================================");
        }

    }

    public Connection getConnection() {
        return connection;
    }

    public CoinsAPI getCoinsAPI() {
        return coinsAPI;
    }

    public CoinCache getCoinCache() {
        return coinCache;
    }

    /**
     * Both caches and the pool that runs every query live here, and each cache entry is keyed by
     * player UUID.
     */
    public class CoinCache extends Thread {

        /**
         * Pair equality covers both parts, so a set can hold two pairs with the same UUID. Updates
         * therefore remove by UUID before adding. The pool's tasks change both sets while commands
         * iterate them, so they are concurrent sets.
         */
        private Set<Pair<UUID, String>> uuidCache = Sets.newConcurrentHashSet();
        private Set<Pair<UUID, Integer>> coinsCache = Sets.newConcurrentHashSet();

        /**
         * A cached pool creates threads on demand and reuses idle ones, so the tasks can run in
         * parallel on the one shared connection.
         */
        private ExecutorService executorService = Executors.newCachedThreadPool();

        public CoinCache() {

            try {
                // Calling join on a thread that was never started returns at once, so the
                // constructor does not block here.
                this.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        /**
         * Creates all MySQL Tables used by CoinsApi.
         * Should be executed while the initialization
         * of MySQL.
         */
        public void createTables() {

            // IF NOT EXISTS makes this a no-op on later starts. The columns carry no key or
            // constraint.
            try {

                final PreparedStatement preparedStatement = getConnection()
                        .prepareStatement("CREATE TABLE IF NOT EXISTS playerCoins(uniqueId VARCHAR(255), name VARCHAR(255), coins INTEGER)");

                preparedStatement.executeUpdate();
                preparedStatement.close();

            } catch (SQLException exception) {
                Bukkit.getConsoleSender().sendMessage("§7• §e§lCoins§6Backend §7» §cAn error occured while creating tables!");
                Bukkit.getConsoleSender().sendMessage("§c===========================================================================");
                System.out.println(exception.getCause() != null ? exception.getCause().toString() : exception.toString());
                Bukkit.getConsoleSender().sendMessage("§c===========================================================================");
            }

        }

        public void loadCache() {

            // Both queries are submitted before either is awaited, so they run side by side, and
            // each wait below allows up to 15 seconds.
            final Future<Set<Pair<UUID, String>>> uuidFuture = getUniqueIdsAsync();
            final Future<Set<Pair<UUID, Integer>>> coinsFuture = getCoinsAsync();

            try {

                // An exception from either query or wait is only printed, and the caches keep
                // what they held. The new pairs are added before the others are dropped, so a
                // stored player is never missing from a cache while it is replaced.
                final Set<Pair<UUID, String>> uniqueIds = uuidFuture.get(15, TimeUnit.SECONDS);
                final Set<Pair<UUID, Integer>> coins = coinsFuture.get(15, TimeUnit.SECONDS);
                getUniqueIdCache().addAll(uniqueIds);
                getUniqueIdCache().retainAll(uniqueIds);
                getCoinsCache().addAll(coins);
                getCoinsCache().retainAll(coins);

            } catch (InterruptedException | ExecutionException | TimeoutException exception) {
                exception.printStackTrace();
            }

            // This runs even after a failed load, so the fetcher then receives the cache contents
            // held from before.
            getUniqueIdCache().forEach(pair -> getCoinsAPI().getUniqueIdFetcher()
                    .getCache().forcePut(pair.getKey(), pair.getValue()));

            MySQL.this.getCoinsAPI().getUniqueIdFetcher().cacheAll();

        }

        /**
         * These wrappers return at once. A caller that needs the result must call get on the
         * Future, which blocks until the task ends.
         */
        public Future<Set<Pair<UUID, Integer>>> getCoinsAsync() {
            return executorService.submit(this::getCoins);
        }

        public Future<Set<Pair<UUID, String>>> getUniqueIdsAsync() {
            return executorService.submit(this::getUniqueIds);
        }

        public Future<Boolean> updateCoinsAsync(final UUID uuid, final int coins) {
            return executorService.submit(() -> updateCoins(uuid, coins));
        }

        public Future<Boolean> updateUniqueIdAsync(final UUID uuid, final String name) {
            return executorService.submit(() -> updateUniqueId(uuid, name));
        }

        public Future<Boolean> insertUserAsync(final UUID uuid, final String name) {
            return executorService.submit(() -> insertUser(uuid, name));
        }

        /**
         * Picks the action from the name cache. Say the cache holds (u, Alex): calling with (u,
         * Alex) completes with true without touching the database, (u, Sam) renames through
         * updateUniqueId, and an unknown UUID is inserted through insertUser.
         */
        public Future<Boolean> updatePlayerAsync(final UUID uuid, final String name) {

            if(getUniqueIdCache().contains(Pair.of(uuid, name))) {
                // The constant is still submitted to the pool so that every branch returns a
                // Future.
                return getExecutorService().submit(() -> true);
            }

            // Any pair with this UUID, whatever its name, counts as an existing player.
            if(getUniqueIdCache().stream()
                    .filter(pair -> pair.getKey().equals(uuid))
                    .collect(Collectors.toList()).size() != 0) {
                return getExecutorService().submit(() -> updateUniqueId(uuid, name));
            }

            return getExecutorService().submit(() -> insertUser(uuid, name));
        }

        /**
         * Reads every row and pairs its UUID with its coins. getInt yields 0 for a SQL NULL coins
         * value. Rows with a null or malformed uniqueId are not skipped: UUID.fromString throws
         * out of the task and fails the Future, as a SQL error does.
         */
        private Set<Pair<UUID, Integer>> getCoins() {

            final Set<Pair<UUID, Integer>> coins = Sets.newHashSet();

            PreparedStatement preparedStatement = null;
            ResultSet resultSet = null;

            try {

                preparedStatement = getConnection()
                        .prepareStatement("SELECT * FROM playerCoins");

                resultSet = preparedStatement.executeQuery();

                while (resultSet.next()) {

                    final UUID uuid = UUID.fromString(resultSet.getString("uniqueId"));
                    final Integer playerCoins = resultSet.getInt("coins");

                    coins.add(Pair.of(uuid, playerCoins));

                }

            } catch (SQLException exception) {
                // Fails the Future, so that loadCache keeps the caches instead of a partial set.
                throw new IllegalStateException(exception);
            } finally {

                // The result set is closed before the statement that produced it.
                try {

                    if (resultSet != null) {
                        resultSet.close();
                    }
                    if (preparedStatement != null) {
                        preparedStatement.close();
                    }


                } catch (SQLException exception) {
                    exception.printStackTrace();
                }

            }

            // Returns a plain HashSet, and loadCache copies its pairs into the concurrent cache.
            return coins;
        }

        private Set<Pair<UUID, String>> getUniqueIds() {

            final Set<Pair<UUID, String>> uuids = Sets.newHashSet();

            PreparedStatement preparedStatement = null;
            ResultSet resultSet = null;

            try {

                preparedStatement = getConnection()
                        .prepareStatement("SELECT * FROM playerCoins");

                resultSet = preparedStatement.executeQuery();

                while (resultSet.next()) {

                    final String uniqueId = resultSet.getString("uniqueId");
                    final String name = resultSet.getString("name");

                    // Rows with no id or no name are left out of the name cache. A row with only a
                    // null name still reaches the coins cache through getCoins.
                    if(uniqueId != null && name != null) {

                        final UUID uuid = UUID.fromString(uniqueId);
                        uuids.add(Pair.of(uuid, name));

                    }

                }

            } catch (SQLException exception) {
                // Fails the Future, so that loadCache keeps the caches instead of a partial set.
                throw new IllegalStateException(exception);
            } finally {

                try {

                    if (resultSet != null) {
                        resultSet.close();
                    }
                    if (preparedStatement != null) {
                        preparedStatement.close();
                    }


                } catch (SQLException exception) {
                    exception.printStackTrace();
                }

            }

            return uuids;
        }

        /**
         * Returns true whether or not a row matched, so a UUID without a row still gets a pair in
         * the coins cache.
         */
        private boolean updateCoins(final UUID uuid, final int coins) {

            PreparedStatement preparedStatement = null;

            try {

                preparedStatement = getConnection().prepareStatement("UPDATE playerCoins SET coins = ? WHERE uniqueId = ?");

                preparedStatement.setInt(1, coins);
                preparedStatement.setString(2, uuid.toString());

                preparedStatement.executeUpdate();

                // If the statement throws, these cache lines are skipped and the cache keeps its
                // old value.
                getCoinsCache().removeIf(pair -> pair.getKey().equals(uuid));
                getCoinsCache().add(Pair.of(uuid, coins));

                // After each coin update both caches are reloaded from the database, and the names
                // are pushed to the fetcher again. This runs on the pool thread and waits for two
                // more pool tasks, so an update takes as long as a full reload.
                loadCache();

                return true;

            } catch (SQLException exception) {
                exception.printStackTrace();
                return false;
            } finally {

                try {

                    if (preparedStatement != null) {
                        preparedStatement.close();
                    }

                } catch (SQLException exception) {
                    exception.printStackTrace();
                }

            }

        }

        /**
         * Changes only the name column and the name cache. Unlike updateCoins, it does not reload.
         */
        private boolean updateUniqueId(final UUID uuid, final String name) {

            PreparedStatement preparedStatement = null;

            try {

                preparedStatement = getConnection().prepareStatement("UPDATE playerCoins SET name = ? WHERE uniqueId = ?");
                preparedStatement.setString(1, name);
                preparedStatement.setString(2, uuid.toString());
                preparedStatement.executeUpdate();

                getUniqueIdCache().removeIf(pair -> pair.getKey().equals(uuid));
                getUniqueIdCache().add(Pair.of(uuid, name));

                return true;

            } catch (SQLException exception) {
                exception.printStackTrace();
                return false;
            } finally {

                try {

                    if (preparedStatement != null) {
                        preparedStatement.close();
                    }

                } catch (SQLException exception) {
                    exception.printStackTrace();
                }

            }

        }

        private boolean insertUser(final UUID uuid, final String name) {

            PreparedStatement preparedStatement = null;

            // The event is fired before anything is written. If a listener cancels it, the method
            // skips the insert and returns false.
            final CoinsPlayerAddedEvent coinsPlayerAddedEvent = new CoinsPlayerAddedEvent(uuid, name, false);
            Bukkit.getPluginManager().callEvent(coinsPlayerAddedEvent);

            if(!coinsPlayerAddedEvent.isCancelled()) {

                try {

                    preparedStatement = MySQL.this.getConnection().prepareStatement("INSERT INTO playerCoins(uniqueId, name, coins) VALUES (?, ?, ?)");
                    preparedStatement.setString(1, uuid.toString());
                    preparedStatement.setString(2, name);
                    // The row and the cache pair both take the plugin's start-coin amount, which
                    // is read once for each.
                    preparedStatement.setInt(3, CoinsPlugin.getInstance().getStartCoins());
                    preparedStatement.executeUpdate();

                    // Pairs are added without removing older ones for this UUID. updatePlayerAsync
                    // only reaches this method when the name cache holds no pair with this UUID.
                    getUniqueIdCache().add(Pair.of(uuid, name));
                    getCoinsCache().add(Pair.of(uuid, CoinsPlugin.getInstance().getStartCoins()));

                    return true;

                } catch (SQLException exception) {
                    exception.printStackTrace();
                    return false;
                } finally {

                    try {

                        if (preparedStatement != null) {
                            preparedStatement.close();
                        }

                    } catch (SQLException exception) {
                        exception.printStackTrace();
                    }

                }

            }

            return false;
        }

        /**
         * These getters return the live sets, so callers see and make changes directly in the
         * caches.
         */
        public Set<Pair<UUID, String>> getUniqueIdCache() {
            return uuidCache;
        }

        public Set<Pair<UUID, Integer>> getCoinsCache() {
            return coinsCache;
        }

        public ExecutorService getExecutorService() {
            return executorService;
        }
    }

}
