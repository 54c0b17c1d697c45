/*
 * Handles /coins for players. With no argument it shows the sender's own balance, with one name it
 * shows another player's balance, and with a name plus set, add, remove or reset it changes that
 * balance through the coins API. Target names are matched against the coin cache's UUID–name pairs
 * instead of a name lookup, so only cached players can be found. Each branch is gated by a
 * permission and answers with prefixed chat messages; the console gets only a refusal.
 */
package de.dranovia.coinsapi.Commands;

import de.dranovia.coinsapi.CoinsPlugin;

import java.util.UUID;

import org.apache.commons.lang3.tuple.Pair;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CoinsCommand implements CommandExecutor {

    private final CoinsPlugin plugin;

    public CoinsCommand(CoinsPlugin plugin) {
        this.plugin = plugin;

        // getPluginCommand returns null when coins is not declared in plugin.yml, so construction
        // would then fail with a NullPointerException.
        this.plugin.getServer().getPluginCommand("coins").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders get only this message; every branch below works on the sender as a
        // Player.
        if (!(sender instanceof Player)) {
            sender.sendMessage(this.plugin.getPrefix() + "§cDoofe Konsole :c");
        } else {
            Player player = (Player) sender;

            if (args.length == 0) {
                // getCoins returns -1 when the sender has no cache entry, and that -1 is what
                // %coins% then shows.
                player.sendMessage(this.plugin.getPrefix() + this.plugin.getConfigFile().getString("Settings.Messages.YourCoins").replace("%coins%", this.plugin.getCoinsAPI().getCoins(player).toString()));
            } else if (args.length == 1) {
                // Viewing another player's balance needs coinsapi.see.other, while changing it
                // needs coinsapi.commands.use.
                if (player.hasPermission("coinsapi.see.other")) {
                    boolean found = false;
                    // The name is matched against the UUID cache ignoring case, and every matching
                    // entry sends one message with the coins of its UUID.
                    for (Pair<UUID, String> pair : this.plugin.getMySQL().getCoinCache().getUniqueIdCache()) {
                        if (pair.getValue().equalsIgnoreCase(args[0])) {
                            // %player% is filled with the name as typed, not the cached spelling.
                            player.sendMessage(this.plugin.getPrefix() + this.plugin.getConfigFile().getString("Settings.Messages.OtherCoins").replace("%player%", args[0]).replace("%coins%", this.plugin.getCoinsAPI().getCoins(pair.getKey()).toString()));
                            found = true;
                        }
                    }
                    // Only report the player as offline once, after checking every cached entry
                    if (!found) {
                        player.sendMessage(this.plugin.getPrefix() + this.plugin.getConfigFile().getString("Settings.Messages.NotOnline"));
                    }

                } else {
                    player.sendMessage(this.plugin.getNoPermissions());
                }
            } else if (args.length == 2) {
                // With two arguments no amount is given, so each action only prints its usage and
                // help text, and an unknown action prints the general usage.
                if (player.hasPermission("coinsapi.commands.use")) {
                    switch (args[1]) {
                        case "set":
                            player.sendMessage(this.plugin.getPrefix() + "§cBenutzung: §e/coins <Spieler> set <Anzahl>");
                            player.sendMessage(this.plugin.getPrefix() + "§eHilfe: §6Lege die Coins eines Spielers fest.");
                            break;
                        case "add":
                            player.sendMessage(this.plugin.getPrefix() + "§cBenutzung: §e/coins <Spieler> add <Anzahl>");
                            player.sendMessage(this.plugin.getPrefix() + "§eHilfe: §6Füge die Coins eines Spielers hinzu.");
                            break;
                        case "remove":
                            player.sendMessage(this.plugin.getPrefix() + "§cBenutzung: §e/coins <Spieler> remove <Anzahl>");
                            player.sendMessage(this.plugin.getPrefix() + "§eHilfe: §6Entferne die Coins eines Spielers.");
                            break;
                        case "reset":
                            player.sendMessage(this.plugin.getPrefix() + "§cBenutzung: §e/coins <Spieler> reset");
                            player.sendMessage(this.plugin.getPrefix() + "§eHilfe: §6Setze die Coins eines Spielers zurück.");
                            break;
                        default:
                            player.sendMessage(this.plugin.getPrefix() + "§cVerwendung: §e/coins <Spieler> <set|add|remove|reset> [<Anzahl>]");
                            break;
                    }
                } else {
                    player.sendMessage(this.plugin.getNoPermissions());
                }
            } else if (args.length == 3) {
                if (player.hasPermission("coinsapi.commands.use")) {
                    boolean found = false;
                    // The chosen action runs for each cache entry whose name equals args[0],
                    // ignoring case, on that entry's UUID, so no name lookup blocks the server.
                    for (Pair<UUID, String> pair : this.plugin.getMySQL().getCoinCache().getUniqueIdCache()) {
                        // found records a name match over the whole loop whatever the action, so
                        // an unknown action with a matching name still skips the not-online
                        // message.
                        found |= pair.getValue().equalsIgnoreCase(args[0]);
                        // The action switch runs once per cached entry; only the default branch
                        // sends without a name check, so an unknown action sends the usage line
                        // once for each cached entry.
                        switch (args[1]) {
                            case "set":
                                if (pair.getValue().equalsIgnoreCase(args[0])) {
                                    try {
                                        // args[2] is parsed for each match; a non-number sends the
                                        // number prompt and changes nothing, and the confirmation
                                        // echoes args[2] as typed.
                                        this.plugin.getCoinsAPI().setCoins(pair.getKey(), Integer.parseInt(args[2]));
                                        player.sendMessage(this.plugin.getPrefix() + "§aEs wurde dem Spieler §6" + args[0] + " §e" + args[2] + " §lCoin(s) §r§agesetzt.");

                                    } catch (NumberFormatException e) {
                                        player.sendMessage(this.plugin.getPrefix() + "§cBitte gebe eine Zahl ein!");
                                    }
                                }
                                break;
                            case "add":
                                if (pair.getValue().equalsIgnoreCase(args[0])) {
                                    try {
                                        // The new balance is built from the cached value, e.g. 50
                                        // with add 20 becomes 70.
                                        this.plugin.getCoinsAPI().addCoins(pair.getKey(), Integer.parseInt(args[2]));
                                        player.sendMessage(this.plugin.getPrefix() + "§aEs wurde dem Spieler §6" + args[0] + " §e" + args[2] + " §lCoin(s) §r§ahinzugefügt.");
                                    } catch (NumberFormatException e) {
                                        player.sendMessage(this.plugin.getPrefix() + "§cBitte gebe eine Zahl ein!");
                                    }
                                }
                                break;
                            case "remove":
                                if (pair.getValue().equalsIgnoreCase(args[0])) {
                                    try {
                                        // Example: with 50 cached, remove 20 leaves 30.
                                        this.plugin.getCoinsAPI().removeCoins(pair.getKey(), Integer.parseInt(args[2]));
                                        player.sendMessage(this.plugin.getPrefix() + "§aEs wurde dem Spieler §6" + args[0] + " §e" + args[2] + " §lCoin(s) §r§aentfernt.");
                                    } catch (NumberFormatException e) {
                                        player.sendMessage(this.plugin.getPrefix() + "§cBitte gebe eine Zahl ein!");
                                    }
                                }
                                break;
                            case "reset":
                                if (pair.getValue().equalsIgnoreCase(args[0])) {
                                    // Reset takes no amount, so args[2] is ignored here and the
                                    // balance is set to the Settings.StartCoins value loaded at
                                    // enable.
                                    this.plugin.getCoinsAPI().setCoins(pair.getKey(), this.plugin.getStartCoins());
                                    player.sendMessage(this.plugin.getPrefix() + "§aEs wurden dem Spieler §6" + args[0] + " §edie §lCoins §r§aauf §e" + this.plugin.getStartCoins() + " §azurückgesetzt.");
                                }
                                break;
                            default:
                                player.sendMessage(this.plugin.getPrefix() + "§cVerwendung: §e/coins <Spieler> <set|add|remove|reset> [<Anzahl>]");
                                break;
                        }
                    }
                    // Only report the player as offline once, after checking every cached entry
                    if (!found) {
                        player.sendMessage(this.plugin.getPrefix() + this.plugin.getConfigFile().getString("Settings.Messages.NotOnline"));
                    }
                } else {
                    player.sendMessage(this.plugin.getNoPermissions());
                }
            } else {
                // Four or more arguments end here.
                player.sendMessage(this.plugin.getPrefix() + "§cVerwendung: /coins [Spieler]");
            }
        }
        // The method always returns true, so Bukkit never prints the plugin.yml usage message
        // itself.
        return true;
    }
}
