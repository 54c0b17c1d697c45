/*
 * Drives CoinsAPI against the plugin on a fresh TestServer whose table was dropped, with Alice
 * joined and holding the 200 start coins. Writes run on the plugin's thread pools, so each change
 * is followed by settle() before the row is read straight from MySQL. The tests cover Player, UUID
 * and name lookups, name resolution against stored players and a local Mojang-like HTTP server, a
 * failed reload, events and cancelling, and shutdown.
 */
package de.dranovia.coinsapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.dranovia.coinsapi.API.CoinsAPI;
import de.dranovia.coinsapi.API.Events.CoinsAddEvent;
import de.dranovia.coinsapi.API.Events.CoinsSetEvent;
import de.dranovia.coinsapi.Utils.UUIDFetcher;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.MojangApi;

class CoinsAPITest {

    @TempDir
    File root;

    private final UUID alice = UUID.randomUUID();
    private TestServer server;
    private CoinsAPI coinsAPI;

    @BeforeEach
    void start() throws Exception {
        // Dropping first makes the plugin create the table anew, so no rows from earlier tests
        // remain.
        TestServer.dropTable();
        this.server = new TestServer(this.root);
        this.server.type("join Alice " + this.alice);
        this.coinsAPI = CoinsPlugin.getInstance().getCoinsAPI();
    }

    @AfterEach
    void stop() {
        this.server.close();
    }

    @Test
    void balanceByPlayerUniqueIdAndName() throws Exception {
        // The Player, UUID and name overloads all reach Alice's row: 200 + 10 = 210, then 210 - 30
        // = 180, then set to 5.
        this.coinsAPI.addCoins(Bukkit.getPlayer("Alice"), 10);
        // settle() waits until both pools stay idle, so the write has reached the table before it
        // is read.
        this.server.settle();
        assertEquals(210, TestServer.coinsInTable(this.alice));
        this.coinsAPI.removeCoins(this.alice, 30);
        this.server.settle();
        assertEquals(180, TestServer.coinsInTable(this.alice));
        this.coinsAPI.setCoins("Alice", 5);
        this.server.settle();
        assertEquals(5, TestServer.coinsInTable(this.alice));
        assertEquals(5, this.coinsAPI.getCoins("Alice"));
        assertEquals(5, this.coinsAPI.getCoins(Bukkit.getPlayer("Alice")));
    }

    @Test
    void aNameIsThatPlayersNotAnOnlinePlayersWhoseNameStartsWithIt() throws Exception {
        UUID al = UUID.randomUUID();
        this.server.type("join Al " + al);
        this.server.type("quit Al");
        // Al's name is a prefix of Alice's and only Alice is online, yet the name must reach Al's
        // stored row, 200 + 5 = 205, while Alice keeps 200.
        this.coinsAPI.addCoins("Al", 5);
        this.server.settle();
        assertEquals(205, TestServer.coinsInTable(al));
        assertEquals(200, TestServer.coinsInTable(this.alice));
        assertEquals(al, this.coinsAPI.getUniqueIdFetcher().getUniqueIdsAsync("Al").get(0).get(10, TimeUnit.SECONDS).getKey());
    }

    @Test
    void aFailedReloadKeepsTheCaches() throws Exception {
        try (Connection connection = TestServer.connect()) {
            // With the table renamed, the cache reload's query cannot find playerCoins.
            connection.createStatement().executeUpdate("RENAME TABLE playerCoins TO playerCoinsAway");
            CoinsPlugin.getInstance().getMySQL().getCoinCache().loadCache();
            connection.createStatement().executeUpdate("RENAME TABLE playerCoinsAway TO playerCoins");
        }
        // Alice's cached 200 must still be answered after the failed reload.
        assertEquals(200, this.coinsAPI.getCoins(this.alice));
    }

    @Test
    void eventsAreCalledAndACancelKeepsTheBalance() throws Exception {
        List<String> called = new ArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onAdd(CoinsAddEvent event) {
                event.setCancelled(true);
            }

            @EventHandler
            public void onSet(CoinsSetEvent event) {
                // Only a set to exactly 1 is cancelled; any other set goes through.
                event.setCancelled(event.getCoins() == 1);
            }

            @EventHandler
            public void onEvent(Event event) {
                called.add(event.getEventName());
            }
        }, CoinsPlugin.getInstance());

        this.coinsAPI.addCoins(this.alice, 10);
        this.coinsAPI.setCoins(this.alice, 1);
        this.server.settle();
        // Both calls were cancelled, the add always and the set because its value is 1, so the row
        // keeps 200.
        assertEquals(200, TestServer.coinsInTable(this.alice));

        // Clearing drops the names from the earlier calls, so only the removal's events are
        // compared.
        called.clear();
        this.coinsAPI.removeCoins(this.alice, 20);
        this.server.settle();
        assertEquals(180, TestServer.coinsInTable(this.alice));
        // The removal, 200 - 20 = 180, fires its own event, then a change and a set event in that
        // order; the set is to 180, not 1, so it passes.
        assertEquals(List.of("CoinsRemoveEvent", "CoinsChangeEvent", "CoinsSetEvent"), called);
    }

    @Test
    void namesAndUniqueIdsOnlyMojangKnowsAreResolved() throws Exception {
        UUID dave = UUID.randomUUID();
        UUID erin = UUID.randomUUID();
        // Port 0 lets the system choose a free port; this HTTP server knows only Dave and Erin.
        HttpServer mojang = MojangApi.start(0, "Dave=" + dave, "Erin=" + erin);
        System.setProperty("coinsapi.mojang", "http://127.0.0.1:" + mojang.getAddress().getPort());
        try {
            UUIDFetcher fetcher = this.coinsAPI.getUniqueIdFetcher();
            // A lower-case name resolves, and the pair carries the spelling the server returned.
            assertEquals(Pair.of(dave, "Dave"), fetcher.getUniqueIdAsync("dave").get(10, TimeUnit.SECONDS));
            assertEquals(Pair.of(erin, "Erin"), fetcher.getNamesAsync(erin).get(0).get(10, TimeUnit.SECONDS));
            // An unknown name yields a null UUID paired with the name as asked.
            assertEquals(Pair.of(null, "Nobody"), fetcher.getUniqueIdsAsync("Nobody").get(0).get(10, TimeUnit.SECONDS));
            // Alice is not on the HTTP server, so her pair must come from the plugin's own store.
            assertEquals(Pair.of(this.alice, "Alice"), fetcher.getUniqueIdAsync(this.alice).get(10, TimeUnit.SECONDS));
            assertEquals(dave, fetcher.getUniqueId(dave.toString().replace("-", "")));
        } finally {
            System.clearProperty("coinsapi.mojang");
            mojang.stop(0);
        }
    }

    @Test
    void disableClosesTheConnectionAndShutsDownBothPools() throws Exception {
        CoinsPlugin plugin = CoinsPlugin.getInstance();
        this.server.close();
        assertTrue(plugin.getMySQL().getConnection().isClosed());
        assertTrue(plugin.getMySQL().getCoinCache().getExecutorService().isShutdown());
        assertTrue(plugin.getCoinsAPI().getUniqueIdFetcher().getExecutorService().isShutdown());
    }
}
