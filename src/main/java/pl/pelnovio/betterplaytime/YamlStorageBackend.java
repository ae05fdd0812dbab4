/*
 * Keeps per-player playtime records in one YAML file, storing each player's name, seconds and join
 * count under "players.<uuid>". initialize must run first, because it loads the file into the
 * in-memory configuration that every other method reads and writes. savePlayer changes only that
 * in-memory copy, and flush writes it to disk, creating the data folder when needed.
 */
package pl.pelnovio.betterplaytime;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class YamlStorageBackend implements StorageBackend {
    private final BetterPlayTimePlugin plugin;
    private final File databaseFile;
    private YamlConfiguration database;

    YamlStorageBackend(BetterPlayTimePlugin plugin) {
        this.plugin = plugin;
        this.databaseFile = new File(plugin.getDataFolder(), "database.yml");
    }

    @Override
    public void initialize() {
        this.database = YamlConfiguration.loadConfiguration(this.databaseFile);
        // When the file does not exist yet, the loaded configuration is empty, and flushing it
        // creates the file so later loads find it.
        if (!this.databaseFile.exists()) {
            this.flush();
        }
    }

    @Override
    public long getSeconds(UUID uuid) {
        return this.database.getLong("players." + uuid + ".seconds", 0);
    }

    @Override
    public long getJoins(UUID uuid) {
        // A negative stored join count reads as 0.
        return Math.max(0L, this.database.getLong("players." + uuid + ".joins", 0));
    }

    @Override
    public String getName(UUID uuid) {
        return this.database.getString("players." + uuid + ".name", null);
    }

    @Override
    public UUID findUuidByName(String playerName) {
        ConfigurationSection section = this.database.getConfigurationSection("players");
        if (section == null) {
            return null;
        }
        for (String key : section.getKeys(false)) {
            // The match ignores case, and an entry with no name compares as "", so it never
            // matches a non-empty name. The first key that matches and parses as a UUID wins, in
            // the section's key order.
            if (!this.database.getString("players." + key + ".name", "").equalsIgnoreCase(playerName)) continue;
            try {
                return UUID.fromString(key);
            }
            catch (IllegalArgumentException ignored) {
                // key is not a valid UUID; keep searching
            }
        }
        return null;
    }

    @Override
    public Map<UUID, StoredPlayer> getPlayers() {
        // A LinkedHashMap keeps the section's key order in the result.
        LinkedHashMap<UUID, StoredPlayer> rows = new LinkedHashMap<>();
        ConfigurationSection section = this.database.getConfigurationSection("players");
        if (section == null) {
            return rows;
        }
        for (String key : section.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                // A missing name becomes "Unknown" here, unlike getName, which returns null for
                // it.
                String name = this.database.getString("players." + key + ".name", "Unknown");
                long seconds = this.database.getLong("players." + key + ".seconds", 0);
                long joins = Math.max(0L, this.database.getLong("players." + key + ".joins", 0));
                rows.put(uuid, new StoredPlayer(name, seconds, joins));
            }
            catch (IllegalArgumentException ignored) {
                // skip entries whose key is not a valid UUID
            }
        }
        return rows;
    }

    @Override
    public void savePlayer(UUID uuid, String name, long seconds, long joins) {
        String path = "players." + uuid;
        // A null or blank name leaves any stored name as it was, so saving without a name never
        // erases one.
        if (name != null && !name.isBlank()) {
            this.database.set(path + ".name", name);
        }
        // Negative values are stored as 0; for example, seconds of -5 saves as 0.
        this.database.set(path + ".seconds", Math.max(0L, seconds));
        this.database.set(path + ".joins", Math.max(0L, joins));
    }

    @Override
    public void flush() {
        try {
            if (!this.plugin.getDataFolder().exists()) {
                this.plugin.getDataFolder().mkdirs();
            }
            this.database.save(this.databaseFile);
        }
        catch (IOException exception) {
            // An I/O failure is rethrown unchecked, with the original exception kept as its cause.
            throw new IllegalStateException("Could not save database.yml: " + exception.getMessage(), exception);
        }
    }

    @Override
    public String getType() {
        return "yaml";
    }
}
