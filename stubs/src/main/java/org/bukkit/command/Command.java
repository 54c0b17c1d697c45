// Stand-in for the Bukkit server API: only the members that the CoinsAPI plugin and the console server call.
package org.bukkit.command;

public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
