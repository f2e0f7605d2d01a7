package game.main;

import static game.main.Emulator.key;
import static game.main.Emulator.top;
import static game.main.Emulator.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import unnamed.CharacterSelectScreen;
import unnamed.GameContext;
import unnamed.ListScreen;
import unnamed.LoginScreen;

/** Job 5: the login screen (account, password, remember), its errors, the server list and a server chosen. */
class LoginTest {
    private static final String ACCOUNT = "login5";

    @Test
    void logInWithErrorsRememberAndServerChoice() throws Exception {
        Emulator.start();
        Emulator.toTitle();
        Emulator.register(ACCOUNT, Emulator.PASSWORD);

        // an empty password: the screen's own message; an unknown account: the stand-in's refusal
        Emulator.logIn(ACCOUNT, "");
        waitFor("the empty-field message", () -> Emulator.messages().contains("Xin vui l\u00f2ng nh\u1eadp t\u00e0i kho\u1ea3n v\u00e0 m\u1eadt kh\u1ea9u!"));
        Emulator.closeMessages();
        LoginScreen login = (LoginScreen) top();
        Emulator.typeInto(login, login.accountInput, "nobody5");
        Emulator.typeInto(login, login.passwordInput, Emulator.PASSWORD);
        Emulator.focus(login, login.loginButton);
        key(-5);
        waitFor("the refusal", () -> Emulator.messages().contains("T\u00e0i kho\u1ea3n nobody5 kh\u00f4ng t\u1ed3n t\u1ea1i!"));
        Emulator.closeMessages();

        // the right account with "Ghi nhớ mật khẩu" ticked
        waitFor("the login screen", () -> top() instanceof LoginScreen);
        login = (LoginScreen) top();
        Emulator.typeInto(login, login.accountInput, ACCOUNT);
        Emulator.typeInto(login, login.passwordInput, Emulator.PASSWORD);
        Emulator.focus(login, login.rememberCheck);
        if (!login.rememberCheck.checked) {
            key(-5);
        }
        assertTrue(login.rememberCheck.checked);
        Emulator.focus(login, login.loginButton);
        key(-5);
        waitFor("character select", () -> top() instanceof CharacterSelectScreen);

        // back: the server list; back again: the login screen, the password remembered
        key(-7);
        waitFor("the server list", () -> top() instanceof ListScreen && top().id == 231);
        key(-7);
        waitFor("the login screen", () -> top() instanceof LoginScreen);
        login = (LoginScreen) top();
        assertEquals(ACCOUNT, login.accountInput.text);
        assertEquals(Emulator.PASSWORD, login.passwordInput.text);

        // "Chọn máy chủ": the stand-in's two servers; the first chosen logs in there
        Emulator.focus(login, login.serverButton);
        key(-5);
        waitFor("the server list", () -> top() instanceof ListScreen && top().id == 231);
        assertEquals(2, GameContext.serverList.length);
        assertTrue(GameContext.serverList[0].endsWith("/1") && GameContext.serverList[1].endsWith("/2"));
        key(-5);
        waitFor("character select", () -> top() instanceof CharacterSelectScreen);
        assertEquals(0, GameContext.serverIndex);
        assertEquals(GameContext.serverList[0], GameContext.currentServer);
    }
}
