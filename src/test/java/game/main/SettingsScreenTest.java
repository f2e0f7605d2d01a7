/*
 * Runs the settings screen on a map through key presses. It picks a preset, blocks a chat channel
 * and types a battle phrase, checking GameContext after each confirmation. It then reloads
 * everything from the record store and fires the system menu's reset entry. The setup enters the
 * map and snapshots every setting the test can touch. The cleanup closes the screens, restores
 * that snapshot and saves it for later tests. The helpers assume the screen's focused widget is an
 * ItemList whose rows end in their value cell.
 */
package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.GameContext;
import unnamed.GameMenuScreen;
import unnamed.ItemList;
import unnamed.ItemRow;
import unnamed.SettingsScreen;

/** Job 24: the settings screen from the system menu: a preset, a chat channel, a battle phrase; saved, read back; reset. */
class SettingsScreenTest {
    private byte viewRange, chatMode, screenMode;
    private boolean avatars, lan, wan, world;
    private String[] phrases;

    @BeforeEach
    void onMap() throws Exception {
        InGame.enterMap("settings24");
        viewRange = GameContext.viewRange;
        chatMode = GameContext.chatMode;
        screenMode = GameContext.screenMode;
        avatars = GameContext.showAvatars;
        lan = GameContext.lanEnabled;
        wan = GameContext.wanEnabled;
        world = GameContext.showWorld;
        // Cloned because the test changes battlePhrases[0]; restore assigns this copy back.
        phrases = (String[]) GameContext.battlePhrases.clone();
    }

    @AfterEach
    void restore() throws Exception {
        InGame.closeScreens();
        GameContext.viewRange = viewRange;
        GameContext.chatMode = chatMode;
        GameContext.screenMode = screenMode;
        GameContext.showAvatars = avatars;
        GameContext.lanEnabled = lan;
        GameContext.wanEnabled = wan;
        GameContext.showWorld = world;
        GameContext.battlePhrases = phrases;
        GameContext.save();
    }

    private static SettingsScreen open() throws Exception {
        // The right soft key on the map opens the system menu, and key '1' opens the settings from
        // it.
        Emulator.key(-7);
        Emulator.waitFor("the system menu", () -> InGame.top() instanceof GameMenuScreen);
        Emulator.key('1');
        Emulator.waitFor("the settings", () -> InGame.top() instanceof SettingsScreen);
        return (SettingsScreen) InGame.top();
    }

    private static ItemList list(SettingsScreen s) {
        return (ItemList) s.getFocused();
    }

    private static String value(SettingsScreen s, int row) {
        ItemRow r = (ItemRow) list(s).getItem(row);
        // A row's last cell holds its value, so a row of label and value yields the value's text.
        return r.items()[r.items().length - 1].toString();
    }

    private static void moveTo(SettingsScreen s, int row) throws Exception {
        // Presses down (-2) while the selection is above the target and up (-1) otherwise, at most
        // 20 times. The assert catches a row never reached; from row 0 to 14 takes 14 presses.
        for (int k = 0; k < 20 && list(s).getSelectedIndex() != row; k++) {
            Emulator.key(list(s).getSelectedIndex() < row ? -2 : -1);
        }
        assertEquals(row, list(s).getSelectedIndex());
    }

    @Test
    void presetChannelAndPhraseAreSavedReadBackAndReset() throws Exception {
        // the "lowest" preset (row 0) sets the five rows it drives
        SettingsScreen s = open();
        // Key -4 cycles row 0's preset, up to four presses, until it shows the lowest value; rows
        // 3 and 5 then show what that preset sets.
        for (int k = 0; k < 4 && !value(s, 0).equals("最低"); k++) {
            Emulator.key(-4);
        }
        assertEquals("最低", value(s, 0));
        assertEquals("近", value(s, 3));
        assertEquals("关闭", value(s, 5));
        // The left soft key confirms. The tip appears, the screen closes, and view range 2,
        // avatars off, chat mode 1 and screen mode 2 are expected in GameContext.
        Emulator.key(-6);
        InGame.awaitTip("设置成功");
        assertFalse(GameCanvas.instance.containsScreen(s));
        assertEquals(2, GameContext.viewRange);
        assertFalse(GameContext.showAvatars);
        assertEquals(1, GameContext.chatMode);
        assertEquals(2, GameContext.screenMode);

        // chat channels: the world channel blocked
        s = open();
        // The reopened screen still shows the chosen preset.
        assertEquals("最低", value(s, 0));
        moveTo(s, 14);
        Emulator.key(53);
        // After firing row 14, s's focused list holds four channel rows, so the helpers called on
        // s act on the channels.
        Emulator.waitFor("the channel list", () -> value(InGameSettings.top(), 0).equals(GameContext.showLocal ? "开启" : "屏蔽")
                && list(InGameSettings.top()).size() == 4);
        moveTo(s, 1);
        // Row 1 is the world channel; -4 toggles it, so the expected text is the opposite of the
        // snapshot.
        Emulator.key(-4);
        assertEquals(world ? "屏蔽" : "开启", value(s, 1));
        Emulator.key(-6);
        InGame.awaitTip("设置成功");
        assertEquals(!world, GameContext.showWorld);

        // a battle phrase typed in the input box
        moveTo(s, 15);
        Emulator.key(53);
        Emulator.waitFor("the phrase list", () -> list(InGameSettings.top()).size() == GameContext.battlePhrases.length
                && ((ItemRow) list(InGameSettings.top()).getItem(0)).items().length == 1);
        // Fire on the first phrase opens the input box, and answerInputBox types and confirms it.
        Emulator.key(53);
        InGame.answerInputBox("Lên nào!", true);
        assertEquals("Lên nào!", value(s, 0));
        Emulator.key(-6);
        InGame.awaitTip("设置成功");
        assertEquals("Lên nào!", GameContext.battlePhrases[0]);
        InGame.closeScreens();

        // all of it is read back from the record store
        GameContext.viewRange = 100;
        GameContext.showAvatars = true;
        GameContext.showWorld = world;
        GameContext.battlePhrases = (String[]) phrases.clone();
        GameContext.loadSettings();
        assertEquals(2, GameContext.viewRange);
        assertFalse(GameContext.showAvatars);
        assertEquals(!world, GameContext.showWorld);
        assertEquals("Lên nào!", GameContext.battlePhrases[0]);

        // "Thiết lập lại" asks the server to reset the character's settings
        Vector sent = InGame.record();
        Emulator.key(-7);
        Emulator.waitFor("the system menu", () -> InGame.top() instanceof GameMenuScreen);
        Emulator.key('7');
        assertTrue(InGame.awaitMessage("thiết lập mặc định").length() > 0);
        assertNotNull(InGame.find(sent, Action.RESET_SETTINGS));
    }

    /** The settings screen on top. */
    private static final class InGameSettings {
        static SettingsScreen top() {
            return (SettingsScreen) InGame.top();
        }
    }
}
