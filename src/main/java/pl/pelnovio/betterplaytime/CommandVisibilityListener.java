/*
 * Filters the command list sent to each player's client, which limits what the client can suggest.
 * Players without betterplaytime.use lose all three plugin command names. Other players keep only
 * whichever of playtime-top and top-playtime the top-gui.command setting selects.
 */
package pl.pelnovio.betterplaytime;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;

public final class CommandVisibilityListener implements Listener {

    @EventHandler
    public void onPlayerCommandSend(PlayerCommandSendEvent event) {
        if (!event.getPlayer().hasPermission("betterplaytime.use")) {
            event.getCommands().removeIf(commandName -> {
                String command = stripNamespace(commandName);

                return command.equals("betterplaytime")
                    || command.equals("playtime-top")
                    || command.equals("top-playtime");
            });

            return;
        }

        // The setting is read on every event, so a config reload affects the next command list a
        // client receives.
        String selected = getSelectedCommand();
        String hidden = selected.equals("playtime-top") ? "top-playtime" : "playtime-top";

        event.getCommands().removeIf(commandName -> stripNamespace(commandName).equals(hidden));
    }

    private String getSelectedCommand() {

        // The plugin is looked up by name. If it is not found, or the setting is anything other
        // than top-playtime, the result is playtime-top.
        if (Bukkit.getPluginManager().getPlugin("BetterPlayTime") instanceof BetterPlayTimePlugin plugin) {
            String configured = normalize(plugin.getConfig().getString("top-gui.command", "playtime-top"));

            if (configured.equals("top-playtime")) {
                return "top-playtime";
            }
        }

        return "playtime-top";
    }

    /**
     * Drops a namespace prefix, e.g. betterplaytime:playtime-top becomes playtime-top. A name
     * ending in a colon is left whole.
     */
    private static String stripNamespace(String commandName) {
        String command = normalize(commandName);
        int separator = command.indexOf(':');

        if (separator >= 0 && separator + 1 < command.length()) {
            command = command.substring(separator + 1);
        }

        return command;
    }

    /**
     * Null becomes "". Otherwise the name is trimmed, lowercased with the root locale, and
     * stripped of leading slashes, so " /Top-Playtime" becomes top-playtime.
     */
    private static String normalize(String commandName) {
        if (commandName == null) {
            return "";
        }

        String command = commandName.trim().toLowerCase(Locale.ROOT);

        while (command.startsWith("/")) {
            command = command.substring(1);
        }

        return command;
    }
}
