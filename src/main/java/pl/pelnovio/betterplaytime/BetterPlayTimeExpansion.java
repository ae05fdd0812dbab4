/*
 * Supplies PlaceholderAPI values under the betterplaytime identifier: time, joins and rank for the
 * requesting player, and top_<n>_name or top_<n>_time for the n-th entry of the playtime ranking.
 * Each value is read fresh from PlayTimeManager on every request and formatted with TimeFormatter.
 * Unknown or malformed parameters return null, which PlaceholderAPI treats as an unhandled
 * placeholder.
 */
package pl.pelnovio.betterplaytime;

import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

public final class BetterPlayTimeExpansion extends PlaceholderExpansion {

    private final BetterPlayTimePlugin plugin;
    private final PlayTimeManager playTimeManager;
    private final TimeFormatter formatter;

    public BetterPlayTimeExpansion(
        BetterPlayTimePlugin plugin,
        PlayTimeManager playTimeManager,
        TimeFormatter formatter
    ) {
        this.plugin = plugin;
        this.playTimeManager = playTimeManager;
        this.formatter = formatter;
    }

    @Override
    public String getIdentifier() {
        return "betterplaytime";
    }

    @Override
    public String getAuthor() {
        return "PluginAuthor";
    }

    @Override
    public String getVersion() {
        return "1.2.1";
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (params.equalsIgnoreCase("time")) {
            // A request without a player gets neutral defaults rather than an error.
            if (player == null) {
                return formatter.format(0L);
            }

            return formatter.format(playTimeManager.getPlayTimeSeconds(player.getUniqueId()));
        }

        if (params.equalsIgnoreCase("joins")) {
            if (player == null) {
                return "0";
            }

            return String.valueOf(playTimeManager.getJoins(player.getUniqueId()));
        }

        if (params.equalsIgnoreCase("rank")) {
            if (player == null) {
                return "-";
            }

            // Rank comes from a linear scan of the full ranking and is 1-based, e.g. the third
            // entry yields #3.
            List<PlayTimeManager.PlayTimeEntry> entries = playTimeManager.getTop(Integer.MAX_VALUE);
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).uuid().equals(player.getUniqueId())) {
                    return "#" + (i + 1);
                }
            }

            return "-";
        }

        String lower = params.toLowerCase();

        if (!lower.startsWith("top_")) {
            return null;
        }

        // Example: top_3_time splits into top, 3 and time. Any extra underscore changes the part
        // count and returns null.
        String[] parts = lower.split("_");

        if (parts.length != 3) {
            return null;
        }

        int index;

        try {
            index = Integer.parseInt(parts[1]);
        } catch (NumberFormatException ignored) {
            return null;
        }

        // Indexes outside 1 to 100 return null, and getTop(index) fetches only as many entries as
        // the slot needs.
        if (index < 1 || index > 100) {
            return null;
        }

        List<PlayTimeManager.PlayTimeEntry> top = playTimeManager.getTop(index);

        // A slot beyond the current ranking shows "-" for name and a formatted zero for time, so
        // boards render empty places instead of raw placeholders.
        if (top.size() < index) {
            if (parts[2].equals("name")) {
                return "-";
            }

            if (parts[2].equals("time")) {
                return formatter.format(0L);
            }

            return null;
        }

        PlayTimeManager.PlayTimeEntry entry = top.get(index - 1);

        if (parts[2].equals("name")) {
            return entry.name();
        }

        if (parts[2].equals("time")) {
            return formatter.format(entry.seconds());
        }

        return null;
    }
}
