/*
 * Draws a caption followed by a boxed value on the canvas. When the field is editable, keys 53 and
 * 1004 hand the display to a native TextBox with this field as its listener. commandAction stores
 * the typed text on OK and, on either command, puts GameCanvas.instance back on the display. Field
 * 1 is shown masked.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import game.main.GameCanvas;
import game.main.MainMIDlet;

/**
 * A one-line text field drawn on the canvas: its caption, then the text (stars for field 1, the
 * password). Fire on an editable field opens the phone's text editor; OK there takes the text.
 */
public class InputField extends Widget implements CommandListener {
    public String label;
    public int fieldId;
    public String text = "";
    public boolean editable = false;
    public int borderColor = 0x775d2c;
    public int maxLength = 20;
    private static final Command OK = new Command("OK", Command.OK, 1);
    private static final Command BACK = new Command("Quay lại", Command.BACK, 1);

    public InputField(String label, int fieldId) {
        this.label = label;
        this.fieldId = fieldId;
        focusable = true;
    }

    public boolean processKey(int key) {
        // Returning false for other keys, or when the field is not editable, leaves the key to the
        // owning screen.
        if (!editable || (key != 53 && key != 1004)) {
            return false;
        }
        // The editor opens with the current text and is capped at maxLength; field 1 gets password
        // entry.
        TextBox box = new TextBox(label, text, maxLength, fieldId == 1 ? TextField.PASSWORD : TextField.ANY);
        box.addCommand(OK);
        box.addCommand(BACK);
        box.setCommandListener(this);
        MainMIDlet.display.setCurrent(box);
        return true;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == OK) {
            // Back keeps the old text, but both commands must restore the canvas or the game stays
            // hidden.
            text = ((TextBox) d).getString();
        }
        MainMIDlet.display.setCurrent(GameCanvas.instance);
    }

    public void paint(Graphics g, int px, int py) {
        g.setFont(MenuItem.font);
        // The box starts after the caption plus a 6 px gap: a 40 px caption puts it at px + 46,
        // width - 46 wide.
        int lw = MenuItem.font.stringWidth(label) + 6;
        g.setColor(0xffffff);
        g.drawString(label, px, py + (height - MenuItem.lineHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x0f3123);
        g.fillRect(px + lw, py, width - lw, height);
        g.setColor(focused ? 0xffff00 : borderColor);
        g.drawRect(px + lw, py, width - lw - 1, height - 1);
        String shown = text == null ? "" : text;
        if (fieldId == 1) {
            // One star per character, at most 20: an 8-character password shows 8 stars, a
            // 25-character one shows 20.
            shown = "********************".substring(0, Math.min(20, shown.length()));
        }
        g.setColor(0xffffff);
        g.drawString(shown, px + lw + 3, py + (height - MenuItem.lineHeight()) / 2, Graphics.LEFT | Graphics.TOP);
    }
}
