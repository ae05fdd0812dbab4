package pl.pelnovio.betterplaytime;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FormatTest extends StandInTest {

    @Test
    void placeholdersGiveTimeJoinsRankAndTheRanking() throws Exception {
        players("Alice", 60, "Bob", 3600);
        start();

        String out = run("join Alice", "papi Alice %betterplaytime_time% %betterplaytime_joins% %betterplaytime_rank% "
                + "%betterplaytime_top_1_name% %betterplaytime_top_1_time% %betterplaytime_top_3_name% %betterplaytime_top_3_time% "
                + "%betterplaytime_top_0_name% %betterplaytime_top_1_x% %betterplaytime_other%");

        // Alice has 60 s and 3 seeded joins plus this join, so 4, and Bob's hour puts her at #2.
        // Top 3 has no player, which shows as - and 0s. top_0, the unknown field x and the unknown
        // placeholder stay as typed.
        assertTrue(out.contains("\n1m 4 #2 Bob 1h - 0s %betterplaytime_top_0_name% %betterplaytime_top_1_x% %betterplaytime_other%\n"), out);
    }

    @Test
    void messageColoursBecomeSectionSignCodes() throws Exception {
        write("messages/en.yml", "prefix: '&#FF8800P&r'\ntop-empty: '%prefix% &C<bold>x</bold> <#00FF00>y <GREEN>z "
                + "<gradient:#000000:#FFFFFF>abc</gradient>'\n");
        start();

        run("betterplaytime top");

        // &#FF8800 becomes §x followed by a section sign before each hex digit, and &C is lowered
        // to §c. The three-letter gradient from black to white puts 808080 on the middle letter.
        assertTrue(raw.contains("\n§x§F§F§8§8§0§0P§r §c§lx§r §x§0§0§F§F§0§0y §az "
                + "§x§0§0§0§0§0§0a§x§8§0§8§0§8§0b§x§F§F§F§F§F§Fc§r\n"), raw);
    }

    @Test
    void timeFormatFollowsTheUnitSettingsAndTheSeparator() throws Exception {
        write("config.yml", "time-format:\n  separator: ', '\n  weeks:\n    enabled: false\n  hours:\n    suffix: ' hours'\n");
        // 8 days, 1 hour and 5 seconds. The expected text uses the ', ' separator and the ' hours'
        // suffix.
        players("Alice", 8 * 86_400 + 3_600 + 5, "Bob", 0);
        start();
        assertTrue(run("betterplaytime Alice").contains("Alice has played for 1d, 1 hours, 5s."));

        write("config.yml", "time-format:\n  seconds:\n    enabled: false\n");
        // After the reload only seconds are disabled, so the 5 s drop out, the week unit shows
        // again and Bob's 0 prints as a bare 0.
        String out = run("betterplaytime reload", "betterplaytime Alice", "betterplaytime Bob");

        assertTrue(out.contains("Alice has played for 1w 1d 1h.") && out.contains("Bob has played for 0."), out);
    }
}
