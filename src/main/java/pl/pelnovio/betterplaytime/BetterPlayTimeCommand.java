/*
 * Handles the /betterplaytime command and its tab completion. A single argument runs reload or
 * top, or looks up a player's playtime and rank, while import, confirm and locate go to their own
 * handlers. Imports take two steps: import stores a pending request per sender in pendingImports
 * with a 60-second deadline, and a later confirm from the same sender removes that request and
 * runs the import through PlayTimeManager. Locate writes the language into the config and reloads
 * messages.
 */
package pl.pelnovio.betterplaytime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class BetterPlayTimeCommand implements CommandExecutor, TabCompleter {

    private final BetterPlayTimePlugin plugin;
    private final PlayTimeManager playTimeManager;
    private final MessageManager messages;
    private final TimeFormatter formatter;
    private final TopDisplayManager topDisplayManager;

    /**
     * Confirmation window for an import, in milliseconds; it is shown to the sender as 60 seconds
     * after integer division by 1000.
     */
    private static final long IMPORT_CONFIRM_TIMEOUT_MS = 60_000L;
    /**
     * Holds at most one pending import per sender key, so a second import before confirm replaces
     * the first. An entry is removed only when that same sender runs confirm.
     */
    private final Map<String, PendingImport> pendingImports = new HashMap<>();

    /**
     * Holds the canonical source name and the wall-clock time, in milliseconds, from which confirm
     * refuses the request.
     */
    private record PendingImport(String source, long expiresAtMillis) {
    }

    public BetterPlayTimeCommand(
        BetterPlayTimePlugin plugin,
        PlayTimeManager playTimeManager,
        MessageManager messages,
        TimeFormatter formatter,
        TopDisplayManager topDisplayManager
    ) {
        this.plugin = plugin;
        this.playTimeManager = playTimeManager;
        this.messages = messages;
        this.formatter = formatter;
        this.topDisplayManager = topDisplayManager;
        // Every construction registers another CommandVisibilityListener, so this object is built
        // once, in onEnable.
        Bukkit.getPluginManager().registerEvents(new CommandVisibilityListener(), plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // Only players are checked for betterplaytime.use. The console and other non-player
        // senders reach every branch, and each subcommand then checks its own permission.
        if (sender instanceof Player && !sender.hasPermission("betterplaytime.use")) {
            sender.sendMessage(messages.get("no-permission"));
            return true;
        }

        // import, confirm and locate are matched before the one-argument rule below, because
        // import and locate take a second argument; confirm must be the only word.
        if (args.length >= 1 && args[0].equalsIgnoreCase("import")) {
            return handleImport(sender, args);
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("confirm")) {
            return handleConfirm(sender);
        }

        if (args.length >= 1 && args[0].equalsIgnoreCase("locate")) {
            return handleLocate(sender, args);
        }

        if (args.length != 1) {
            // The usage text is edited at send time: wherever it contains PlayTime|vanilla>, that
            // becomes PlayTime|vanilla|PlayTimeManager>. Text without that substring is sent
            // unchanged.
            sender.sendMessage(messages.get("usage").replace("PlayTime|vanilla>", "PlayTime|vanilla|PlayTimeManager>"));
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {

            if (!sender.hasPermission("betterplaytime.reload")) {
                sender.sendMessage(messages.get("no-permission"));
                return true;
            }

            // Timing covers both reloads. The elapsed nanoseconds become whole milliseconds by
            // integer division, so 3_400_000 ns is reported as 3.
            long start = System.nanoTime();

            plugin.reloadConfig();
            messages.reload();

            long elapsedMillis = (System.nanoTime() - start) / 1_000_000L;

            sender.sendMessage(messages.get("reloaded", "%time%", String.valueOf(elapsedMillis)));

            if (sender instanceof Player player) {
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0F, 1.2F);
            }

            return true;
        }

        if (args[0].equalsIgnoreCase("top")) {
            topDisplayManager.show(sender);
            return true;
        }

        // Any other single word is treated as a player name, so reload and top always win over a
        // player with that exact name.
        OfflinePlayer offlinePlayer = playTimeManager.findPlayer(args[0]);

        if (offlinePlayer == null) {
            sender.sendMessage(messages.get("player-not-found", "%player%", args[0]));
            return true;
        }

        // Falls back to the typed argument when the stored player has no known name.
        String name = offlinePlayer.getName() == null ? args[0] : offlinePlayer.getName();
        long seconds = playTimeManager.getPlayTimeSeconds(offlinePlayer.getUniqueId());
        // getRank returns -1 for a player absent from the ranking, and that is printed as "-".
        int rank = getRank(offlinePlayer.getUniqueId());

        sender.sendMessage(messages.get("player-time", "%player%", name, "%time%", formatter.format(seconds)));
        sender.sendMessage(messages.get("player-rank", "%player%", name, "%rank%", rank > 0 ? String.valueOf(rank) : "-"));
        return true;
    }

    private boolean handleLocate(CommandSender sender, String[] args) {

        if (!sender.hasPermission("betterplaytime.locate")) {
            sender.sendMessage(messages.get("no-permission"));
            return true;
        }

        if (args.length != 2) {
            sender.sendMessage(messages.get("locate-usage"));
            return true;
        }

        // The code is lowercased, so EN or Pl are accepted and stored as en or pl.
        String requestedLanguage = args[1].toLowerCase();

        if (!requestedLanguage.equals("en") && !requestedLanguage.equals("pl")) {
            sender.sendMessage(messages.get("locate-usage"));
            return true;
        }

        // The language is set and saved before messages.reload, so the reload reads the new value.
        plugin.getConfig().set("language", requestedLanguage);
        plugin.saveConfig();
        messages.reload();

        String languageName = requestedLanguage.equals("pl") ? "Polski" : "English";
        sender.sendMessage(messages.get("locate-changed", "%language%", languageName, "%code%", requestedLanguage));
        return true;
    }

    private boolean handleImport(CommandSender sender, String[] args) {

        if (!sender.hasPermission("betterplaytime.import")) {
            sender.sendMessage(messages.get("no-permission"));
            return true;
        }

        if (args.length != 2) {
            sender.sendMessage(messages.get("import-usage").replace("PlayTime|vanilla>", "PlayTime|vanilla|PlayTimeManager>"));
            return true;
        }

        String source;

        // Matching ignores case, but the stored name is canonical (playtime becomes PlayTime),
        // which is the form handleConfirm compares against.
        if (args[1].equalsIgnoreCase("playtime")) {
            source = "PlayTime";
        } else if (args[1].equalsIgnoreCase("PlayTimeManager")) {
            source = "PlayTimeManager";
        } else if (args[1].equalsIgnoreCase("vanilla")) {
            source = "vanilla";
        } else {
            sender.sendMessage(messages.get("import-usage").replace("PlayTime|vanilla>", "PlayTime|vanilla|PlayTimeManager>"));
            return true;
        }

        // Availability is checked only here, when the request is made, so no pending entry is
        // stored for a source that can't run.
        if (source.equals("PlayTimeManager") && !PlayTimeManagerImport.available()) {
            sender.sendMessage(messages.get("import-ptm-missing"));
            return true;
        }

        // Example: a request at 1_000_000 ms expires at 1_060_000 ms.
        long expires = System.currentTimeMillis() + IMPORT_CONFIRM_TIMEOUT_MS;
        pendingImports.put(senderKey(sender), new PendingImport(source, expires));
        sender.sendMessage(messages.get("import-confirm", "%source%", source, "%seconds%", String.valueOf(IMPORT_CONFIRM_TIMEOUT_MS / 1000L)));
        return true;
    }

    private boolean handleConfirm(CommandSender sender) {

        if (!sender.hasPermission("betterplaytime.import")) {
            sender.sendMessage(messages.get("no-permission"));
            return true;
        }

        // The entry is removed before the expiry check, so an expired request is discarded, and a
        // second confirm reports that there is nothing to confirm.
        PendingImport pending = pendingImports.remove(senderKey(sender));

        if (pending == null) {
            sender.sendMessage(messages.get("import-nothing-to-confirm"));
            return true;
        }

        // Expiry is inclusive: a confirm arriving exactly at expiresAtMillis is refused.
        if (System.currentTimeMillis() >= pending.expiresAtMillis()) {
            sender.sendMessage(messages.get("import-confirm-expired", "%source%", pending.source()));
            return true;
        }

        String source = pending.source();

        try {
            // Only PlayTimeManager has its own importer here. Every other stored source, PlayTime
            // as well as vanilla, runs importVanillaPlayTime.
            PlayTimeManager.ImportResult result = source.equals("PlayTimeManager")
                ? playTimeManager.importPlayTimeManager()
                : playTimeManager.importVanillaPlayTime();

            sender.sendMessage(messages.get(
                "import-success",
                "%source%", source,
                "%imported%", String.valueOf(result.imported()),
                "%skipped%", String.valueOf(result.skipped())
            ));

        } catch (Throwable importError) {
            // Throwable is caught, so any failure, errors included, is logged and reported to the
            // sender instead of leaving the command handler.
            plugin.getLogger().warning("Could not import playtime data from " + source + ": " + importError.getMessage());
            sender.sendMessage(messages.get("import-failed", "%source%", source));
        }

        return true;
    }

    /**
     * Builds the key for pendingImports. Players are keyed by UUID, so a rename doesn't lose the
     * request; other senders use their lowercased name, e.g. sender:console.
     */
    private String senderKey(CommandSender sender) {
        if (sender instanceof Player player) {
            return "player:" + player.getUniqueId();
        }

        return "sender:" + sender.getName().toLowerCase();
    }

    /**
     * Fetches the whole ranking and scans it in order, returning a 1-based position (the first
     * entry is rank 1), or -1 when the UUID is not listed.
     */
    private int getRank(UUID uuid) {
        List<PlayTimeManager.PlayTimeEntry> entries = playTimeManager.getTop(Integer.MAX_VALUE);

        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).uuid().equals(uuid)) {
                return i + 1;
            }
        }

        return -1;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {

        if (sender instanceof Player && !sender.hasPermission("betterplaytime.use")) {
            return Collections.emptyList();
        }

        // The first argument offers subcommands the sender may use, then matching online players.
        // An empty prefix matches everything, since every string starts with "".
        if (args.length == 1) {
            String prefix = args[0].toLowerCase();
            List<String> suggestions = new ArrayList<>();

            if ("top".startsWith(prefix)) {
                suggestions.add("top");
            }

            if (sender.hasPermission("betterplaytime.reload") && "reload".startsWith(prefix)) {
                suggestions.add("reload");
            }

            if (sender.hasPermission("betterplaytime.import") && "import".startsWith(prefix)) {
                suggestions.add("import");
            }

            if (sender.hasPermission("betterplaytime.locate") && "locate".startsWith(prefix)) {
                suggestions.add("locate");
            }

            // Player names are compared in lower case but suggested with their real
            // capitalisation.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(prefix)) {
                    suggestions.add(player.getName());
                }
            }

            return suggestions;
        }

        // Source names are matched in lower case and suggested in the canonical spelling that
        // handleImport accepts.
        if (args.length == 2 && args[0].equalsIgnoreCase("import")) {
            if (!sender.hasPermission("betterplaytime.import")) {
                return Collections.emptyList();
            }

            String prefix = args[1].toLowerCase();
            List<String> suggestions = new ArrayList<>();

            if ("playtime".startsWith(prefix)) {
                suggestions.add("PlayTime");
            }

            if ("playtimemanager".startsWith(prefix)) {
                suggestions.add("PlayTimeManager");
            }

            if ("vanilla".startsWith(prefix)) {
                suggestions.add("vanilla");
            }

            return suggestions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("locate")) {
            if (!sender.hasPermission("betterplaytime.locate")) {
                return Collections.emptyList();
            }

            String prefix = args[1].toLowerCase();
            List<String> suggestions = new ArrayList<>();

            if ("en".startsWith(prefix)) {
                suggestions.add("en");
            }

            if ("pl".startsWith(prefix)) {
                suggestions.add("pl");
            }

            return suggestions;
        }

        // Any other argument position gets no suggestions.
        return Collections.emptyList();
    }
}
