/*
 * Keeps each player's playtime seconds, join count and last name in one SQL table, using a single
 * JDBC connection that is reopened when needed. Subclasses supply the driver class and URL, and
 * may supply credentials. initialize must run first: it loads the driver, opens the connection,
 * creates the table and adds the joins column if it is missing. Every read and write goes through
 * connection(), which reopens the link if it is null or closed, and wraps any SQLException in an
 * IllegalStateException that names the action and getType(). Reads clamp negative numbers to zero
 * and turn a missing row into zero or null.
 */
package pl.pelnovio.betterplaytime;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

abstract class SqlStorageBackend implements StorageBackend {

    protected final BetterPlayTimePlugin plugin;
    /**
     * All calls share this one connection, with no locking here. connection() replaces it whenever
     * it is null or has been closed.
     */
    private Connection connection;

    SqlStorageBackend(BetterPlayTimePlugin plugin) {
        this.plugin = plugin;
    }

    protected abstract String driverClass();

    protected abstract String jdbcUrl();

    /**
     * Returning null makes openConnection use the DriverManager overload that takes only the URL.
     * Subclasses override this to send credentials.
     */
    protected String username() {
        return null;
    }

    protected String password() {
        return null;
    }

    @Override
    public void initialize() throws Exception {
        // Loads the driver class by name so DriverManager can find it. This throws
        // ClassNotFoundException if the driver is not on the classpath.
        Class.forName(driverClass());
        openConnection();
        try (Statement statement = connection().createStatement()) {
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS betterplaytime_players (
                        uuid VARCHAR(36) PRIMARY KEY,
                        name VARCHAR(64) NOT NULL,
                        seconds BIGINT NOT NULL DEFAULT 0,
                        joins BIGINT NOT NULL DEFAULT 0
                    )
                    """);

            // Older tables may lack the joins column; the error when it already exists is ignored.
            try {
                statement.executeUpdate("ALTER TABLE betterplaytime_players ADD COLUMN joins BIGINT NOT NULL DEFAULT 0");
            } catch (SQLException ignored) {
            }
        }
    }

    private void openConnection() throws SQLException {
        String username = username();
        if (username == null) {
            connection = DriverManager.getConnection(jdbcUrl());
        } else {
            // Once a username is set, a null password is sent as an empty string.
            connection = DriverManager.getConnection(jdbcUrl(), username, password() == null ? "" : password());
        }
    }

    protected Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            openConnection();
        }
        return connection;
    }

    @Override
    public long getSeconds(UUID uuid) {
        try (PreparedStatement statement = connection().prepareStatement(
                "SELECT seconds FROM betterplaytime_players WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                // A missing row gives 0, and a stored negative value is clamped to 0, so callers
                // never get a negative total.
                return result.next() ? Math.max(0L, result.getLong("seconds")) : 0L;
            }
        } catch (SQLException exception) {
            throw storageError("read playtime", exception);
        }
    }

    @Override
    public long getJoins(UUID uuid) {
        try (PreparedStatement statement = connection().prepareStatement(
                "SELECT joins FROM betterplaytime_players WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                // Same rule as seconds: no row or a negative stored count both give 0.
                return result.next() ? Math.max(0L, result.getLong("joins")) : 0L;
            }
        } catch (SQLException exception) {
            throw storageError("read joins", exception);
        }
    }

    @Override
    public String getName(UUID uuid) {
        try (PreparedStatement statement = connection().prepareStatement(
                "SELECT name FROM betterplaytime_players WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getString("name") : null;
            }
        } catch (SQLException exception) {
            throw storageError("read player name", exception);
        }
    }

    @Override
    public UUID findUuidByName(String name) {
        try (PreparedStatement statement = connection().prepareStatement(
                "SELECT uuid FROM betterplaytime_players WHERE LOWER(name) = LOWER(?) LIMIT 1")) {
            statement.setString(1, name);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    return null;
                }

                String rawUuid = result.getString("uuid");
                try {
                    // A row whose uuid text does not parse counts as not found and raises no
                    // error.
                    return UUID.fromString(rawUuid);
                } catch (IllegalArgumentException ignored) {
                    return null;
                }
            }
        } catch (SQLException exception) {
            throw storageError("find player", exception);
        }
    }

    @Override
    public Map<UUID, StoredPlayer> getPlayers() {
        // LinkedHashMap keeps the rows in the order the database returned them.
        Map<UUID, StoredPlayer> players = new LinkedHashMap<>();

        try (PreparedStatement statement = connection().prepareStatement(
                "SELECT uuid, name, seconds, joins FROM betterplaytime_players");
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                try {
                    // A row whose uuid text fails to parse throws IllegalArgumentException and is
                    // skipped, so one bad row does not stop the whole load.
                    players.put(
                            UUID.fromString(result.getString("uuid")),
                            new StoredPlayer(
                                    result.getString("name"),
                                    Math.max(0L, result.getLong("seconds")),
                                    Math.max(0L, result.getLong("joins"))
                            )
                    );
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (SQLException exception) {
            throw storageError("load players", exception);
        }

        return players;
    }

    @Override
    public void savePlayer(UUID uuid, String name, long seconds, long joins) {
        // A null or blank name is stored as Unknown so the NOT NULL name column is always filled.
        // Negative seconds and joins are stored as 0.
        String safeName = name == null || name.isBlank() ? "Unknown" : name;
        long safeSeconds = Math.max(0L, seconds);
        long safeJoins = Math.max(0L, joins);

        // The save is an update followed, if needed, by an insert. When the update changes a row,
        // the player already exists and the method returns here.
        try (PreparedStatement update = connection().prepareStatement(
                "UPDATE betterplaytime_players SET name = ?, seconds = ?, joins = ? WHERE uuid = ?")) {
            update.setString(1, safeName);
            update.setLong(2, safeSeconds);
            update.setLong(3, safeJoins);
            update.setString(4, uuid.toString());
            if (update.executeUpdate() > 0) {
                return;
            }
        } catch (SQLException exception) {
            throw storageError("update player", exception);
        }

        // This is reached only when the update matched no row, so it creates the player's first
        // record. A primary-key clash here is reported as an insert error.
        try (PreparedStatement insert = connection().prepareStatement(
                "INSERT INTO betterplaytime_players (uuid, name, seconds, joins) VALUES (?, ?, ?, ?)")) {
            insert.setString(1, uuid.toString());
            insert.setString(2, safeName);
            insert.setLong(3, safeSeconds);
            insert.setLong(4, safeJoins);
            insert.executeUpdate();
        } catch (SQLException exception) {
            throw storageError("insert player", exception);
        }
    }

    @Override
    public void close() {
        // There is nothing to close if initialize never opened a connection.
        if (connection == null) {
            return;
        }

        try {
            // A failure while closing is swallowed so shutdown can go on.
            connection.close();
        } catch (SQLException ignored) {
        }
    }

    private IllegalStateException storageError(String action, SQLException exception) {
        // Builds messages such as "Could not read playtime using sqlite: ..." and keeps the
        // SQLException as the cause.
        return new IllegalStateException("Could not " + action + " using " + getType() + ": " + exception.getMessage(), exception);
    }
}
