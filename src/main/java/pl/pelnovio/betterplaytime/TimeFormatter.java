/*
 * Turns a number of seconds into text such as 1w 2d 3h. It splits the total into weeks, days,
 * hours, minutes and seconds and joins the units that are non-zero. Each unit's on/off switch and
 * suffix, and the separator, are read from the time-format config section on every call, so config
 * changes apply at once.
 */
package pl.pelnovio.betterplaytime;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

public final class TimeFormatter {

    private final BetterPlayTimePlugin plugin;

    public TimeFormatter(BetterPlayTimePlugin plugin) {
        this.plugin = plugin;
    }

    public String format(long totalSeconds) {
        FileConfiguration config = plugin.getConfig();
        // Negative input is treated as zero.
        long seconds = Math.max(0L, totalSeconds);

        List<String> pieces = new ArrayList<>();
        // Example: 90061 seconds splits into 0 weeks, 1 day, 1 hour, 1 minute and 1 second, which
        // the defaults format as 1d 1h 1m 1s.
        long weeks = seconds / 604_800L;
        seconds %= 604_800L;

        long days = seconds / 86_400L;
        seconds %= 86_400L;

        long hours = seconds / 3_600L;
        seconds %= 3_600L;

        long minutes = seconds / 60L;
        seconds %= 60L;

        // A disabled unit's amount is dropped, not carried into the next smaller unit. With weeks
        // disabled, 8 days shows as 1d.
        add(pieces, config, "weeks", weeks);
        add(pieces, config, "days", days);
        add(pieces, config, "hours", hours);
        add(pieces, config, "minutes", minutes);
        add(pieces, config, "seconds", seconds);

        // This list is empty when every unit is zero or disabled. The result is then 0 with the
        // seconds suffix if seconds are enabled, or plain 0 otherwise.
        if (pieces.isEmpty()) {
            if (config.getBoolean("time-format.seconds.enabled", true)) {
                return "0" + config.getString("time-format.seconds.suffix", "s");
            }
            return "0";
        }

        return String.join(config.getString("time-format.separator", " "), pieces);
    }

    private void add(List<String> pieces, FileConfiguration config, String key, long value) {
        if (!config.getBoolean("time-format." + key + ".enabled", true)) {
            return;
        }
        if (value <= 0) {
            return;
        }

        // The default suffix is the key's first letter: w, d, h, m or s.
        String suffix = config.getString("time-format." + key + ".suffix", key.substring(0, 1));
        pieces.add(value + suffix);
    }
}
