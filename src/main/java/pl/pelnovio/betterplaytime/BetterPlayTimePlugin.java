/*
 * Starts and stops the plugin. onEnable builds services in dependency order: config and language
 * files, MessageManager and TimeFormatter, then PlayTimeManager, TopDisplayManager and the two
 * commands. It then starts sessions for players already online and registers placeholders if
 * PlaceholderAPI is enabled. Any exception or error along the way is logged and the plugin
 * disables itself; onDisable then saves data only if PlayTimeManager was created.
 */
package pl.pelnovio.betterplaytime;

import java.io.File;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class BetterPlayTimePlugin extends JavaPlugin {

    private PlayTimeManager playTimeManager;
    private MessageManager messageManager;
    private TimeFormatter timeFormatter;
    private TopDisplayManager topDisplayManager;

    @Override
    public void onEnable() {

        String version = getDescription().getVersion();

        console("&b[BetterPlayTime] &eLoading &6BetterPlayTime v" + version + "&e...");

        try {
            console("&b[BetterPlayTime] &bLoading configuration and language files...");
            // saveDefaultConfig writes config.yml only when it doesn't exist yet, so an edited
            // config is kept.
            saveDefaultConfig();

            File messagesFolder = new File(getDataFolder(), "messages");

            if (!messagesFolder.exists()) {
                messagesFolder.mkdirs();
            }

            File enFile = new File(messagesFolder, "en.yml");
            File plFile = new File(messagesFolder, "pl.yml");

            // Bundled language files are copied only when absent, so edited translations survive
            // restarts.
            if (!enFile.exists()) {
                saveResource("messages/en.yml", false);
            }

            if (!plFile.exists()) {
                saveResource("messages/pl.yml", false);
            }

            messageManager = new MessageManager(this);
            timeFormatter = new TimeFormatter(this);

            console("&b[BetterPlayTime] &a&7Message system loaded. &bSelected language: &f" + getConfig().getString("language", "en") + "&7.");

            console("&b[BetterPlayTime] &bLoading playtime database...");
            // PlayTimeManager must exist before TopDisplayManager and the commands, which take it
            // in their constructors.
            playTimeManager = new PlayTimeManager(this);
            Bukkit.getPluginManager().registerEvents(playTimeManager, this);
            console("&b[BetterPlayTime] &a&7Playtime database loaded successfully.");

            topDisplayManager = new TopDisplayManager(this, playTimeManager, messageManager, timeFormatter);
            Bukkit.getPluginManager().registerEvents(topDisplayManager, this);

            BetterPlayTimeCommand mainCommand = new BetterPlayTimeCommand(this, playTimeManager, messageManager, timeFormatter, topDisplayManager);

            // getCommand returns null for a command missing from plugin.yml. Throwing sends
            // control to the catch block, which disables the plugin.
            if (getCommand("betterplaytime") == null) {
                throw new IllegalStateException("Command /betterplaytime is missing from plugin.yml.");
            }

            getCommand("betterplaytime").setExecutor(mainCommand);
            getCommand("betterplaytime").setTabCompleter(mainCommand);
            console("&b[BetterPlayTime] &a&7Command &e/betterplaytime &7registered.");

            if (getCommand("playtime-top") == null) {
                throw new IllegalStateException("Command /playtime-top is missing from plugin.yml.");
            }

            TopCommand topCommand = new TopCommand(topDisplayManager, messageManager);
            getCommand("playtime-top").setExecutor(topCommand);
            console("&b[BetterPlayTime] &a&7Command &e/playtime-top &7registered.");

            // Players already online when the plugin enables, for example after a reload, get no
            // join event, so their sessions are started here.
            for (Player player : Bukkit.getOnlinePlayers()) {
                playTimeManager.startSession(player);
            }

            Plugin placeholderApi = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");

            // The placeholder integration is optional. Missing PlaceholderAPI, or a failed
            // registration, only logs a message and does not stop loading.
            if (placeholderApi != null && placeholderApi.isEnabled()) {
                console("&b[BetterPlayTime] &dPlaceholderAPI &7detected. &bLoading placeholders...");

                BetterPlayTimeExpansion expansion = new BetterPlayTimeExpansion(this, playTimeManager, timeFormatter);

                if (expansion.register()) {
                    console("&b[BetterPlayTime] &a&dPlaceholderAPI &7integration loaded successfully.");
                } else {
                    console("&b[BetterPlayTime] &e&7PlaceholderAPI integration could not be loaded.");
                }
            } else {
                console("&b[BetterPlayTime] &e&7PlaceholderAPI not found. Placeholder integration was not loaded.");
            }

            console("&b[BetterPlayTime] &aBetterPlayTime v" + version + " loaded successfully!");

        } catch (Throwable error) {
            console("&b[BetterPlayTime] &cBetterPlayTime v" + version + " could not be loaded.");
            getLogger().log(Level.SEVERE, "BetterPlayTime v" + version + " could not be loaded.", error);
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Online sessions are saved first, then the database is written, and storage is closed
        // last. The null check covers a failed enable where the manager was never built.
        if (playTimeManager != null) {
            playTimeManager.saveAllOnlineSessions();
            playTimeManager.saveDatabase();
            playTimeManager.closeStorage();
        }

        console("&b[BetterPlayTime] &cBetterPlayTime disabled.");
    }

    /**
     * Translates & colour codes before printing to the console.
     */
    private void console(String message) {
        Bukkit.getConsoleSender().sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }
}
