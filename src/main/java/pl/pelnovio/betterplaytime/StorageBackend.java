/*
 * Defines the storage operations the plugin uses for playtime seconds, join counts and names, all
 * keyed by player UUID. initialize is expected to run before any other call. flush and close do
 * nothing unless an implementation overrides them.
 */
package pl.pelnovio.betterplaytime;

import java.util.Map;
import java.util.UUID;

interface StorageBackend extends AutoCloseable {

    void initialize() throws Exception;

    long getSeconds(UUID uuid);

    long getJoins(UUID uuid);

    String getName(UUID uuid);

    UUID findUuidByName(String name);

    Map<UUID, StoredPlayer> getPlayers();

    void savePlayer(UUID uuid, String name, long seconds, long joins);

    /**
     * Reads the current join count first so the save keeps it unchanged. This costs an extra read
     * before the write.
     */
    default void savePlayer(UUID uuid, String name, long seconds) {
        savePlayer(uuid, name, seconds, getJoins(uuid));
    }

    default void flush() {
    }

    @Override
    default void close() {
    }

    String getType();

    /**
     * Holds one stored player's values. The two-argument constructor sets joins to 0.
     */
    record StoredPlayer(String name, long seconds, long joins) {

        StoredPlayer(String name, long seconds) {
            this(name, seconds, 0L);
        }
    }
}
