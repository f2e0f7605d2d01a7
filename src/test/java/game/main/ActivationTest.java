package game.main;

import static game.main.Emulator.top;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import unnamed.AccountForm;
import unnamed.ChoiceDialog;
import unnamed.GameContext;

/** Job 4: account activation (screen 203, offered after registering) with the captcha field. */
class ActivationTest {
    /** Option 0 of the activation offer 203: the activation form, with the captcha field and image. */
    private static void activationForm() throws Exception {
        Emulator.waitFor("the activation offer", () -> top() instanceof ChoiceDialog && top().id == 203);
        ((ChoiceDialog) top()).list.setSelectedIndex(0);
        Emulator.key(-5);
        Emulator.waitFor("the activation form", () -> MainMIDlet.display.getCurrent() == AccountForm.instance);
        assertTrue(AccountForm.instance.get(3) instanceof javax.microedition.lcdui.ImageItem);
        assertEquals(4, AccountForm.instance.size()); // account, password, code, captcha image
    }

    @Test
    void activateWithTheCaptcha() throws Exception {
        String name = "act" + (100000 + System.nanoTime() % 900000);
        Emulator.start();
        Emulator.toTitle();
        Emulator.titleEntry(0);
        Emulator.waitFor("the register menu", () -> top() instanceof ChoiceDialog && top().id == 212);
        Emulator.key(-5);
        Emulator.waitFor("the register form", () -> MainMIDlet.display.getCurrent() == AccountForm.instance);
        Emulator.fill(name, "123456", "123456");
        Emulator.command("C\u1ea5p nh\u1eadt");

        activationForm();
        assertEquals(name, ((javax.microedition.lcdui.TextField) AccountForm.instance.get(0)).getString(), "the form holds the account just registered");
        Emulator.fill(name, "123456", "0");
        Emulator.command("K\u00edch ho\u1ea1t");
        Emulator.waitFor("the refusal and the new offer", () -> Emulator.messages().contains("Sai m\u00e3 x\u00e1c nh\u1eadn!")
                && GameCanvas.instance.findScreenById(203) != null);
        assertTrue(top() instanceof unnamed.TextDialog, "the refusal shows over the new offer");
        Emulator.closeMessages();

        // a wrong code gets a new captcha and the offer again; the stand-in's code is read back here
        activationForm();
        java.lang.reflect.Field codes = Class.forName("server.Activation").getDeclaredField("codes");
        codes.setAccessible(true);
        String code = (String) ((Map) codes.get(null)).get(GameContext.sessionId);
        Emulator.fill(name, "123456", code);
        Emulator.command("K\u00edch ho\u1ea1t");
        Emulator.waitFor("the activation", () -> Emulator.messages().contains("K\u00edch ho\u1ea1t th\u00e0nh c\u00f4ng t\u00e0i kho\u1ea3n " + name + "!"));
        Emulator.closeMessages();

        // the login screen afterwards: no code field, no captcha (they belong to the activation form)
        Emulator.toTitle();
        Emulator.titleEntry(1);
        Emulator.waitFor("the login screen", () -> top() instanceof unnamed.LoginScreen);
        assertNull(((unnamed.LoginScreen) top()).codeInput);
    }
}
