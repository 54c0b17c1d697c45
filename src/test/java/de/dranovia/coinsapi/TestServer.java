package de.dranovia.coinsapi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.ConsoleServer;

/**
 * The stand-in server with the plugin loaded from plugin.yml, its data folder under a test's
 * folder, and what it printed; the plugin's database is the one of config.yml's defaults.
 */
final class TestServer implements AutoCloseable {

    static final String PREFIX = "§e§lCoins §8• §7";

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final ConsoleServer server;
    private int read;

    TestServer(File root) throws Exception {
        this.server = new ConsoleServer(root, new PrintStream(this.output, true, StandardCharsets.UTF_8));
        this.server.enable();
    }

    static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/CoinsAPIOld", "Coins", "Coins123");
    }

    static void dropTable() throws SQLException {
        try (Connection connection = connect()) {
            connection.createStatement().executeUpdate("DROP TABLE IF EXISTS playerCoins");
        }
    }

    /** The coins in the player's row, or null without a row. */
    static Integer coinsInTable(UUID uuid) throws SQLException {
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement("SELECT coins FROM playerCoins WHERE uniqueId = ?")) {
            statement.setString(1, uuid.toString());
            ResultSet resultSet = statement.executeQuery();
            return resultSet.next() ? resultSet.getInt(1) : null;
        }
    }

    /** Types a line on the server's console, waits for the plugin's pools and returns what was printed since the last call. */
    List<String> type(String line) {
        this.server.handle(line);
        settle();
        return printed();
    }

    List<String> printed() {
        String all = this.output.toString(StandardCharsets.UTF_8);
        String fresh = all.substring(this.read);
        this.read = all.length();
        return fresh.isEmpty() ? List.of() : Arrays.asList(fresh.split("\\R"));
    }

    /** Waits until the cache's pool and the fetcher's pool have run every task given them. */
    void settle() {
        CoinsPlugin plugin = CoinsPlugin.getInstance();
        List<ThreadPoolExecutor> pools = List.of(
                (ThreadPoolExecutor) plugin.getMySQL().getCoinCache().getExecutorService(),
                (ThreadPoolExecutor) plugin.getCoinsAPI().getUniqueIdFetcher().getExecutorService());
        int idle = 0;
        for (int i = 0; i < 500 && idle < 3; i++) {
            boolean done = pools.stream().allMatch(pool -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
            idle = done ? idle + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    @Override
    public void close() {
        this.server.disable();
    }
}
