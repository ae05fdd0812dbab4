/*
 * Runs the same play-and-restart sequence on each storage backend that database-type selects:
 * SQLite, MySQL against a local MariaDB, and the YAML fallback taken when a backend cannot start
 * or its name is unknown. Each case must still report Alice's one second after a restart and log
 * the backend that is in use.
 */
package pl.pelnovio.betterplaytime;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class StorageTest extends StandInTest {

    /**
     * The MariaDB database and user that .ci/run creates on this machine.
     */
    private static final String MYSQL = "mysql:\n  host: localhost\n  database: betterplaytime_test\n"
            + "  username: betterplaytime\n  password: betterplaytime-test\n";

    @Test
    void sqliteKeepsTotalsInItsFileAcrossRestarts() throws Exception {
        // The first line of the argument finishes database-type, and the rest adds the sqlite
        // section with a relative file path.
        String log = playAndRestart("sqlite\nsqlite:\n  file: data/play.db\n");

        assertTrue(log.contains("[BetterPlayTime] Storage backend: SQLITE"), log);
        assertTrue(file("data/play.db").isFile() && !file("database.yml").exists());
    }

    @Test
    void mysqlKeepsTotalsOnTheServerAcrossRestarts() throws Exception {
        // Drops the table first so that rows left by an earlier run cannot add to Alice's total.
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/betterplaytime_test",
                "betterplaytime", "betterplaytime-test");
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("DROP TABLE IF EXISTS betterplaytime_players");
        }

        // ' MySQL ' with spaces and mixed case is still expected to select the MYSQL backend.
        String log = playAndRestart("' MySQL '\n" + MYSQL);

        assertTrue(log.contains("[BetterPlayTime] Storage backend: MYSQL"), log);
        assertTrue(!file("database.yml").exists());
    }

    @Test
    void storageThatCannotStartOrIsUnknownFallsBackToYaml() throws Exception {
        // Port 1 makes the connection fail, so the data goes to database.yml and the total still
        // survives the restart.
        String log = playAndRestart("mysql\n" + MYSQL + "  port: 1\n");

        assertTrue(log.contains("WARNING: Could not initialize MYSQL storage: ") && log.contains("Falling back to YAML storage."), log);
        assertTrue(file("database.yml").isFile());

        write("config.yml", "database-type: mongo\n");
        log = start();
        assertTrue(log.contains("Unknown database-type 'mongo'. Falling back to YAML.") && log.contains("Storage backend: YAML"), log);
    }

    /**
     * Starts with database-type set to what follows, plays Alice for a second, restarts and
     * checks her total; returns the log of the second start.
     */
    private String playAndRestart(String databaseType) throws Exception {
        // databaseType is written right after the key, so it may carry further lines of config.
        write("config.yml", "database-type: " + databaseType);
        start();
        run("join Alice");
        pause();
        run("quit Alice");
        // Only the log of this second start is returned, and the caller checks it for the backend
        // message.
        String log = start();
        String out = run("betterplaytime Alice");
        assertTrue(out.contains("Alice has played for 1s."), out);
        return log;
    }
}
