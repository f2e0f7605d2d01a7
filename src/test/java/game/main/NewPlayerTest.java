package game.main;

import static game.main.Emulator.key;
import static game.main.Emulator.top;
import static game.main.Emulator.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import unnamed.CharacterSelectScreen;
import unnamed.GameContext;
import unnamed.GameMenuScreen;
import unnamed.ListScreen;
import unnamed.LoginScreen;
import unnamed.Player;

/**
 * Issue 8: a new player, as in MicroEmulator against the stand-in: the title; register "an" /
 * 123456; a wrong password refused; the server list and a server chosen; a character created and
 * listed; into the game, the map drawn with the character; the arrows walk it and the stand-in
 * keeps the new tile; back to character select.
 */
class NewPlayerTest {
    @Test
    void aNewPlayerRegistersLogsInCreatesACharacterAndWalksOnTheMap() throws Exception {
        Emulator.start();
        Emulator.toTitle();
        assertTrue(GameCanvas.instance.containsScreen(GameCanvas.instance.menu), "the title menu");

        String seen = Emulator.register("an", Emulator.PASSWORD);
        assertTrue(seen.contains("\u0110\u0103ng k\u00fd th\u00e0nh c\u00f4ng t\u00e0i kho\u1ea3n an!"), seen);

        // a wrong password: the stand-in's refusal, back on the login screen
        Emulator.logIn("an", "654321");
        waitFor("the refusal", () -> Emulator.messages().contains("Sai m\u1eadt kh\u1ea9u!"));
        Emulator.closeMessages();
        waitFor("the login screen", () -> top() instanceof LoginScreen);

        // the right password, then "Chọn máy chủ": the list; down to the second server and back
        // up to the first (the one the other tests' accounts play on), chosen
        LoginScreen login = (LoginScreen) top();
        assertEquals("an", login.accountInput.text);
        Emulator.typeInto(login, login.passwordInput, Emulator.PASSWORD);
        Emulator.focus(login, login.serverButton);
        key(-5);
        waitFor("the server list", () -> top() instanceof ListScreen && top().id == 231);
        assertEquals(2, GameContext.serverList.length);
        key(-2);
        assertEquals(GameContext.serverList[1], ((ListScreen) top()).getSelectedText());
        key(-1);
        assertEquals(GameContext.serverList[0], ((ListScreen) top()).getSelectedText());
        key(-5);
        waitFor("character select", () -> top() instanceof CharacterSelectScreen);
        assertEquals(0, GameContext.serverIndex);
        assertTrue(GameContext.session.characterList.isEmpty(), "a new account has no character");

        Emulator.createCharacter("An");
        assertNotNull(Emulator.findRole("An"), "listed");

        Emulator.enterGame();
        Emulator.closeNotice();
        Player p = GameContext.session.player;
        assertEquals("An", p.name);
        assertNotNull(GameContext.tileMap, "the map");
        int[] box = Emulator.playerBox();
        assertNotNull(box, "the character is drawn");
        int sx = p.x - GameContext.tileMap.getCameraX(), sy = p.y - GameContext.tileMap.getCameraY();
        assertTrue(box[0] <= sx + 16 && box[2] >= sx - 16 && box[1] <= sy + 8 && box[3] >= sy - 48,
                "drawn where it stands");

        // three steps right, one down: the stand-in gets the tile
        int tx = p.tileX() + 3, ty = p.tileY() + 1;
        Emulator.walkTo(tx, ty);
        waitFor("the stand-in to have the tile", () -> java.util.Arrays.equals(new int[] {1, tx, ty}, server.Peek.position("An")));

        // the menu's "Ra": back to character select, the character still listed
        key(-7);
        waitFor("the menu", () -> top() instanceof GameMenuScreen);
        key('9');
        waitFor("character select", () -> top() instanceof CharacterSelectScreen);
        assertNotNull(Emulator.findRole("An"));
        assertArrayEquals(new int[] {1, tx, ty}, server.Peek.position("An"));
    }
}
