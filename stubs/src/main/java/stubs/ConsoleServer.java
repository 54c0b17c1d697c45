// Stand-in for a Minecraft server (the host program of a Bukkit plugin): it loads the one plugin
// whose plugin.yml is on the class path, as a server does, and takes players and commands as
// lines on standard input instead of network connections.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Input lines: {@code join <name> <uuid> [permission ...]}, {@code quit <name>},
 * {@code <name> /<command> [args ...]}, {@code /<command> [args ...]} and {@code stop}.
 * A message to a player prints as {@code [<name>] <message>}, one to the console as it is.
 */
public class ConsoleServer implements Server {

    private final File root;
    private final PrintStream out;
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, StubPlayer> players = new ConcurrentHashMap<>();
    private final Events pluginManager = new Events();
    private final ConsoleCommandSender console = new Console();
    private JavaPlugin plugin;

    /** The plugin's data folder will be {@code <root>/plugins/<name>/}. */
    public ConsoleServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(new File("."), System.out);
        server.enable();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null && server.handle(line)) {
            // each line is handled in the loop's condition
        }
        server.disable();
    }

    /** Creates the plugin's main class, registers the commands of its plugin.yml and enables it. */
    @SuppressWarnings("unchecked")
    public void enable() throws Exception {
        Map<String, Object> description;
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(stream);
        }
        Bukkit.setServer(this);
        String name = (String) description.get("name");
        this.plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        this.plugin.init(this, new File(new File(this.root, "plugins"), name));
        Map<String, Object> declared = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        for (String command : declared.keySet()) {
            this.commands.put(command.toLowerCase(), new PluginCommand(command));
        }
        this.out.println("Enabling " + name + " v" + description.get("version"));
        try {
            this.plugin.onEnable();
        } catch (Throwable throwable) {
            this.out.println("Error occurred while enabling " + name + ": " + throwable);
            throwable.printStackTrace();
        }
    }

    public void disable() {
        try {
            this.plugin.onDisable();
        } catch (Throwable throwable) {
            this.out.println("Error occurred while disabling the plugin: " + throwable);
            throwable.printStackTrace();
        }
    }

    /** Handles one input line; false for {@code stop}. */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty()) {
            return true;
        }
        if (words[0].equals("stop")) {
            return false;
        }
        if (words[0].equals("join") && words.length >= 3) {
            StubPlayer player = new StubPlayer(words[1], UUID.fromString(words[2]), Set.of(Arrays.copyOfRange(words, 3, words.length)));
            this.players.put(words[1].toLowerCase(), player);
            this.out.println(words[1] + " joined the game");
            this.pluginManager.callEvent(new PlayerJoinEvent(player));
        } else if (words[0].equals("quit") && words.length == 2) {
            // Leaving fires no event in this stub, while a Bukkit server calls PlayerQuitEvent for
            // each player who quits.
            if (this.players.remove(words[1].toLowerCase()) != null) {
                this.out.println(words[1] + " left the game");
            }
        } else if (words[0].startsWith("/")) {
            dispatch(this.console, words[0].substring(1), Arrays.copyOfRange(words, 1, words.length));
        } else if (words.length >= 2 && words[1].startsWith("/")) {
            Player player = getPlayerExact(words[0]);
            if (player == null) {
                this.out.println(words[0] + " is not online");
            } else {
                dispatch(player, words[1].substring(1), Arrays.copyOfRange(words, 2, words.length));
            }
        } else {
            this.out.println("Unknown input. Lines: join <name> <uuid> [permission ...], quit <name>, [<name>] /<command> [args ...], stop");
        }
        return true;
    }

    private void dispatch(CommandSender sender, String label, String[] args) {
        PluginCommand command = this.commands.get(label.toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, label, args);
        } catch (Throwable throwable) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            throwable.printStackTrace();
        }
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this.console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return this.commands.get(name.toLowerCase());
    }

    @Override
    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    /** As a server does: the exact name, else the online player with the shortest name that starts with it. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        return exact != null ? exact : this.players.values().stream()
                .filter(player -> player.getName().toLowerCase().startsWith(name.toLowerCase()))
                .min(Comparator.comparingInt(player -> player.getName().length())).orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return this.players.get(name.toLowerCase());
    }

    @Override
    public Player getPlayer(UUID id) {
        return this.players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(this.players.values());
    }

    /** Calls each registered handler whose parameter type the event is an instance of. */
    private class Events implements PluginManager {

        private final List<Map.Entry<Listener, Method>> handlers = new CopyOnWriteArrayList<>();

        @Override
        public void registerEvents(Listener listener, Plugin plugin) {
            // Only methods declared on the listener's own class are scanned, so a handler
            // inherited from a superclass is never registered here; Bukkit also registers public
            // inherited handler methods.
            for (Method method : listener.getClass().getDeclaredMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    method.setAccessible(true);
                    this.handlers.add(Map.entry(listener, method));
                }
            }
        }

        @Override
        public void callEvent(Event event) {
            for (Map.Entry<Listener, Method> handler : this.handlers) {
                if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                    try {
                        handler.getValue().invoke(handler.getKey(), event);
                    } catch (ReflectiveOperationException exception) {
                        ConsoleServer.this.out.println("Could not pass event " + event.getEventName() + ": " + exception.getCause());
                    }
                }
            }
        }
    }

    private class Console implements ConsoleCommandSender {

        @Override
        public void sendMessage(String message) {
            ConsoleServer.this.out.println(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            // Every permission is granted to the console here, whereas a Bukkit console, being an
            // operator, still gets false for a registered permission whose default is false.
            return true;
        }
    }

    private class StubPlayer implements Player {

        private final String name;
        private final UUID uniqueId;
        private final Set<String> permissions;

        StubPlayer(String name, UUID uniqueId, Set<String> permissions) {
            this.name = name;
            this.uniqueId = uniqueId;
            this.permissions = permissions;
        }

        @Override
        public void sendMessage(String message) {
            ConsoleServer.this.out.println("[" + this.name + "] " + message);
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public boolean hasPermission(String name) {
            // Only the exact permission names given on the join line count here; a Bukkit server
            // also grants permissions through operator status and through the defaults declared in
            // plugin.yml, and this stub has neither.
            return this.permissions.contains(name);
        }

        @Override
        public UUID getUniqueId() {
            return this.uniqueId;
        }
    }
}
