package game.main;

import static game.main.Emulator.top;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import unnamed.ChoiceDialog;
import unnamed.GameContext;

/** Job 3: register an account (AccountForm from menu 212) with its checks; quick registration is refused. */
class RegisterTest {
    /** Title entry "register", then option i of the register menu 212. */
    private static void registerMenu(int option) throws Exception {
        Emulator.start();
        Emulator.toTitle();
        Emulator.titleEntry(0);
        Emulator.waitFor("the register menu", () -> top() instanceof ChoiceDialog && top().id == 212);
        ((ChoiceDialog) top()).list.setSelectedIndex(option);
        Emulator.key(-5);
    }

    /** The register form, filled in and sent. */
    private static void register(String account, String password, String confirm) throws Exception {
        registerMenu(0);
        Emulator.waitFor("the register form", () -> MainMIDlet.display.getCurrent() == unnamed.AccountForm.instance);
        Emulator.fill(account, password, confirm);
        Emulator.command("C\u1ea5p nh\u1eadt");
    }

    private static void expect(String text) throws Exception {
        Emulator.waitFor("\"" + text + "\"", () -> Emulator.messages().contains(text));
        Emulator.closeMessages();
    }

    @Test
    void registerAnAccount() throws Exception {
        register("", "123456", "123456");
        expect("ID kh\u00f4ng th\u1ec3 \u0111\u1ec3 tr\u1ed1ng!");
        register("an1234", "123", "123");
        expect("M\u1eadt kh\u1ea9u t\u1eeb 6\n12 t\u1eeb");
        register("an1234", "123456", "654321");
        expect("m\u1eadt kh\u1ea9u kh\u00f4ng ph\u00f9 h\u1ee3p!");
        // the stand-in refuses an account that exists
        register("tieulong", "123456", "123456");
        expect("T\u00e0i kho\u1ea3n tieulong \u0111\u00e3 t\u1ed3n t\u1ea1i!");
        // a new one is registered, and its activation is offered (dialog 203; "Quay lại" here)
        String name = "an" + (100000 + System.nanoTime() % 900000);
        register(name, "123456", "123456");
        Emulator.waitFor("the activation offer", () -> top() instanceof ChoiceDialog && top().id == 203);
        ((ChoiceDialog) top()).list.setSelectedIndex(2);
        Emulator.key(-5);
        expect("\u0110\u0103ng k\u00fd th\u00e0nh c\u00f4ng t\u00e0i kho\u1ea3n " + name + "!");
    }

    @Test
    void quickRegistrationIsRefused() throws Exception {
        registerMenu(1);
        expect("\u0110\u0103ng k\u00fd nhanh th\u1ea5t b\u1ea1i");
        assertTrue(GameContext.quickAccountId == null || GameContext.quickAccountId.length() == 0);
    }
}
