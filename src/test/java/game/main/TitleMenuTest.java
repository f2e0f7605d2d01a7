package game.main;

import static game.main.Emulator.top;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import unnamed.ChoiceDialog;
import unnamed.GameContext;
import unnamed.HelpScreen;

/** Job 2: the title menu's network settings, help (/help.dat), the "Sau" portal link and exit. */
class TitleMenuTest {
    @Test
    void networkSettingsHelpPortalAndExit() throws Exception {
        Emulator.start();
        Emulator.toTitle();
        // network settings: "open" and "close" set the proxy flag, "auto" probes the server (the flag stays off)
        for (int option = 0; option < 3; option++) {
            Emulator.titleEntry(2);
            Emulator.waitFor("the network settings", () -> top() instanceof ChoiceDialog && top().id == 199);
            ((ChoiceDialog) top()).list.setSelectedIndex(option);
            Emulator.key(-5);
            Emulator.waitFor("the title", () -> top() == GameCanvas.instance.menu);
            assertEquals(option == 0, GameContext.networkOpen);
        }
        Emulator.waitFor("a session from the probe", () -> !GameCanvas.isSessionEmpty());

        Emulator.titleEntry(3);
        Emulator.waitFor("the help", () -> top() instanceof HelpScreen);
        Emulator.key(-7);
        Emulator.waitFor("the title", () -> top() == GameCanvas.instance.menu);

        // "Sau": the portal link goes to the device (the emulator reports it), with the JAD's UA and CP
        Vector urls = new Vector();
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> urls.addElement(text));
        Emulator.titleEntry(4);
        Emulator.waitFor("the portal link", () -> urls.toString().contains("series=N73&cp=0&feedback=0"));

        // exit asks the main loop for state 99 (held back here so that the test run goes on)
        Vector received = GameContext.receivedActions;
        Vector quit = new Vector();
        GameContext.receivedActions = new Vector() {
            public synchronized void addElement(Object o) {
                Action a = (Action) o;
                if (a.local == Action.KIND_STATE && a.type == 99) {
                    quit.addElement(a);
                } else {
                    super.addElement(o);
                }
            }
        };
        try {
            Emulator.titleEntry(5);
            Emulator.waitFor("the quit request", () -> !quit.isEmpty());
        } finally {
            GameContext.receivedActions = received;
        }
        assertTrue(GameCanvas.instance.containsScreen(GameCanvas.instance.menu));
    }
}
