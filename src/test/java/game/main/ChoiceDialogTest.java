/*
 * Checks ChoiceDialog in the running emulator on a map. One test moves a dialog's selection by key
 * and fires, then checks what a listener receives when it closes the dialog before reading it. The
 * other shows one dialog per constructor, plus a TextDialog, and checks that each stays open on
 * key -7 and keeps its id.
 */
package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import unnamed.ChoiceDialog;
import unnamed.CommandListener2;
import unnamed.MenuItem;
import unnamed.Screen;
import unnamed.TextDialog;
import unnamed.Widget;

/** Issue 4: through the toolkit as a screen uses it, a ChoiceDialog reports the chosen entry to its listener. */
class ChoiceDialogTest {
    @Test
    void theChosenEntryGoesToTheListener() throws Exception {
        InGame.enterMap("choice4");
        // Each onCommand call adds one record: the screen, the command, the selected text and the
        // selected value.
        final Vector events = new Vector();
        CommandListener2 listener = new CommandListener2() {
            public void onCommand(Screen screen, Widget widget, int command) {
                // as the screens do: close the dialog, then read its choice
                ChoiceDialog d = (ChoiceDialog) screen;
                d.close();
                // The text and value are read after close(), so the assertions show that the
                // selection survives the dialog closing.
                events.addElement(new Object[] {screen, new Integer(command), d.getSelectedText(), d.getSelectedItem()});
            }

            public void onDismiss(Screen screen) {
                screen.close();
            }
        };
        // Four labels but three values: "Quay lại" has no value of its own.
        ChoiceDialog dialog = new ChoiceDialog(77, "Chọn một", new String[] {"Một", "Hai", "Ba", "Quay lại"},
                new Object[] {new Integer(1), new Integer(2), new Integer(3)}, true);
        dialog.setCommandListener(listener);
        dialog.show();
        Emulator.waitFor("the dialog", () -> InGame.top() == dialog);
        // Down, down, up, down leave the selection two rows below "Một", on "Ba"; -5 then fires.
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-1);
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.waitFor("the listener told", () -> events.size() == 1);
        Object[] e = (Object[]) events.elementAt(0);
        assertSame(dialog, e[0]);
        assertEquals(0, ((Integer) e[1]).intValue());
        assertEquals("Ba", e[2]);
        assertEquals(new Integer(3), e[3]);
        assertEquals(77, dialog.id);
        // The listener's close() removed the dialog from the screen stack.
        assertFalse(GameCanvas.instance.containsScreen(dialog));
    }

    /** Issue 37: each dialog keeps its form id, its labels and, when asked, stays open on the back key. */
    @Test
    void theArgumentsAreKept() throws Exception {
        InGame.enterMap("choice37");
        String[] two = new String[] {"Một", "Hai"};
        MenuItem text = new MenuItem("Chữ");
        Vector v = new Vector();
        v.addElement("Một");
        // Each dialog comes from a different ChoiceDialog constructor, and the last is a
        // TextDialog. The first dialog's fourth argument becomes labelB.
        Screen[] dialogs = new Screen[] {
            new ChoiceDialog(5, two, "Trái", "Phải", false),
            new ChoiceDialog(32, two, false),
            new ChoiceDialog(33, text, two, false),
            new ChoiceDialog(28, MenuItem.fromStrings(two), null, false),
            new ChoiceDialog(26, "Tựa", "Chữ", two, null, false),
            new ChoiceDialog(31, "Tựa", new MenuItem[] {text, text}, MenuItem.fromStrings(two), null, false, 20),
            new ChoiceDialog(23, text, v, v, false),
            new ChoiceDialog(17, text, v, v, false, 1),
            new TextDialog(13, "Chữ", "OK", "Huỷ")};
        assertEquals("Phải", dialogs[0].labelB);
        for (int i = 0; i < dialogs.length; i++) {
            Screen d = dialogs[i];
            d.show();
            Emulator.key(-7);
            // The pause lets the key be handled before the check, so a dialog that closed on it
            // would show as gone.
            Thread.sleep(300);
            assertTrue(GameCanvas.instance.containsScreen(d), "dialog " + d.id + " stays on the back key");
            // Closed here so the next dialog is shown on its own.
            d.close();
        }
        assertEquals(17, dialogs[7].id);
        assertEquals(13, dialogs[8].id);
    }
}
