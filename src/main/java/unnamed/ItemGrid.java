package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of cells over an array (bag slots, emoticons) from an offset. The arrow keys move the
 * selection (scrolling by rows when there are more rows than fit); at an edge the key is left to
 * the screen, which moves the focus on.
 * Screens also use addItem (setItems), getGridWidth/getCols and getRowHeight/getRows (preferred size), getIndex, getSelectedItem/
 * getSelectedSlot, select, attach and setCellWidth/setCellHeight (the whole grid's size).
 */
public class ItemGrid extends Widget {
    public int cellWidth = 20;
    public int cellHeight = 20;
    /** Inset of the first cell and gap between cells. */
    public int offsetX = 1;
    public int padding = 1;
    private int cols, rows;
    private Object[] items;
    private int offset;
    private int selected = 0;
    private int scrollRow = 0;
    private ActionListener listener;

    public ItemGrid(int cols, int rows) {
        this.cols = Math.max(1, cols);
        this.rows = Math.max(1, rows);
        focusable = true;
        width = getPreferredWidth();
        height = getPreferredHeight();
    }

    public ItemGrid(int cellWidth, int cellHeight, int cols, int rows) {
        this(cols, rows);
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        width = getPreferredWidth();
        height = getPreferredHeight();
    }

    /** Shows items[offset], items[offset + 1], ... in the cells (null for none). */
    public void setItems(Object[] items, int offset) {
        this.items = items;
        this.offset = offset;
    }

    public void addItem(Object[] items, int offset) {
        setItems(items, offset);
    }

    public void setListener(ActionListener l) {
        listener = l;
    }

    public void attach(ActionListener l) {
        setListener(l);
    }

    public void setRows(int rows) {
        this.rows = Math.max(1, rows);
        if (selected >= this.rows * cols) {
            setSelectedIndex(0);
        }
    }

    public int getColumns() {
        return cols;
    }

    public int getPreferredWidth() {
        return 2 * offsetX + cols * cellWidth + (cols - 1) * padding;
    }

    /** Height of all rows. */
    public int getPreferredHeight() {
        return 2 * offsetX + rows * cellHeight + (rows - 1) * padding;
    }

    /** Pixel width of all columns (the chat picker's name). */
    public int getCols() {
        return getPreferredWidth();
    }

    /** Pixel height of all rows. */
    public int getRows() {
        return getPreferredHeight();
    }

    public int getGridWidth() {
        return getPreferredWidth();
    }

    public int getRowHeight() {
        return getPreferredHeight();
    }

    /** The whole grid's size (callers name it after the cells). */
    public void setCellWidth(int w) {
        setWidth(w);
    }

    public void setCellHeight(int h) {
        setHeight(h);
    }

    private int visibleRows() {
        return Math.max(1, Math.min(rows, (height - 2 * offsetX + padding) / (cellHeight + padding)));
    }

    /** Selection back to the first cell. */
    public void refresh() {
        selected = 0;
        scrollRow = 0;
    }

    public Object getItem(int i) {
        int k = offset + i;
        return items == null || i < 0 || i >= rows * cols || k < 0 || k >= items.length ? null : items[k];
    }

    public Object getSelected() {
        return getItem(selected);
    }

    public int getSelectedIndex() {
        return selected;
    }

    public int getIndex() {
        return selected;
    }

    public Object getSelectedItem() {
        return getSelected();
    }

    public void setSelectedIndex(int i) {
        if (i < 0 || i >= rows * cols) {
            return;
        }
        selected = i;
        int r = i / cols, vis = visibleRows();
        if (r < scrollRow) {
            scrollRow = r;
        } else if (r >= scrollRow + vis) {
            scrollRow = r - vis + 1;
        }
        if (listener != null) {
            listener.onItemChanged(this);
        }
    }

    /** True when the selection is in the last row (down leaves the grid). */
    public boolean isFull() {
        return selected / cols >= rows - 1;
    }

    public boolean processKey(int key) {
        int r = selected / cols, c = selected % cols;
        if ((key == 50 || key == 1002) && r > 0) {
            setSelectedIndex(selected - cols);
        } else if ((key == 56 || key == 1003) && r < rows - 1) {
            setSelectedIndex(selected + cols);
        } else if ((key == 52 || key == 1000) && c > 0) {
            setSelectedIndex(selected - 1);
        } else if ((key == 54 || key == 1001) && c < cols - 1) {
            setSelectedIndex(selected + 1);
        } else {
            return false;
        }
        return true;
    }

    public void paint(Graphics g, int px, int py) {
        int vis = visibleRows();
        g.setFont(MenuItem.font);
        for (int r = 0; r < vis && scrollRow + r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int i = (scrollRow + r) * cols + c;
                int cx = px + offsetX + c * (cellWidth + padding), cy = py + offsetX + r * (cellHeight + padding);
                g.setColor(0x3d3329);
                g.fillRect(cx, cy, cellWidth, cellHeight);
                Object o = getItem(i);
                Image img = null;
                int count = 0;
                if (o instanceof Emoji) {
                    img = ((Emoji) o).image;
                } else if (o instanceof ItemSlot && ((ItemSlot) o).item != null) {
                    img = ((ItemSlot) o).item.getIcon();
                    count = ((ItemSlot) o).count;
                }
                if (img != null) {
                    g.drawImage(img, cx + cellWidth / 2, cy + cellHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (count > 1) {
                    g.setColor(0xffffff);
                    g.drawString(String.valueOf(count), cx + cellWidth - 1, cy + cellHeight, Graphics.RIGHT | Graphics.BOTTOM);
                }
                boolean sel = i == selected && (focused || !focusable);
                g.setColor(sel ? 0xebd732 : 0x775d2c);
                g.drawRect(cx, cy, cellWidth - 1, cellHeight - 1);
                if (sel) {
                    g.drawRect(cx + 1, cy + 1, cellWidth - 3, cellHeight - 3);
                }
            }
        }
    }
}
