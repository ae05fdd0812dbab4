package pl.pelnovio.betterplaytime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommandsTest extends StandInTest {

    @Test
    void playerLookupShowsTimeAndRankOrSaysWhatIsWrong() throws Exception {
        // Alice's 3725 s is 3600 + 120 + 5, hence 1h 2m 5s; Bob's 90061 s is larger, so Alice
        // ranks 2.
        players("Alice", 3725, "Bob", 90061);
        start();

        // The last two lines pass no name and two names, and each of them is expected to produce
        // the usage text.
        String out = run("join Carl", "as Carl betterplaytime Alice", "as Carl betterplaytime Nobody",
                "as Carl betterplaytime", "as Carl betterplaytime Alice Bob");

        assertTrue(out.contains("Alice has played for 1h 2m 5s.") && out.contains("Rank of Alice: 2"), out);
        assertTrue(out.contains("Player Nobody was not found."), out);
        String usage = "Usage: /betterplaytime <player|top|reload|locate <en|pl>|import <PlayTime|vanilla|PlayTimeManager>|confirm>";
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of times the usage appears. quote is needed because the usage contains regex
        // characters such as | and <.
        assertEquals(2, out.split(java.util.regex.Pattern.quote(usage), -1).length - 1, out);
    }

    @Test
    void chatRankingListsTheTopTenHighestFirst() throws Exception {
        start();
        assertTrue(run("betterplaytime top").contains("Top playtime:\n[BetterPlayTime] No playtime has been recorded yet."));

        // Eleven players P1 to P11 with i minutes each: the name goes at index 2i-2 and i*60
        // seconds at 2i-1, one more player than the ten that the list shows.
        Object[] players = new Object[22];
        for (int i = 1; i <= 11; i++) {
            players[2 * i - 2] = "P" + i;
            players[2 * i - 1] = i * 60;
        }
        stop();
        players(players);
        start();
        String out = run("join Alice", "as Alice playtime-top");

        assertTrue(out.contains("[Alice] [BetterPlayTime] Top playtime:\n[Alice] #1 P11 - 11m\n[Alice] #2 P10 - 10m\n"), out);
        // P2 is tenth, so P1 with the least time would be #11 and must not appear.
        assertTrue(out.contains("[Alice] #10 P2 - 2m\n") && !out.contains("#11"), out);
    }

    @Test
    void topGuiCommandPicksTheLabelAndTheCommandListsHideTheOthers() throws Exception {
        // top-gui.command renames the top command's label from playtime-top to top-playtime.
        write("config.yml", "top-gui:\n  command: top-playtime\n");
        // The perm line runs before the plug-in loads, so Bob already lacks betterplaytime.use
        // when it starts.
        start("perm Bob betterplaytime.use false");

        // The old label gets a pointer to the new one, and TOP-PLAYTIME in capitals shows that the
        // label is matched in any case.
        String out = run("join Alice", "as Alice playtime-top", "as Alice TOP-PLAYTIME", "join Bob");

        assertTrue(out.contains("[Alice] commands [betterplaytime, betterplaytime:betterplaytime, top-playtime, betterplaytime:top-playtime]"), out);
        assertTrue(out.contains("[Alice] [BetterPlayTime] This command is disabled. Use /top-playtime."), out);
        assertTrue(out.contains("[Alice] [BetterPlayTime] Top playtime:"), out);
        assertTrue(out.contains("[Bob] commands []"), out);
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() throws Exception {
        start();

        // In order: the console gets every subcommand plus the online names; Alice gets only top
        // and the names; the prefix a matches Alice regardless of case; import p leaves out
        // vanilla; Alice gets nothing after import; a third word gets nothing.
        String out = run("join Alice", "join Bob", "tab console betterplaytime ", "tab Alice betterplaytime ",
                "tab console betterplaytime a", "tab console betterplaytime import p", "tab console betterplaytime locate ",
                "tab Alice betterplaytime import ", "tab console betterplaytime top x");

        assertTrue(out.contains("[top, reload, import, locate, Alice, Bob]\n[top, Alice, Bob]\n[Alice]\n"
                + "[PlayTime, PlayTimeManager]\n[en, pl]\n[]\n[]\n"), out);
    }

    @Test
    void eachSubcommandChecksItsPermission() throws Exception {
        start();
        String out = run("join Alice", "as Alice betterplaytime reload", "as Alice betterplaytime import vanilla",
                "as Alice betterplaytime confirm", "as Alice betterplaytime locate en", "as Alice betterplaytime top");
        // reload, import, confirm and locate are refused for a plain player, which makes four
        // refusals, while top still works.
        assertEquals(4, out.split("You do not have permission to do that.", -1).length - 1, out);
        assertTrue(out.contains("[Alice] [BetterPlayTime] Top playtime:"), out);

        // Granting reload lets only reload through. Taking away use refuses top, the playtime-top
        // label and a name lookup, which makes three refusals.
        out = run("perm Alice betterplaytime.reload true", "as Alice betterplaytime reload",
                "perm Alice betterplaytime.use false", "as Alice betterplaytime top", "as Alice playtime-top", "as Alice betterplaytime Alice");
        assertTrue(out.contains("reloaded in"), out);
        assertEquals(3, out.split("You do not have permission to do that.", -1).length - 1, out);

        // An operator passes import and locate with no permission message.
        out = run("op Bob", "join Bob", "as Bob betterplaytime import vanilla", "as Bob betterplaytime locate en");
        assertFalse(out.contains("permission"), out);
    }
}
