/*
 * Draws one list row as text cells split into equal-width columns, each placed by its flag, and
 * reports a height that fits the tallest cell plus padding.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A list row of cells in equal columns. Per-column flags: 2 = right-aligned, 1 = left-aligned in
 * its column, 0 = the cell takes the whole row.
 */
public class ItemRow implements ListEntry {
    private MenuItem[] cells;
    private byte[] flags = new byte[0];

    public ItemRow(MenuItem[] cells) {
        setItems(cells);
    }

    public ItemRow(String[] cells) {
        this(MenuItem.fromStrings(cells));
    }

    public void setItems(MenuItem[] cells) {
        // A null argument becomes an empty array, so the loops in getHeight and draw run zero
        // times.
        this.cells = cells == null ? new MenuItem[0] : cells;
    }

    public MenuItem[] items() {
        return cells;
    }

    public void setFlags(byte[] flags) {
        this.flags = flags == null ? new byte[0] : flags;
    }

    /** Text of the first cell. */
    public String text() {
        return cells.length == 0 ? "" : cells[0].toString();
    }

    public int getHeight() {
        // Starts from one text line so that a row with no cells still has a height.
        int h = MenuItem.lineHeight();
        for (int i = 0; i < cells.length; i++) {
            h = Math.max(h, cells[i].height);
        }
        return h + 4;
    }


    public void draw(Graphics g, int x, int y, int width, boolean selected) {
        // With no cells the column width is the whole width; otherwise, e.g. width 120 and 3 cells
        // gives 40 per column.
        int n = cells.length, cw = n == 0 ? width : width / n;
        for (int i = 0; i < n; i++) {
            // Cells beyond the flags array default to 1, left-aligned in their own column.
            byte f = i < flags.length ? flags[i] : 1;
            int cx = f == 0 ? x : x + i * cw;
            if (f == 2) {
                // Anchored 2 pixels inside the right edge of the column, e.g. at x + 80 + 38 for
                // index 2 with 40-pixel columns.
                cells[i].draw(g, cx + cw - 2, y + 2, Graphics.RIGHT | Graphics.TOP);
            } else {
                cells[i].draw(g, cx + 2, y + 2, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public String toString() {
        return text();
    }

    /** Same as setFlags. */
    public void setExtra(byte[] flags) {
        setFlags(flags);
    }
}
