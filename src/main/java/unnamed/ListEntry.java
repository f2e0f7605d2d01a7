package unnamed;

import javax.microedition.lcdui.Graphics;

/** One row of an ItemList: it knows its height and draws itself. */
public interface ListEntry {
    int getHeight();

    void draw(Graphics g, int x, int y, int width, boolean selected);
}
