package game.main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startShowsTheTitleScreen() throws Exception {
        Emulator.start();
        Emulator.waitFor("the title screen", () -> GameCanvas.screenState == 1 && GameCanvas.instance.menu != null);
        assertTrue(GameCanvas.instance.containsScreen(GameCanvas.instance.menu));
    }
}
