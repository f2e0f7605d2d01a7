package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import unnamed.CharacterSelectScreen;
import unnamed.GameContext;
import unnamed.GameMenuScreen;
import unnamed.TitleScreen;

/** Job 28: "Ra" in the system menu leaves the map for the character select; "退出游戏" at the title quits. */
class ExitQuitTest {
    @Test
    void exitToCharacterSelectThenQuit() throws Exception {
        InGame.enterMap("exit28");
        Vector sent = InGame.record();
        Emulator.key(-7);
        Emulator.waitFor("the system menu", () -> InGame.top() instanceof GameMenuScreen);
        Emulator.key('9');
        Emulator.waitFor("character select", () -> GameCanvas.screenState == 15
                && InGame.top() instanceof CharacterSelectScreen);
        assertNotNull(InGame.find(sent, Action.EXIT_GAME));
        assertNull(GameContext.session.player);
        assertTrue(GameContext.session.characterList.size() > 0);

        // back out to the title: server list, login, title
        for (int k = 0; k < 6 && !(InGame.top() instanceof TitleScreen && GameCanvas.screenState == 1); k++) {
            int state = GameCanvas.screenState;
            Emulator.key(-7);
            Emulator.waitFor("the next screen back", () -> GameCanvas.screenState != state
                    && !GameContext.loopTask.hasPending() && InGame.top() != null);
        }
        Emulator.waitFor("the title", () -> InGame.top() instanceof TitleScreen);
        TitleScreen title = (TitleScreen) InGame.top();

        // quit: the last title entry asks the loop for state 99 (it ends the MIDlet). The request
        // is taken here, before the loop sees it, so that the other tests keep their emulator.
        final Vector asked = new Vector();
        Vector received = GameContext.receivedActions;
        GameContext.receivedActions = new Vector() {
            public synchronized void addElement(Object o) {
                if (((Action) o).isLocal() && ((Action) o).type == 99) {
                    asked.addElement(o);
                } else {
                    super.addElement(o);
                }
            }
        };
        try {
            Emulator.key(-4);
            for (int k = 0; k < 8 && title.getFocusedIndex() + GameContext.menuOffset != 5; k++) {
                Emulator.key(-4);
            }
            assertEquals(5, title.getFocusedIndex() + GameContext.menuOffset);
            Emulator.key(53);
            Emulator.waitFor("the quit state", () -> asked.size() == 1);
        } finally {
            synchronized (received) {
                received.addAll(GameContext.receivedActions);
                GameContext.receivedActions = received;
            }
        }
        assertEquals(1, GameCanvas.screenState);
    }
}
