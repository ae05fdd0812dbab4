/*
 * Handles the command that shows the playtime leaderboard. It accepts the command only under the
 * one alias picked by top-gui.command, which is either playtime-top or top-playtime. Players need
 * betterplaytime.use, while this check lets other senders through. When the label matches,
 * TopDisplayManager shows the ranking.
 */
package pl.pelnovio.betterplaytime;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class TopCommand implements CommandExecutor {

    private final TopDisplayManager topDisplayManager;
    private final MessageManager messages;

    public TopCommand(TopDisplayManager topDisplayManager, MessageManager messages) {
        this.topDisplayManager = topDisplayManager;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player && !sender.hasPermission("betterplaytime.use")) {
            sender.sendMessage(messages.get("no-permission"));
            return true;
        }

        String selectedCommand = getSelectedCommand();
        // The label is normalized as well, so /Top-Playtime and top-playtime compare equal. Any
        // other alias is refused with a message naming the active one.
        if (!normalize(label).equals(selectedCommand)) {
            sender.sendMessage(messages.get("top-command-disabled", "%command%", selectedCommand));
            return true;
        }

        topDisplayManager.show(sender);
        return true;
    }

    private String getSelectedCommand() {
        // Looks the plugin up by name on each call so the current config is read. If the lookup
        // fails, the default alias is used.
        if (Bukkit.getPluginManager().getPlugin("BetterPlayTime") instanceof BetterPlayTimePlugin plugin) {
            String selectedCommand = normalize(plugin.getConfig().getString("top-gui.command", "playtime-top"));
            // Any other value, including a typo, falls back to playtime-top.
            if (selectedCommand.equals("top-playtime")) {
                return "top-playtime";
            }
        }

        return "playtime-top";
    }

    private static String normalize(String value) {
        if (value == null) {
            return "playtime-top";
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // Removes any number of leading slashes, so //playtime-top becomes playtime-top.
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        return normalized;
    }
}
