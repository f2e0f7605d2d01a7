package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.ChoiceDialog;
import unnamed.GameContext;
import unnamed.GameMenuScreen;
import unnamed.PasswordChangeForm;

/** Job 25: the system menu: refresh, customer-service mail, e-mail binding, security lock code and its change, buy-back code. */
class SystemMenuTest {
    private Vector sent;

    @BeforeEach
    void onMap() throws Exception {
        InGame.enterMap("sysmenu25");
        sent = InGame.record();
    }

    @AfterEach
    void close() throws Exception {
        MainMIDlet.display.setCurrent(GameCanvas.instance);
        InGame.closeScreens();
    }

    /** Opens the system menu (right soft key on the map) and picks an entry by its key. */
    private static void pick(int key) throws Exception {
        Emulator.key(-7);
        Emulator.waitFor("the system menu", () -> InGame.top() instanceof GameMenuScreen);
        Emulator.key(key);
    }

    private static ChoiceDialog choice() throws Exception {
        Emulator.waitFor("a choice", () -> InGame.top() instanceof ChoiceDialog);
        return (ChoiceDialog) InGame.top();
    }

    private static void choose(String entry) throws Exception {
        ChoiceDialog d = choice();
        for (int k = 0; k < 12 && !entry.equals(d.getSelectedText()); k++) {
            Emulator.key(-2);
        }
        assertEquals(entry, d.getSelectedText());
        Emulator.key(53);
    }

    @Test
    void systemMenuEntriesReachTheServer() throws Exception {
        // refresh: the character and its map come again
        pick('2');
        Emulator.waitFor("the map again", () -> InGame.find(sent, Action.REFRESH) != null && InGame.onMap());

        // customer service: a category, then the text, goes as a mail to the GM
        pick('3');
        choose("BUG Thông tin");
        InGame.answerInputBox("Không thấy NPC", true);
        InGame.awaitMessage("E-mail đã được gửi");
        Action mail = InGame.find(sent, Action.SEND_MAIL);
        assertNotNull(mail);
        assertEquals(1001, new java.io.DataInputStream(new java.io.ByteArrayInputStream(mail.data)).readInt());

        // e-mail binding
        assertEquals(0, GameContext.emailBound);
        pick('5');
        choose("Bind-mail");
        InGame.answerInputBox("demo@example.com", true);
        InGame.awaitMessage("demo@example.com");
        assertEquals(1, GameContext.emailBound);

        // security lock: set a code
        assertFalse(GameContext.isSecurityLocked());
        pick('*');
        choose("Mở khóa");
        InGame.answerInputBox("abc123", true);
        InGame.awaitMessage("Đã đặt mã khóa");
        assertEquals("abc123", GameContext.securityCode);
        assertTrue(GameContext.securityEnabled);
        String changeCode = GameContext.recoveryCode;
        assertEquals(6, changeCode.length());

        // change it in the PasswordChangeForm, first with the old code, then with the change code
        changeLock("abc123", "", "xyz789");
        assertEquals("xyz789", GameContext.securityCode);
        changeLock("", changeCode, "qwe456");
        assertEquals("qwe456", GameContext.securityCode);
        assertNotNull(InGame.find(sent, Action.CHANGE_LOCK));

        // buy-back code: the stand-in knows none
        pick('6');
        InGame.answerInputBox("MUA123", true);
        InGame.awaitMessage("Mã mua lại");
        assertNotNull(InGame.find(sent, Action.BUYBACK_CODE));
    }

    private static void changeLock(String old, String change, String code) throws Exception {
        pick('*');
        choose("Thay đổi mã khóa");
        Emulator.waitFor("the lock form", () -> MainMIDlet.display.getCurrent() instanceof PasswordChangeForm);
        Form f = (Form) MainMIDlet.display.getCurrent();
        ((TextField) f.get(0)).setString(old);
        ((TextField) f.get(1)).setString(change);
        ((TextField) f.get(2)).setString(code);
        InGame.press(f, "okCommand");
        InGame.awaitMessage("Đã đổi mã khóa");
    }
}
