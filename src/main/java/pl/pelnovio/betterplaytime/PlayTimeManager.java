/*
 * Tracks how long players are online and keeps their totals in a storage backend picked from the
 * database-type setting. Joining stamps a session start in sessionStart. Leaving, periodic saving
 * and imports fold the elapsed whole seconds into the stored total, so sessionStart and storage
 * together give live playtime. A session must be started before it is finished; otherwise
 * finishing adds nothing. Imports from vanilla statistics or the PlayTimeManager plugin only ever
 * raise a stored total.
 */
package pl.pelnovio.betterplaytime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayTimeManager implements Listener {
    private final BetterPlayTimePlugin plugin;
    private StorageBackend storage;
    /**
     * Holds the start time in epoch milliseconds for each player with an open session; only an
     * entry here makes that player's time count.
     */
    private final Map<UUID, Long> sessionStart = new HashMap<>();

    public PlayTimeManager(BetterPlayTimePlugin plugin) {
        this.plugin = plugin;
        this.storage = this.createStorage();
    }

    /**
     * The configured type is trimmed and lowercased, so ' MySQL ' selects MySQL. Both unknown
     * values and any initialize failure end in YAML storage.
     */
    private StorageBackend createStorage() {
        String configured = this.plugin.getConfig().getString("database-type", "yaml");
        String type = configured == null ? "yaml" : configured.trim().toLowerCase(Locale.ROOT);

        StorageBackend backend;
        switch (type) {
            case "sqlite":
                this.plugin.getLogger().warning("SQLite storage is EXPERIMENTAL in BetterPlayTime v1.2 and may not work correctly.");
                backend = new SqliteStorageBackend(this.plugin);
                break;
            case "mysql":
                this.plugin.getLogger().warning("MySQL storage is EXPERIMENTAL in BetterPlayTime v1.2 and may not work correctly.");
                backend = new MysqlStorageBackend(this.plugin);
                break;
            case "yaml":
            case "yml":
                backend = new YamlStorageBackend(this.plugin);
                break;
            default:
                this.plugin.getLogger().warning("Unknown database-type '" + configured + "'. Falling back to YAML.");
                backend = new YamlStorageBackend(this.plugin);
                break;
        }

        try {
            backend.initialize();
            this.plugin.getLogger().info("Storage backend: " + backend.getType().toUpperCase(Locale.ROOT));
            return backend;
        } catch (Throwable e) {
            // The half-initialized backend is closed before it is replaced. Errors from that close
            // are dropped so the original failure is the one reported.
            try {
                backend.close();
            } catch (Throwable ignored) {
            }

            this.plugin.getLogger().warning("Could not initialize " + type.toUpperCase(Locale.ROOT) + " storage: " + e.getMessage());

            this.plugin.getLogger().warning("Falling back to YAML storage. Existing SQL data will not be modified.");

            StorageBackend fallback = new YamlStorageBackend(this.plugin);
            try {
                fallback.initialize();
                return fallback;
            } catch (Exception fallbackEx) {
                // If YAML also fails, the constructor throws, so the manager never exists without
                // storage.
                throw new IllegalStateException("Could not initialize YAML fallback storage.", fallbackEx);
            }
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        this.startSession(event.getPlayer(), true);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        this.finishSession(event.getPlayer());
        // Flushes after every quit so a finished session is written out at once.
        this.saveDatabase();
    }

    /**
     * Opens a session without counting a join.
     */
    public void startSession(Player player) {
        this.startSession(player, false);
    }

    /**
     * Rewrites the stored total unchanged, with the current name and the join count (raised by one
     * when countJoin is true), then stamps the start. Calling this while a session is open
     * replaces the start, so time since the earlier start is not added.
     */
    public void startSession(Player player, boolean countJoin) {
        UUID uuid = player.getUniqueId();
        long total = this.storage.getSeconds(uuid);
        long joins = this.storage.getJoins(uuid);
        if (countJoin) {
            joins++;
        }

        this.storage.savePlayer(uuid, player.getName(), total, joins);
        this.sessionStart.put(uuid, System.currentTimeMillis());
    }

    public void finishSession(Player player) {
        UUID uuid = player.getUniqueId();
        // Removing the entry makes a second call a no-op, so the same time is never added twice.
        Long start = this.sessionStart.remove(uuid);
        if (start == null) {
            return;
        }

        // Only whole seconds count, so 59 999 ms adds 59 s and the rest is dropped; the max guards
        // against a clock set backwards.
        long seconds = Math.max(0L, (System.currentTimeMillis() - start) / 1000L);
        long total = this.storage.getSeconds(uuid);
        this.storage.savePlayer(uuid, player.getName(), total + seconds);
    }

    /**
     * Returns the stored total plus the open session's elapsed time, without writing anything.
     */
    public long getPlayTimeSeconds(UUID uuid) {
        long stored = this.storage.getSeconds(uuid);
        Long start = this.sessionStart.get(uuid);
        return start == null ? stored : stored + Math.max(0L, (System.currentTimeMillis() - start) / 1000L);
    }

    public long getJoins(UUID uuid) {
        return this.storage.getJoins(uuid);
    }

    /**
     * An online player with exactly this name wins. Otherwise the storage's name lookup is used,
     * and null means the name is unknown to both.
     */
    public OfflinePlayer findPlayer(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }

        UUID uuid = this.storage.findUuidByName(name);
        return uuid == null ? null : Bukkit.getOfflinePlayer(uuid);
    }

    /**
     * Ranks every stored player by live playtime, highest first. The sublist is copied so the
     * caller gets a standalone list; a negative limit makes subList throw.
     */
    public List<PlayTimeEntry> getTop(int limit) {
        List<PlayTimeEntry> entries = new ArrayList<>();

        for (Map.Entry<UUID, StorageBackend.StoredPlayer> entry : this.storage.getPlayers().entrySet()) {
            UUID uuid = entry.getKey();
            StorageBackend.StoredPlayer data = entry.getValue();
            entries.add(new PlayTimeEntry(uuid, data.name(), this.getPlayTimeSeconds(uuid), Math.max(0L, data.joins())));
        }

        entries.sort(Comparator.comparingLong(PlayTimeEntry::seconds).reversed());
        if (entries.size() > limit) {
            return new ArrayList<>(entries.subList(0, limit));
        }
        return entries;
    }

    /**
     * Moves each open session's elapsed time into storage and restarts that session at now, so the
     * time is not counted again later, then flushes. Unlike in saveDatabase, a flush error
     * propagates to the caller.
     */
    public void saveAllOnlineSessions() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            Long start = this.sessionStart.get(uuid);
            if (start == null) {
                continue;
            }

            long seconds = Math.max(0L, (System.currentTimeMillis() - start) / 1000L);
            long total = this.storage.getSeconds(uuid);
            this.storage.savePlayer(uuid, player.getName(), total + seconds);
            this.sessionStart.put(uuid, System.currentTimeMillis());
        }

        this.storage.flush();
    }

    public ImportResult importVanillaPlayTime() {
        // Runs first so the comparisons below use up-to-date totals.
        this.saveAllOnlineSessions();

        int imported = 0;
        int skipped = 0;

        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            try {
                // This statistic counts ticks despite its name. Twenty ticks make a second, so
                // 72 000 ticks give 3 600 s.
                int ticks = offline.getStatistic(Statistic.PLAY_ONE_MINUTE);
                if (ticks <= 0) {
                    skipped++;
                    continue;
                }

                long vanillaSeconds = Math.max(0L, ticks / 20L);
                UUID uuid = offline.getUniqueId();
                long currentSeconds = this.storage.getSeconds(uuid);

                // The vanilla value replaces the stored total rather than adding to it, and only
                // when it is larger.
                if (vanillaSeconds > currentSeconds) {
                    String name = offline.getName();
                    this.storage.savePlayer(uuid, name == null ? "Unknown" : name, vanillaSeconds);
                    imported++;
                } else {
                    skipped++;
                }
            } catch (Throwable e) {
                skipped++;
                this.plugin.getLogger().warning("Could not import playtime for " + offline.getUniqueId() + ": " + e.getMessage());
            }
        }

        long now = System.currentTimeMillis();
        // Restarts every online session at one instant and rewrites each online player's total
        // with their current name.
        for (Player player : Bukkit.getOnlinePlayers()) {
            this.sessionStart.put(player.getUniqueId(), now);
            this.storage.savePlayer(player.getUniqueId(), player.getName(), this.storage.getSeconds(player.getUniqueId()));
        }

        this.saveDatabase();
        return new ImportResult(imported, skipped);
    }

    /**
     * Reads every value before changing anything. If no candidate yields a value, the method
     * throws and storage stays as it was.
     */
    public ImportResult importPlayTimeManager() {
        if (!PlayTimeManagerImport.available()) {
            throw new IllegalStateException("PlayTimeManager and PlaceholderAPI must be enabled.");
        }

        // Keyed by UUID so each player is read once; online entries overwrite offline ones for the
        // same UUID.
        Map<UUID, OfflinePlayer> candidates = new HashMap<>();
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            candidates.put(offline.getUniqueId(), offline);
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            candidates.put(online.getUniqueId(), online);
        }

        Map<UUID, Long> values = new HashMap<>();
        int skipped = 0;

        for (OfflinePlayer offline : candidates.values()) {
            try {
                Long seconds = PlayTimeManagerImport.readSeconds(offline);
                if (seconds == null) {
                    skipped++;
                } else {
                    values.put(offline.getUniqueId(), seconds);
                }
            } catch (RuntimeException e) {
                skipped++;
                this.plugin.getLogger().warning("Could not read PlayTimeManager data for " + offline.getUniqueId() + ": " + e.getMessage());
            }
        }

        if (values.isEmpty() && !candidates.isEmpty()) {
            throw new IllegalStateException("No valid PlayTimeManager values returned by PlaceholderAPI. Check the PTM expansion and try again.");
        }

        this.saveAllOnlineSessions();

        int imported = 0;
        for (Map.Entry<UUID, Long> entry : values.entrySet()) {
            UUID uuid = entry.getKey();
            long ptmSeconds = entry.getValue();
            long currentSeconds = this.storage.getSeconds(uuid);

            if (ptmSeconds > currentSeconds) {
                // Never null here, since every key in values came from candidates.
                OfflinePlayer offline = candidates.get(uuid);
                String name = offline.getName();
                // A missing or blank name falls back to the one already stored, then to Unknown.
                if (name == null || name.isBlank()) {
                    name = this.storage.getName(uuid);
                }
                this.storage.savePlayer(uuid, name == null ? "Unknown" : name, ptmSeconds);
                imported++;
            } else {
                skipped++;
            }
        }

        // Flushes directly, so a write error reaches the caller instead of being logged.
        this.storage.flush();
        return new ImportResult(imported, skipped);
    }

    /**
     * Flush errors are logged at severe level and swallowed, so callers such as onQuit carry on.
     */
    public void saveDatabase() {
        try {
            this.storage.flush();
        } catch (Throwable e) {
            this.plugin.getLogger().severe("Could not save playtime storage: " + e.getMessage());
        }
    }

    public void closeStorage() {
        try {
            this.storage.close();
        } catch (Throwable e) {
            this.plugin.getLogger().warning("Could not close playtime storage: " + e.getMessage());
        }
    }

    public String getStorageType() {
        return this.storage.getType();
    }

    public record PlayTimeEntry(UUID uuid, String name, long seconds, long joins) {
        /**
         * Joins default to zero.
         */
        public PlayTimeEntry(UUID uuid, String name, long seconds) {
            this(uuid, name, seconds, 0L);
        }
    }

    public record ImportResult(int imported, int skipped) {
    }
}
