package pl.pelnovio.betterplaytime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class LifecycleTest extends StandInTest {

    @Test
    void startWritesTheFilesAndStopSavesSessionsOfPlayersOnlineBeforeTheStart() throws Exception {
        // Alice joins before the plug-in loads, so stopping must still save her session. Her joins
        // stay 0 because the plug-in never saw the join.
        String log = start("join Alice");

        assertTrue(log.contains("BetterPlayTime v1.2.1 loaded successfully!"), log);
        assertTrue(file("config.yml").isFile() && file("messages/en.yml").isFile() && file("messages/pl.yml").isFile());
        pause();
        assertTrue(stop().contains("BetterPlayTime disabled."));
        YamlConfiguration database = yaml("database.yml");
        assertTrue(database.getLong("players." + uuid("Alice") + ".seconds", 0) >= 1);
        assertEquals(0, database.getLong("players." + uuid("Alice") + ".joins", -1));
    }

    @Test
    void aFailedStartDisablesThePluginWithALoggedError() throws Exception {
        // A plain file where the data folder belongs makes the start fail.
        Files.createDirectories(folder.toPath().resolve("plugins"));
        Files.writeString(folder.toPath().resolve("plugins/BetterPlayTime"), "a file where the data folder belongs");

        String log = start();

        assertTrue(log.contains("could not be loaded") && log.contains("SEVERE"), log);
        assertTrue(log.contains("BetterPlayTime disabled."), log);
        // After the plug-in is disabled, its command is unknown to the server.
        assertTrue(run("betterplaytime top").contains("Unknown command."));
    }

    @Test
    void quitAddsTheSessionToTheTotalWhichSurvivesARestart() throws Exception {
        start();
        run("join Alice");
        pause();
        run("quit Alice");

        // database.yml is read while the server still runs, so the quit has already been written.
        YamlConfiguration database = yaml("database.yml");
        assertTrue(database.getLong("players." + uuid("Alice") + ".seconds", 0) >= 1, "written at once");
        assertEquals(1, database.getLong("players." + uuid("Alice") + ".joins", 0));
        // start() stops the running server first, so this checks the total after a restart.
        start();
        assertTrue(run("betterplaytime Alice").contains("Alice has played for 1s."), raw);
    }

    @Test
    void reloadReadsTheConfigAndTheMessagesAgain() throws Exception {
        start();
        // Each file holds only the one key that the later assertion looks at.
        write("config.yml", "time-format:\n  seconds:\n    suffix: ' sec'\n");
        write("messages/en.yml", "player-time: 'T %time%'\n");

        String out = run("betterplaytime reload", "join Alice", "betterplaytime Alice");

        assertTrue(out.matches("(?s).*Configuration and messages reloaded in \\d+ ms\\..*"), out);
        assertTrue(out.contains("T 0 sec"), out);
    }

    @Test
    void locateSavesTheLanguageAndAnswersInIt() throws Exception {
        start();

        // PL in capitals is accepted, and the refused de gets its usage text already in Polish.
        // The saved language is the lower-case pl.
        String out = run("betterplaytime locate PL", "betterplaytime top", "betterplaytime locate de");

        assertTrue(out.contains("Ustawiono język Polski (pl)."), out);
        assertTrue(out.contains("Nikt nie ma jeszcze zapisanego czasu gry."), out);
        assertTrue(out.contains("Użycie: /betterplaytime locate <en|pl>"), out);
        assertEquals("pl", yaml("config.yml").getString("language"));
    }

    @Test
    void languageFallsBackToEnglishAndMissingKeysToTheBundledFile() throws Exception {
        write("config.yml", "language: de\n");
        String log = start();
        assertTrue(log.contains("Language file messages/de.yml not found. Falling back to en.yml."), log);
        assertTrue(run("betterplaytime top").contains("No playtime has been recorded yet."));

        write("config.yml", "language: pl\n");
        // A pl.yml with only top-empty supplies that line, while the list header still comes from
        // the bundled Polish file.
        write("messages/pl.yml", "top-empty: 'Pusto'\n");
        String out = run("betterplaytime reload", "betterplaytime top");

        assertTrue(out.contains("Ranking czasu gry:") && out.contains("Pusto"), out);
    }
}
