/*
 * Reads the PlayTimeManager plugin's playtime for a player through a PlaceholderAPI placeholder
 * built from the player's name, and parses the result to whole seconds.
 */
package pl.pelnovio.betterplaytime;

import java.math.BigDecimal;
import java.math.RoundingMode;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

final class PlayTimeManagerImport {
    private PlayTimeManagerImport() {
    }

    static boolean available() {
        return Bukkit.getPluginManager().isPluginEnabled("PlayTimeManager")
                && Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
    }

    static Long readSeconds(OfflinePlayer player) {
        String name = player.getName();
        // The placeholder is keyed by name, so a player without a name cannot be read.
        if (name == null || name.isBlank()) {
            return null;
        }

        String raw = PlaceholderAPI.setPlaceholders(player, "%PTM_playtime_s_" + name + "%");
        return parseSeconds(raw);
    }

    /**
     * Accepts only unsigned digits with an optional fraction and truncates, so "3600.9" gives
     * 3600. Inputs such as "-5", "1,200", "1h", or a value beyond long's range, give null.
     */
    static Long parseSeconds(String raw) {
        if (raw == null) {
            return null;
        }

        String value = raw.trim();
        if (!value.matches("[0-9]+(?:[.][0-9]+)?")) {
            return null;
        }

        try {
            return new BigDecimal(value).setScale(0, RoundingMode.DOWN).longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            return null;
        }
    }
}
