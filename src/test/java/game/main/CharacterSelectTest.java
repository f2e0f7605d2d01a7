package game.main;

import static game.main.Emulator.key;
import static game.main.Emulator.top;
import static game.main.Emulator.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import unnamed.CharacterSelectScreen;
import unnamed.ChoiceDialog;
import unnamed.GameContext;
import unnamed.Player;

/** Job 6: character select: the list, a character created, one deleted, the game entered. */
class CharacterSelectTest {
    private static final String ACCOUNT = "select6";

    @Test
    void createDeleteAndEnter() throws Exception {
        Emulator.start();
        Emulator.toTitle();
        Emulator.register(ACCOUNT, Emulator.PASSWORD);
        Emulator.logIn(ACCOUNT, Emulator.PASSWORD);
        waitFor("character select", () -> top() instanceof CharacterSelectScreen);
        assertEquals(0, GameContext.session.characterList.size());

        Emulator.createCharacter("Chon6a");
        Emulator.createCharacter("Chon6b");
        assertEquals(2, GameContext.session.characterList.size());
        // the seats draw their characters (the name under each)
        Player a = Emulator.findRole("Chon6a");
        // the box shows the creator's faction; the list carries the gender too (Tiểu Long's: 1)
        assertTrue(a.buildInfoText().contains("Ph\u00e1i:Thi\u1ebfu L\u00e2m"), a.buildInfoText());
        assertEquals(1, Peer.tieuLong().player.gender);
        int[] drawn = Emulator.render();
        a.name = "WWWWWW";
        int[] renamed = Emulator.render();
        a.name = "Chon6a";
        assertFalse(Arrays.equals(drawn, renamed), "Chon6a drawn on its seat");

        // the front seat is the first character; turn to the second: "Xóa nhân vật", "OK để xóa"
        key(-3);
        waitFor("Chon6b in front", () -> top() instanceof CharacterSelectScreen && Emulator.frontSeatName().equals("Chon6b"));
        key(-5);
        Emulator.choose("X\u00f3a nh\u00e2n v\u1eadt");
        waitFor("the confirmation", () -> top() instanceof ChoiceDialog && top().id == 162);
        Emulator.choose("OK \u0111\u1ec3 x\u00f3a");
        waitFor("Chon6b gone", () -> Emulator.findRole("Chon6b") == null);
        assertEquals(1, GameContext.session.characterList.size());
        assertNull(server.Peek.position("Chon6b"), "deleted on the stand-in too");

        // the seats are rebuilt with Chon6a in front: "Vào trò chơi"
        waitFor("Chon6a in front", () -> top() instanceof CharacterSelectScreen && Emulator.frontSeatName().equals("Chon6a"));
        Emulator.enterGame();
        Emulator.closeNotice();
        assertEquals("Chon6a", GameContext.session.player.name);
        assertNotNull(GameContext.tileMap);
    }
}
