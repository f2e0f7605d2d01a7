package unnamed;

import javax.microedition.lcdui.Graphics;

/** A list row showing rich text, wrapped to the list width by fitWidth. toString gives the text. */
public class ListItem implements ListEntry {
    public MenuItem text;
    public int align;
    private MenuItem[] lines;

    public ListItem(MenuItem text) {
        this(text, Graphics.LEFT | Graphics.TOP);
    }

    public ListItem(MenuItem text, int align) {
        this.text = text == null ? new MenuItem() : text;
        this.align = align;
        fitWidth(10000);
    }

    /** Wraps the text to the given width (the list width minus its margins). */
    public void fitWidth(int width) {
        lines = text.expand(width);
    }

    public int getWidth() {
        int w = 0;
        for (int i = 0; i < lines.length; i++) {
            w = Math.max(w, lines[i].width);
        }
        return w + 4;
    }

    public int getHeight() {
        return lines.length * MenuItem.lineHeight() + 4;
    }


    public void draw(Graphics g, int x, int y, int width, boolean selected) {
        boolean center = (align & Graphics.HCENTER) != 0;
        for (int i = 0; i < lines.length; i++) {
            lines[i].draw(g, center ? x + width / 2 : x + 2, y + 2 + i * MenuItem.lineHeight(), center ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP);
        }
    }

    public String toString() {
        return text.toString();
    }
}
