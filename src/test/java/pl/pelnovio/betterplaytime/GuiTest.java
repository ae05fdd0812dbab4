package pl.pelnovio.betterplaytime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GuiTest extends StandInTest {

    @Test
    void guiRankingOpensAChestOfHeadsOverDecorationsAndCancelsClicks() throws Exception {
        // The player slots include a duplicate 4 and 99, which is past a 27-slot chest. The border
        // names slot 4, which a player also takes, and slot 30, which is out of range.
        write("config.yml", """
                top-display: gui
                top-gui:
                  size: 27
                  title: '&aBest'
                  player-slots: [13, 4, 4, 99]
                  player-head-settings:
                    glow: true
                    item-flags: [hide_item_specifics]
                  decorations:
                    border:
                      material: minecraft:gray_stained_glass_pane
                      name: '&7-'
                      lore: ['&8x']
                      slots: [4, 22, 30]
                  open-sound:
                    sound: ui_button_click
                    pitch: 2.0
                """);
        // Three players but only two usable player slots, so Carl gets no head.
        players("Alice", 3600, "Bob", 60, "Carl", 30);
        start();

        String out = run("join Alice", "as Alice betterplaytime top", "click Alice 40", "drag Alice", "betterplaytime top");

        assertTrue(raw.contains("[Alice] inventory \"§aBest\" 27 slots\n"), raw);
        // Second place goes to slot 4 even though the border also lists it. The owner is null
        // because the server has never seen Bob, and the configured hide_item_specifics shows up
        // as HIDE_ADDITIONAL_TOOLTIP.
        assertTrue(out.contains("[Alice] slot 4: PLAYER_HEAD name=\"#2 Bob\" lore=[Playtime: 1m] flags=[HIDE_ADDITIONAL_TOOLTIP] glow=true owner=null\n"), out);
        assertTrue(out.contains("[Alice] slot 13: PLAYER_HEAD name=\"#1 Alice\" lore=[Playtime: 1h"), out);
        // The volume is 1.0 because only the pitch was configured, and the click on slot 40 and
        // the drag are both cancelled.
        assertTrue(out.contains("owner=Alice\n[Alice] slot 22: GRAY_STAINED_GLASS_PANE name=\"-\" lore=[x] flags=[] glow=false\n"
                + "[Alice] sound UI_BUTTON_CLICK 1.0 2.0\n[Alice] click 40 cancelled\n[Alice] drag cancelled\n"), out);
        assertFalse(out.contains("#3 Carl\"") || out.contains("slot 30"), out);
        assertTrue(out.contains("[BetterPlayTime] Top playtime:\n#1 Alice"), "the console gets the chat list: " + out);
    }

    @Test
    void badGuiSettingsAreLoggedAndReplacedOrSkipped() throws Exception {
        // Size 40 and both player slots, -1 and 36, fall outside what a chest allows, and the
        // flag, the material and the sound are all unknown names.
        write("config.yml", """
                top-display: gui
                top-gui:
                  size: 40
                  player-slots: [-1, 36]
                  player-head-settings:
                    item-flags: [NO_SUCH_FLAG, HIDE_ADDITIONAL_TOOLTIP]
                  decorations:
                    bad:
                      material: NO_SUCH_MATERIAL
                      slots: [1]
                  open-sound:
                    sound: NO_SUCH_SOUND
                """);
        start();

        String out = run("join Alice", "as Alice betterplaytime top");

        assertTrue(out.contains("Invalid top-gui.size: 40. Using 36 instead.") && out.contains("inventory \"Top playtime\" 36 slots"), out);
        assertTrue(out.contains("Invalid GUI decoration material 'NO_SUCH_MATERIAL' in top-gui.decorations.bad. Skipping it."), out);
        assertTrue(out.contains("Unsupported GUI item flag 'NO_SUCH_FLAG' in top-gui.player-head-settings."), out);
        // With neither configured slot usable, Alice's head is expected in slot 0. The valid
        // HIDE_ADDITIONAL_TOOLTIP survives next to the rejected flag.
        assertTrue(out.contains("slot 0: PLAYER_HEAD name=\"#1 Alice\" lore=[Playtime: 0s] flags=[HIDE_ADDITIONAL_TOOLTIP]"), out);
        assertTrue(out.contains("Invalid TOP GUI open sound 'NO_SUCH_SOUND' in top-gui.open-sound.sound. GUI opened without sound."), out);
        // The skipped decoration leaves slot 1 empty, and no sound is played.
        assertFalse(out.contains("slot 1:") || out.contains("] sound"), out);
    }
}
