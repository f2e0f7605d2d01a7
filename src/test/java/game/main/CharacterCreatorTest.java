/*
 * Drives the character creator through the emulator and checks the create request it queues. The
 * class logs in once, then replaces GameContext.pendingActions with a Vector that copies each
 * queued request into requests; the original queue is put back at the end. Before each test the
 * creator is opened from an empty seat and requests is cleared. After each test the creator is
 * backed out of until the select screen is on top.
 */
package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.CharacterCreator;
import unnamed.CharacterSelectScreen;
import unnamed.ChoiceDialog;
import unnamed.GameContext;
import unnamed.Player;
import unnamed.TextDialog;

/** Issue 7: CharacterCreator as the character select screen opens it: its name check and the create request. */
class CharacterCreatorTest {
    /** Every request the client queues, on its way to the stand-in as usual. */
    private static final Vector requests = new Vector();
    /**
     * The queue GameContext held before logIn replaced it, kept so backToTitle can restore it.
     */
    private static Vector pending;

    @BeforeAll
    static void logIn() throws Exception {
        Emulator.start();
        Emulator.waitFor("the title screen", () -> GameCanvas.screenState == 1 && GameCanvas.instance.menu != null);
        GameContext.accountName = "demo";
        GameContext.accountPassword = "demo123";
        GameCanvas.sendCommand((byte) 5);
        Emulator.waitFor("character select", () -> GameCanvas.instance.topScreen() instanceof CharacterSelectScreen);
        pending = GameContext.pendingActions;
        // Only addElement is overridden: it records the request, then calls super so the game
        // still gets it. Requests added through other Vector methods are not recorded.
        GameContext.pendingActions = new Vector() {
            public synchronized void addElement(Object o) {
                requests.addElement(o);
                super.addElement(o);
            }
        };
    }

    @AfterAll
    static void backToTitle() throws Exception {
        // Restored before leaving, so later code queues into the game's own vector again.
        GameContext.pendingActions = pending;
        GameCanvas.sendCommand((byte) 1);
        Emulator.waitFor("the title screen", () -> GameCanvas.screenState == 1 && GameCanvas.instance.menu != null
                && GameCanvas.instance.containsScreen(GameCanvas.instance.menu));
    }

    private CharacterCreator creator;

    /** Turns to an empty seat, fire, "Nhân vật mới": the creator opens. */
    @BeforeEach
    void openCreator() throws Exception {
        Emulator.key(54);
        // fire once the turn is over (keys are ignored while the seats move)
        long end = System.currentTimeMillis() + 20000;
        // Bounded to 20 seconds: if the top screen never changes, the loop ends and the waitFor
        // below fails with its message instead of hanging.
        while (GameCanvas.instance.topScreen() instanceof CharacterSelectScreen && System.currentTimeMillis() < end) {
            Emulator.key(53);
        }
        Emulator.waitFor("the new-character choice", () -> GameCanvas.instance.topScreen() instanceof ChoiceDialog);
        Emulator.key(53);
        Emulator.waitFor("the creator", () -> GameCanvas.instance.topScreen() instanceof CharacterCreator);
        creator = (CharacterCreator) GameCanvas.instance.topScreen();
        // Cleared once the creator is open, so requests queued while logging in or opening it are
        // not seen by createRequest.
        requests.removeAllElements();
    }

    @AfterEach
    void closeCreator() throws Exception {
        // Key -7 is pressed on each pass until the creator is off the screen stack, including any
        // dialog left above it.
        while (GameCanvas.instance.containsScreen(creator)) {
            Emulator.key(-7);
        }
        Emulator.waitFor("character select", () -> GameCanvas.instance.topScreen() instanceof CharacterSelectScreen);
    }

    /** Up from the name row to "Tạo nhân vật", fire. */
    private void create() throws Exception {
        Emulator.key(50);
        Emulator.key(53);
    }

    /**
     * Returns the first CREATE_ROLE request in queue order, or null if there is none. It writes
     * the action out and reads it back, so callers see what Action's own encoding carries.
     */
    private static Action createRequest() throws Exception {
        for (int i = 0; i < requests.size(); i++) {
            Action a = (Action) requests.elementAt(i);
            if (a.type == Action.CREATE_ROLE) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                a.write(new DataOutputStream(bytes));
                return Action.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            }
        }
        return null;
    }

    @Test
    void anEmptyNameIsRefusedWithAMessage() throws Exception {
        // Two spaces count as an empty name. A TextDialog appears, error is set, nothing is queued
        // and the creator stays open.
        creator.name = "  ";
        create();
        Emulator.waitFor("the message", () -> GameCanvas.instance.topScreen() instanceof TextDialog);
        assertNotNull(creator.error);
        assertNull(createRequest(), "no request");
        assertTrue(GameCanvas.instance.containsScreen(creator));
    }

    @Test
    void aNameSendsTheCreateRequestAndTheNewCharacterIsListed() throws Exception {
        // The suffix is the clock's milliseconds modulo 100000, at most five digits. At
        // 1700000012345 ms the name is Kiem12345.
        final String name = "Kiem" + System.currentTimeMillis() % 100000;
        creator.name = name;
        creator.faction = 2;
        create();
        Emulator.waitFor("the creator to close", () -> !GameCanvas.instance.containsScreen(creator));

        Action sent = createRequest();
        assertNotNull(sent, "a create request was queued");
        // The payload is read in written order: the name as UTF, a zero byte, then the faction set
        // above, 2.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent.data));
        assertEquals(name, in.readUTF());
        assertEquals(0, in.readByte());
        assertEquals(2, in.readByte());
        boolean listed = false;
        Vector list = GameContext.session.characterList;
        for (int i = 0; i < list.size(); i++) {
            listed |= name.equals(((Player) list.elementAt(i)).name);
        }
        assertTrue(listed, "the new character is on the select screen");
        assertNull(creator.error);
    }
}
