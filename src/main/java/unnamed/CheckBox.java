/*
 * A focusable widget that paints a tick box with a caption and flips checked on fire.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A caption with a tick box; fire toggles it. */
public class CheckBox extends Widget {
    public String label;
    public boolean checked;

    public CheckBox(String label, boolean checked) {
        this.label = label;
        this.checked = checked;
        focusable = true;
    }

    public boolean processKey(int key) {
        // Only these two key codes toggle it; true tells the caller the key was used.
        if (key == 53 || key == 1004) {
            checked = !checked;
            return true;
        }
        return false;
    }

    public void paint(Graphics g, int px, int py) {
        // The box side is the height less 4, capped at 12, and centred vertically; height 20 gives
        // s 12 and by py + 4.
        int s = Math.min(height - 4, 12), by = py + (height - s) / 2;
        g.setColor(focused ? 0xffff00 : 0xe4d2ae);
        g.drawRect(px + 2, by, s, s);
        if (checked) {
            g.drawLine(px + 4, by + s / 2, px + 2 + s / 2, by + s - 2);
            g.drawLine(px + 2 + s / 2, by + s - 2, px + s, by + 2);
        }
        g.setFont(MenuItem.font);
        g.drawString(label, px + s + 8, py + (height - MenuItem.lineHeight()) / 2, Graphics.LEFT | Graphics.TOP);
    }
}
