/*
 * Checks the two-step import. An import line only arms a pending import, and confirm applies it if
 * it comes within 60 seconds. Sources are the vanilla statistic, the PlayTime source and
 * PlayTimeManager's placeholder. A source value is only taken when it is above the stored total,
 * and PlayTimeManager values that do not parse make the whole import fail.
 */
package pl.pelnovio.betterplaytime;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ImportTest extends StandInTest {

    @Test
    void vanillaImportRaisesTotalsAfterConfirm() throws Exception {
        start();

        // Carl's 72000 ticks are 3600 s, which is 1h at 20 ticks per second. Alice has no
        // statistic and is the skipped one. The second confirm finds nothing pending.
        String out = run("join Alice", "stat Carl 72000", "betterplaytime import vanilla", "betterplaytime Carl",
                "betterplaytime confirm", "betterplaytime Carl", "betterplaytime confirm");

        assertTrue(out.contains("Type /betterplaytime confirm within 60 s to import playtime from vanilla."), out);
        assertTrue(out.contains("Player Carl was not found."), "nothing changes before confirm: " + out);
        assertTrue(out.contains("Imported playtime from vanilla: 1 imported, 1 skipped."), out);
        assertTrue(out.contains("Carl has played for 1h."), out);
        assertTrue(out.endsWith("There is no import to confirm.\n"), out);
    }

    @Test
    void aStatisticBelowTheStoredTotalIsSkipped() throws Exception {
        // The stored 7200 s is 2h, and the 72000-tick statistic is only 1h, so Alice is skipped
        // and keeps 2h.
        players("Alice", 7200);
        start();

        String out = run("stat Alice 72000", "betterplaytime import PlayTime", "betterplaytime confirm", "betterplaytime Alice");

        assertTrue(out.contains("Imported playtime from PlayTime: 0 imported, 1 skipped.") && out.contains("Alice has played for 2h."), out);
    }

    @Test
    void playTimeManagerImportReadsItsPlaceholder() throws Exception {
        start();
        // Before any ptm line has given a value, this import is refused with the message that
        // PlayTimeManager and PlaceholderAPI must be enabled.
        String out = run("join Alice", "join Bob", "betterplaytime import PlayTimeManager");
        assertTrue(out.contains("Importing from PlayTimeManager needs PlayTimeManager and PlaceholderAPI enabled."), out);

        // 3600.9 is taken as 1h with the fraction dropped, and 1h is the value that is skipped.
        // The source name is matched in lower case.
        out = run("ptm Alice 3600.9", "ptm Bob 1h", "betterplaytime import playtimemanager", "betterplaytime confirm",
                "betterplaytime Alice");

        assertTrue(out.contains("Imported playtime from PlayTimeManager: 1 imported, 1 skipped.") && out.contains("Alice has played for 1h."), out);
    }

    @Test
    void playTimeManagerValuesThatDoNotParseFailTheImportAndChangeNothing() throws Exception {
        players("Alice", 60);
        start();

        // -5 is the only value and is not valid, so the import fails and Alice keeps her 1m.
        String out = run("join Alice", "ptm Alice -5", "betterplaytime import PlayTimeManager", "betterplaytime confirm", "betterplaytime Alice");

        assertTrue(out.contains("Could not import playtime data from PlayTimeManager: No valid PlayTimeManager values"), out);
        assertTrue(out.contains("Could not import playtime from PlayTimeManager. See the console.") && out.contains("Alice has played for 1m"), out);
    }

    @Test
    void confirmAfterSixtySecondsIsRefused() throws Exception {
        start();
        run("stat Carl 72000", "betterplaytime import vanilla");

        // Sleeps just past the 60-second confirmation window.
        Thread.sleep(60_100);
        String out = run("betterplaytime confirm", "betterplaytime Carl");

        assertTrue(out.contains("The import from vanilla was not confirmed in time.") && out.contains("Player Carl was not found."), out);
    }
}
