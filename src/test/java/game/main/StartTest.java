package game.main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import unnamed.Widget;

class StartTest {
    @Test
    void startShowsTheTitleScreen() throws Exception {
        Emulator.start();
        Emulator.waitFor("the title screen", () -> GameCanvas.screenState == 1 && GameCanvas.instance.menu != null);
        assertTrue(GameCanvas.instance.containsScreen(GameCanvas.instance.menu));
        // the menu entries stand side by side, none over its neighbour
        for (int i = 1; i < GameCanvas.instance.menu.widgetCount(); i++) {
            Widget left = GameCanvas.instance.menu.getWidget(i - 1);
            assertTrue(left.x + left.width <= GameCanvas.instance.menu.getWidget(i).x);
        }
    }
}
