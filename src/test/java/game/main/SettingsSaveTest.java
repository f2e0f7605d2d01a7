/*
 * Checks that settings written by GameContext.save() are restored by GameContext.loadSettings().
 * Each test sets fields, saves them, overwrites them in memory and then loads, so an assert passes
 * only on values read back from the record store. The setup records the account fields, and the
 * cleanup writes fixed defaults plus those account fields back and saves them, so later tests
 * start from a known store.
 */
package game.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.GameContext;
import unnamed.Player;

/** Issue 3: settings saved through GameContext.save() come back from the record store at the next start. */
class SettingsSaveTest {
    /**
     * The account fields as found before the test; restore writes them back so the saved "demo"
     * account does not outlive the test.
     */
    private String account, password;
    private boolean remember;

    @BeforeEach
    void start() throws Exception {
        Emulator.start();
        account = GameContext.accountName;
        password = GameContext.accountPassword;
        remember = GameContext.rememberPassword;
    }

    @AfterEach
    void restore() {
        // These four fields are reset to fixed values, not to what they held before, and the final
        // save() makes the record store hold them too.
        GameContext.viewRange = 100;
        GameContext.showWorld = true;
        GameContext.battlePhrases[0] = "Xin chào!";
        GameContext.kitNoticeSeen = false;
        GameContext.accountName = account;
        GameContext.accountPassword = password;
        GameContext.rememberPassword = remember;
        GameContext.save();
    }

    @Test
    void changedSettingsAndANoticeMarkerAreReadBack() {
        GameContext.viewRange = 5;
        GameContext.showWorld = false;
        GameContext.battlePhrases[0] = "Đi thôi!";
        // Copied before battlePhrases is replaced below, so the expected phrases survive the
        // overwrite.
        String[] phrases = (String[]) GameContext.battlePhrases.clone();
        // the marker saves the settings itself, as when the starter-kit notice has been shown
        Player.markKitNoticeShown();

        // Every saved value is changed in memory, and battlePhrases even gets a different length,
        // so loadSettings must supply each asserted value.
        GameContext.viewRange = 100;
        GameContext.showWorld = true;
        GameContext.battlePhrases = new String[] { "x" };
        GameContext.kitNoticeSeen = false;
        GameContext.loadSettings();

        assertEquals(5, GameContext.viewRange);
        assertFalse(GameContext.showWorld);
        assertArrayEquals(phrases, GameContext.battlePhrases);
        assertTrue(Player.isKitNoticeShown());
    }

    @Test
    void thePasswordIsKeptOnlyWhenRemembered() {
        GameContext.accountName = "demo";
        GameContext.accountPassword = "demo123";
        GameContext.rememberPassword = false;
        GameContext.save();
        // Both fields become "?"; after loading, the name is back but the password comes back
        // empty because rememberPassword was false at save time.
        GameContext.accountName = GameContext.accountPassword = "?";
        GameContext.loadSettings();
        assertEquals("demo", GameContext.accountName);
        assertEquals("", GameContext.accountPassword);

        GameContext.accountPassword = "demo123";
        GameContext.rememberPassword = true;
        GameContext.save();
        // rememberPassword is cleared in memory, so its true after loading must come from the
        // store.
        GameContext.accountPassword = "?";
        GameContext.rememberPassword = false;
        GameContext.loadSettings();
        assertEquals("demo123", GameContext.accountPassword);
        assertTrue(GameContext.rememberPassword);
    }
}
