/*
 * Each test types console lines through TestServer and compares the printed replies; assertBalance
 * then checks that Bob's row and the API's answer agree. Eve joins without permissions to cover
 * refused commands.
 */
package de.dranovia.coinsapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Alice, with both permissions, types /coins about Bob and Carl, who are stored and offline after a restart. */
class CoinsCommandTest {

    /**
     * A player's replies are printed after their name in brackets, then the prefix.
     */
    private static final String ALICE = "[Alice] " + TestServer.PREFIX;
    private static final String NOT_ONLINE = ALICE + "§cDieser Spieler ist nicht online!";

    @TempDir
    File root;

    private final UUID bob = UUID.randomUUID();
    private TestServer server;

    @BeforeEach
    void restartWithStoredPlayers() throws Exception {
        TestServer.dropTable();
        // Closing the first server leaves Bob and Carl known only from the table when the second
        // starts.
        try (TestServer first = new TestServer(this.root)) {
            first.type("join Bob " + this.bob);
            first.type("join Carl " + UUID.randomUUID());
        }
        this.server = new TestServer(this.root);
        // The words after the UUID are the permissions Alice gets.
        this.server.type("join Alice " + UUID.randomUUID() + " coinsapi.see.other coinsapi.commands.use");
        this.server.type("join Eve " + UUID.randomUUID());
    }

    @AfterEach
    void stop() {
        this.server.close();
    }

    @Test
    void showsAnOfflinePlayersCoinsAndAnUnknownNameOnce() {
        assertEquals(List.of(ALICE + "§aDer Spieler §eBob §abesitzt §e200 §e§lCoins"), this.server.type("Alice /coins Bob"));
        // A name with no stored player prints a single not-online line.
        assertEquals(List.of(NOT_ONLINE), this.server.type("Alice /coins Nobody"));
    }

    @Test
    void changesTheBalanceInCacheAndTable() throws Exception {
        // The balance runs 50, then 50 + 7 = 57, then 57 - 10 = 47, then back to the 200 start
        // coins on reset.
        assertEquals(List.of(ALICE + "§aEs wurde dem Spieler §6Bob §e50 §lCoin(s) §r§agesetzt."), this.server.type("Alice /coins Bob set 50"));
        assertBalance(50);
        assertEquals(List.of(ALICE + "§aEs wurde dem Spieler §6Bob §e7 §lCoin(s) §r§ahinzugefügt."), this.server.type("Alice /coins Bob add 7"));
        assertBalance(57);
        assertEquals(List.of(ALICE + "§aEs wurde dem Spieler §6Bob §e10 §lCoin(s) §r§aentfernt."), this.server.type("Alice /coins Bob remove 10"));
        assertBalance(47);
        // Reset needs a further word; usageTexts shows the reply without one.
        assertEquals(List.of(ALICE + "§aEs wurden dem Spieler §6Bob §edie §lCoins §r§aauf §e200 §azurückgesetzt."), this.server.type("Alice /coins Bob reset now"));
        assertBalance(200);
    }

    @Test
    void aNameMeansTheStoredPlayerWhateverItsCaseAndWhoIsOnline() throws Exception {
        // Bobby is online and his name starts with bob, yet the lower-case name must reach the
        // stored Bob: 200 + 5 = 205.
        this.server.type("join Bobby " + UUID.randomUUID());
        this.server.type("Alice /coins bob add 5");
        assertBalance(205);
        // The reply echoes the name as typed, not as stored.
        assertEquals(List.of(ALICE + "§aDer Spieler §ebob §abesitzt §e205 §e§lCoins"), this.server.type("Alice /coins bob"));
    }

    @Test
    void aBadNumberOrAnUnknownPlayerChangesNothing() throws Exception {
        // x is no number, so nothing is written.
        assertEquals(List.of(ALICE + "§cBitte gebe eine Zahl ein!"), this.server.type("Alice /coins Bob add x"));
        assertEquals(List.of(NOT_ONLINE), this.server.type("Alice /coins Nobody set 5"));
        assertBalance(200);
    }

    @Test
    void usageTexts() {
        // reset alone prints its usage and a help line.
        assertEquals(List.of(ALICE + "§cBenutzung: §e/coins <Spieler> reset", ALICE + "§eHilfe: §6Setze die Coins eines Spielers zurück."),
                this.server.type("Alice /coins Bob reset"));
        // An unknown action prints the general usage.
        assertEquals(List.of(ALICE + "§cVerwendung: §e/coins <Spieler> <set|add|remove|reset> [<Anzahl>]"), this.server.type("Alice /coins Bob give"));
        // Five arguments match no form, so the short usage is printed.
        assertEquals(List.of(ALICE + "§cVerwendung: /coins [Spieler]"), this.server.type("Alice /coins Bob add 5 more"));
    }

    @Test
    void withoutPermissionOnlyTheOwnBalance() throws Exception {
        String noPermissions = "[Eve] " + TestServer.PREFIX + "§cYou do not have permissions to execute this command.";
        // Naming another player is refused before the arguments are checked, even an add without
        // an amount.
        for (String command : List.of("Eve /coins Bob", "Eve /coins Bob add", "Eve /coins Bob set 5")) {
            assertEquals(List.of(noPermissions), this.server.type(command), command);
        }
        assertEquals(List.of("[Eve] " + TestServer.PREFIX + "§aDu besitzt §e200 §e§lCoins"), this.server.type("Eve /coins"));
        assertBalance(200);
    }

    /**
     * Checks Bob's row and the API's answer, so cache and table must agree.
     */
    private void assertBalance(int coins) throws Exception {
        assertEquals(coins, TestServer.coinsInTable(this.bob));
        assertEquals(coins, CoinsPlugin.getInstance().getCoinsAPI().getCoins(this.bob));
    }
}
