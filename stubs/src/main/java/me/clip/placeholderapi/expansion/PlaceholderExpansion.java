/*
 * Stand-in for PlaceholderAPI's PlaceholderExpansion: answers the placeholders of one identifier.
 */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /**
     * The value for params, or null when the expansion has none.
     */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /**
     * Registers this expansion with PlaceholderAPI, replacing one of the same identifier; false
     * when PlaceholderAPI is not enabled.
     */
    public boolean register() {
        if (!(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin plugin) || !plugin.isEnabled()) {
            return false;
        }
        plugin.register(this);
        return true;
    }
}
