/*
 * Stand-in for a Minecraft server running on the Bukkit API; no game, world or network. It does
 * the server's part for its plug-ins: it loads each jar in plugins/ (plugin.yml, a class loader of
 * its own) and enables it, then reads console lines from standard input. "stop", or the end of the
 * input, disables the plug-ins and exits. Lines:
 *   join <name> | quit <name>            a player connects (offline-mode UUID) or leaves
 *   as <name> <command line>             an online player types /<command line>
 *   tab <name|console> <command line>    prints the tab completion of the last word
 *   papi <name> <text>                   prints the text with its placeholders filled in
 *   op <name> | deop <name> | perm <name> <permission> <true|false>
 *   stat <name> <ticks>                  the player's PLAY_ONE_MINUTE statistic
 *   ptm <name> <seconds>                 stands in for the PlayTimeManager plug-in's value
 *   click <name> <slot> | drag <name>    acts in the player's open inventory
 *   anything else                        a command typed at the console
 * PlaceholderAPI is a plug-in of the stand-in, enabled from the start.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryInteractEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer {

    private static final String USAGE = "Lines: join|quit <name>, as <name> <command>, tab <name|console> <command>, "
            + "papi <name> <text>, op|deop <name>, perm <name> <permission> <true|false>, stat <name> <ticks>, "
            + "ptm <name> <seconds>, click <name> <slot>, drag <name>, stop; anything else is a console command.";

    public final File folder;
    public final PrintStream out;
    public final PluginManager pluginManager = new PluginManager();
    public final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    /**
     * Every player seen, by name in lower case.
     */
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    /**
     * Every command name and alias, plain and as <plug-in>:<label>.
     */
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> ptmSeconds = new HashMap<>();

    /**
     * A server in folder that prints to out; it becomes the one that Bukkit answers for.
     */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        enableBuiltIn(new PlaceholderAPIPlugin(), "PlaceholderAPI");
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        server.loadPlugins();
        server.out.println("Done. " + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equalsIgnoreCase("stop"); line = in.readLine()) {
            server.command(line);
        }
        server.stop();
    }

    public void loadPlugins() {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                load(jar);
            }
        }
    }

    /**
     * Loads the plug-in in a jar, or in a folder of classes with its plugin.yml, and enables it.
     */
    public void load(File file) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                throw new IllegalArgumentException("it has no plugin.yml");
            }
            PluginDescriptionFile description;
            try (Reader reader = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
                description = new PluginDescriptionFile(reader);
            }
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
            plugin.init(description, new File(folder, "plugins/" + description.getName()), loader);
            for (Object name : description.getCommands().keySet()) {
                PluginCommand command = plugin.getCommand(String.valueOf(name));
                List<String> labels = new ArrayList<>(List.of(command.getName()));
                labels.addAll(command.getAliases());
                for (String label : labels) {
                    commands.putIfAbsent(label.toLowerCase(Locale.ROOT), command);
                    commands.putIfAbsent((description.getName() + ":" + label).toLowerCase(Locale.ROOT), command);
                }
            }
            pluginManager.enablePlugin(plugin);
        } catch (Exception | LinkageError exception) {
            out.println("Could not load " + file.getName() + ": " + stackTrace(exception));
        }
    }

    /**
     * Disables the plug-ins, the last enabled first.
     */
    public void stop() {
        List<Plugin> plugins = Arrays.asList(pluginManager.getPlugins());
        Collections.reverse(plugins);
        for (Plugin plugin : plugins) {
            pluginManager.disablePlugin(plugin);
        }
    }

    /**
     * Runs one console line.
     */
    public void command(String line) {
        String[] words = line.stripLeading().split(" ", 3);
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "" -> {
                }
                case "join" -> join(words[1]);
                case "quit" -> quit(online(words[1]));
                case "as" -> dispatch(online(words[1]), words[2]);
                case "tab" -> tab(words[1].equalsIgnoreCase("console") ? console : online(words[1]), words[2]);
                case "papi" -> out.println(PlaceholderAPI.setPlaceholders(players.get(key(words[1])), words[2]));
                case "op", "deop" -> player(words[1]).op = words[0].equalsIgnoreCase("op");
                case "perm" -> player(words[1]).permissions.put(words[2].split(" ")[0], Boolean.parseBoolean(words[2].split(" ")[1]));
                case "stat" -> player(words[1]).playTicks = Integer.parseInt(words[2].trim());
                case "ptm" -> ptm(words[1], words[2].trim());
                case "click" -> interact(online(words[1]), words[2]);
                case "drag" -> interact(online(words[1]), null);
                default -> dispatch(console, line);
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
            out.println(USAGE);
        } catch (IllegalArgumentException exception) {
            out.println(exception.getMessage());
        }
    }

    public Collection<StandInPlayer> onlinePlayers() {
        return players.values().stream().filter(player -> player.online).toList();
    }

    public StandInPlayer onlinePlayer(String name) {
        StandInPlayer player = players.get(key(name));
        return player != null && player.online ? player : null;
    }

    public Collection<StandInPlayer> knownPlayers() {
        return List.copyOf(players.values());
    }

    /**
     * The known player with this UUID, else a player with no name.
     */
    public OfflinePlayer offlinePlayer(UUID uuid) {
        for (StandInPlayer player : players.values()) {
            if (player.getUniqueId().equals(uuid)) {
                return player;
            }
        }
        return new StandInPlayer(this, null, uuid);
    }

    public static String stackTrace(Throwable error) {
        StringWriter text = new StringWriter();
        error.printStackTrace(new PrintWriter(text));
        return text.toString().stripTrailing();
    }

    /**
     * The player with this name, made known with the offline-mode UUID when new.
     */
    private StandInPlayer player(String name) {
        return players.computeIfAbsent(key(name), key -> new StandInPlayer(this, name, offlineUuid(name)));
    }

    /**
     * The UUID that an offline-mode server gives a player of this name.
     */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = onlinePlayer(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online.");
        }
        return player;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * The player comes online and PlayerJoinEvent fires; then the client is sent the command list
     * that is left after PlayerCommandSendEvent.
     */
    private void join(String name) {
        StandInPlayer player = player(name);
        if (player.online) {
            throw new IllegalArgumentException(name + " is already online.");
        }
        player.online = true;
        out.println(player.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        List<String> sent = new ArrayList<>(commands.keySet());
        pluginManager.callEvent(new PlayerCommandSendEvent(player, sent));
        player.sendMessage("commands " + sent);
    }

    private void quit(StandInPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.online = false;
        player.openInventory = null;
        out.println(player.getName() + " left the game");
    }

    /**
     * Runs a command line, found by name or alias in any case, with or without the namespace; the
     * label is handed on as typed, in lower case.
     */
    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null || !command.getPlugin().isEnabled() || command.getExecutor() == null) {
            sender.sendMessage("Unknown command.");
            return;
        }
        try {
            command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable error) {
            sender.sendMessage("An internal error occurred while attempting to perform this command.");
            out.println(stackTrace(error));
        }
    }

    private void tab(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        TabCompleter completer = command == null ? null : command.getTabCompleter();
        out.println(completer == null ? List.of()
                : completer.onTabComplete(sender, command, label, Arrays.copyOfRange(words, 1, words.length)));
    }

    private void interact(StandInPlayer player, String slot) {
        if (player.openInventory == null) {
            throw new IllegalArgumentException(player.getName() + " has no open inventory.");
        }
        InventoryInteractEvent event = slot == null
                ? new InventoryDragEvent(player.openInventory)
                : new InventoryClickEvent(player.openInventory);
        pluginManager.callEvent(event);
        player.sendMessage((slot == null ? "drag" : "click " + slot.trim()) + (event.isCancelled() ? " cancelled" : " allowed"));
    }

    /**
     * Stands in for the PlayTimeManager plug-in: its first use enables a plug-in of that name whose
     * expansion PTM answers playtime_s_<name> with the seconds set here, as set.
     */
    private void ptm(String name, String seconds) {
        if (pluginManager.getPlugin("PlayTimeManager") == null) {
            enableBuiltIn(new JavaPlugin() { }, "PlayTimeManager");
            new PlaceholderExpansion() {
                @Override
                public String getIdentifier() {
                    return "PTM";
                }

                @Override
                public String getAuthor() {
                    return "stand-in";
                }

                @Override
                public String getVersion() {
                    return "stand-in";
                }

                @Override
                public String onRequest(OfflinePlayer player, String params) {
                    return params.startsWith("playtime_s_") ? ptmSeconds.get(key(params.substring("playtime_s_".length()))) : null;
                }
            }.register();
        }
        ptmSeconds.put(key(name), seconds);
        out.println("PlayTimeManager: " + name + " has " + seconds + " s");
    }

    private void enableBuiltIn(JavaPlugin plugin, String name) {
        plugin.init(new PluginDescriptionFile(new StringReader("name: " + name + "\nversion: stand-in")), new File(folder, "plugins/" + name), null);
        pluginManager.enablePlugin(plugin);
    }
}
