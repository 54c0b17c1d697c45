// Stand-in for the Bukkit server API: only the members that the CoinsAPI plugin and the console server call.
// Each event class holds one; here the plugin manager keeps the registered handlers itself.
package org.bukkit.event;

public class HandlerList {
}
