package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import game.main.MainMIDlet;

/**
 * The native text entry that screens open for a name, an amount, a message: a Form with one
 * TextField (and a hint line), shown in place of the canvas. OK reports command 4 to the owner,
 * Back command 5, with the owner as the source when it is a screen. The owner reads the text with
 * InputBox.getText(); the canvas is put back on the display before the owner is told.
 */
public class InputBox extends Form implements CommandListener {
    private static final Command OK = new Command("OK", Command.OK, 1);
    private static final Command BACK = new Command("Quay l\u1ea1i", Command.BACK, 2);

    /** The box opened last, and its text field. */
    public static InputBox current = null;
    public static TextField textBox = null;
    private static String lastText = "";

    private final CommandListener2 owner;
    private final TextField field;

    private InputBox(CommandListener2 owner, String title, String label, String text, String hint, int maxLen, int mode) {
        super(title == null ? "" : title);
        this.owner = owner;
        int max = maxLen <= 0 ? 1 : maxLen;
        if (text == null) {
            text = "";
        }
        if (text.length() > max) {
            text = text.substring(0, max);
        }
        TextField f;
        try {
            f = new TextField(label, text, max, mode);
        } catch (IllegalArgumentException e) {
            // text not allowed under the constraints (e.g. letters in a numeric field)
            f = new TextField(label, "", max, mode);
        }
        field = f;
        append(field);
        if (hint != null && hint.length() > 0) {
            append(new StringItem(null, hint));
        }
        addCommand(OK);
        addCommand(BACK);
        setCommandListener(this);
    }

    /** Opens a box with a hint line under the field; mode is the TextField constraint (2 = numeric). */
    public static InputBox open(CommandListener2 owner, String title, String label, String text, String hint, int maxLen, int mode) {
        InputBox box = new InputBox(owner, title, label, text, hint, maxLen, mode);
        current = box;
        textBox = box.field;
        // every caller shows it (setCurrent): a second setCurrent of the shown form leaves
        // MicroEmulator's form with no focused item, and its next key stops the event thread
        return box;
    }

    public static InputBox open(CommandListener2 owner, String title, String label, String text, int maxLen, int mode) {
        return open(owner, title, label, text, null, maxLen, mode);
    }

    public static InputBox create(CommandListener2 owner, String title, String label, String text, String hint, int maxLen, int mode) {
        return open(owner, title, label, text, hint, maxLen, mode);
    }

    public static InputBox create(CommandListener2 owner, String title, String label, String text, int maxLen, int mode) {
        return open(owner, title, label, text, null, maxLen, mode);
    }

    public static InputBox createInputBox(CommandListener2 owner, String title, String label, String text, int maxLen, int mode) {
        return open(owner, title, label, text, null, maxLen, mode);
    }

    /** Text of the box accepted last (or of the open box while it is shown). */
    public static String getText() {
        if (current != null) {
            return current.field.getString();
        }
        return lastText;
    }

    public void commandAction(Command c, Displayable d) {
        lastText = field.getString();
        MainMIDlet.display.setCurrent(game.main.GameCanvas.instance);
        if (owner != null) {
            owner.onCommand(owner instanceof Screen ? (Screen) owner : null, null, c == OK ? 4 : 5);
        }
    }
}
