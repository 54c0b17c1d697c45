/*
 * Tests start-up and joins, each beginning without the table: the written config.yml and
 * connection message, values already in the file, a failed connection, a new player's row with the
 * start coins or none when the event is cancelled, and a name taken by a new UUID across a
 * restart.
 */
package de.dranovia.coinsapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranovia.coinsapi.API.Events.CoinsPlayerAddedEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoinsPluginTest {

    @TempDir
    File root;

    @BeforeEach
    void dropTable() throws Exception {
        TestServer.dropTable();
    }

    @Test
    void startWritesConfigConnectsAndMakesTheTable() throws Exception {
        try (TestServer server = new TestServer(this.root)) {
            assertTrue(server.printed().contains(TestServer.PREFIX + "§6Die Verbindung zur §5Datenbank §6war §aerfolgreich§6."));
            // getPrefix returns the configured prefix with its & codes turned into § codes.
            assertEquals(TestServer.PREFIX, CoinsPlugin.getInstance().getPrefix());
            assertEquals(TestServer.PREFIX + "§cYou do not have permissions to execute this command.", CoinsPlugin.getInstance().getNoPermissions());
            String config = Files.readString(this.root.toPath().resolve("plugins/CoinsAPI/config.yml"));
            // Entries are matched as text in the saved YAML: the prefix keeps its & codes, while
            // the messages are stored with § codes already.
            for (String entry : List.of("Hostname: localhost", "Port: 3306", "Database: CoinsAPIOld", "Username: Coins", "Password: Coins123",
                    "Prefix: '&e&lCoins &8• &7'", "NoPermissionsPrefix: '&cYou do not", "StartCoins: 200", "YourCoins: §aDu besitzt",
                    "OtherCoins: §aDer Spieler", "NotOnline: §cDieser Spieler")) {
                assertTrue(config.contains(entry), entry);
            }
            // A missing table would make the query throw; an unknown UUID has no row, so null.
            assertNull(TestServer.coinsInTable(UUID.randomUUID()));
        }
    }

    @Test
    void valuesInTheConfigFileWinAndAFailedConnectionLeavesTheServerRunning() throws Exception {
        Path config = this.root.toPath().resolve("plugins/CoinsAPI/config.yml");
        Files.createDirectories(config.getParent());
        // Only the port and prefix are set; port 1 makes the connection fail.
        Files.writeString(config, "DataBaseManager:\n  Port: 1\nSettings:\n  Prefix: '&aP '\n");
        try (TestServer server = new TestServer(this.root)) {
            // The error line uses a fixed prefix, not the configured one.
            assertTrue(server.printed().contains("§7• §e§lCoins§6Backend §7» §cAn error occured while connecting to the database!"));
            // The console's /coins is still answered, with the file's prefix, &a turned into §a.
            assertEquals(List.of("§aP §cDoofe Konsole :c"), server.type("/coins"));
            // Saving added the missing defaults beside the file's own values.
            assertTrue(Files.readString(config).contains("Database: CoinsAPIOld"));
        }
    }

    @Test
    void joinGivesANewPlayerTheStartCoinsUnlessTheEventIsCancelled() throws Exception {
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        try (TestServer server = new TestServer(this.root)) {
            server.type("join Alice " + alice);
            assertEquals(200, TestServer.coinsInTable(alice));
            assertEquals(List.of("[Alice] " + TestServer.PREFIX + "§aDu besitzt §e200 §e§lCoins"), server.type("Alice /coins"));

            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void onAdded(CoinsPlayerAddedEvent event) {
                    event.setCancelled(true);
                }
            }, CoinsPlugin.getInstance());
            server.type("join Bob " + bob);
            assertNull(TestServer.coinsInTable(bob));
            // Without a row, Bob's balance is reported as -1.
            assertEquals(List.of("[Bob] " + TestServer.PREFIX + "§aDu besitzt §e-1 §e§lCoins"), server.type("Bob /coins"));
        }
    }

    @Test
    void aNewPlayerMayTakeAStoredNameAndTheServerStartsAgain() throws Exception {
        UUID newBob = UUID.randomUUID();
        try (TestServer server = new TestServer(this.root)) {
            server.type("join Bob " + UUID.randomUUID());
            server.type("quit Bob");
            // The first Bob has quit, and a player with a new UUID takes the same name.
            server.type("join Bob " + newBob);
            assertEquals(200, TestServer.coinsInTable(newBob));
        }
        // A restart loads both rows sharing the name Bob; the start must succeed and the new Bob
        // see his 200.
        try (TestServer server = new TestServer(this.root)) {
            server.type("join Bob " + newBob);
            assertEquals(List.of("[Bob] " + TestServer.PREFIX + "§aDu besitzt §e200 §e§lCoins"), server.type("Bob /coins"));
        }
    }
}
