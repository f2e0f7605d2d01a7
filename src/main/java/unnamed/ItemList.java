/*
 * Keeps an ordered collection of entries with one selected index, stacks the entries' row heights
 * into top offsets, scrolls so the selection stays in view, and paints the visible rows with a
 * highlight and a scrollbar. Every change to the entries goes through changed(), which clamps the
 * selection, re-measures the rows and flags a layout. paint runs layout() first when that flag is
 * set or when the offsets no longer match the entry count. The selection moves only through
 * setSelectedIndex, which scrolls to it and notifies the listener; the key, search and tap helpers
 * all build on it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolling list with one selected entry. Entries are ListEntry rows (drawn by themselves) or any
 * other object, drawn as its toString text.
 */
public class ItemList extends Widget {
    /**
     * A negative value means no background fill; paint checks fillColor before this.
     */
    public int bgColor = -1;
    /** Background; wins over bgColor when set. */
    public int fillColor = -1;
    public int focusColor = 0x845d40;
    public int textColor = 0xffffff;
    /** An option list: its height follows the entries as they are added and layout narrows it to them. */
    public boolean selectable = false;
    /**
     * When true, selectPrevious and selectNext jump from one end of the list to the other instead
     * of returning false.
     */
    public boolean wrapping = true;
    /** Set while the owner moves the selection itself: the list then leaves up/down alone. */
    public boolean allowNavigate = false;
    public int scrollOffset = 0;
    public int marginX = 2;

    private MessageCollection items = new MessageCollection();
    /**
     * Top offset of each row within the content, rebuilt by measure(); paint and scrollToSelected
     * treat a length that differs from items.size() as stale.
     */
    private int[] tops = new int[0];
    /**
     * -1 means nothing is selected; changed() keeps it within 0..size-1 whenever there are
     * entries.
     */
    private int selected = -1;
    /**
     * Sum of all row heights, the full scrollable height that the scrollbar is scaled against.
     */
    private int contentHeight = 0;
    private ActionListener listener = null;

    public ItemList() {
        focusable = true;
    }

    public void setListener(ActionListener l) {
        listener = l;
    }

    public void add(Object entry) {
        items.addElement(entry);
        changed();
    }

    /** Puts the entry at pos, replacing the one there (appends when pos is past the end). */
    public void add(int pos, Object entry) {
        // A negative pos also falls through to appending.
        if (pos >= 0 && pos < items.size()) {
            items.setElementAt(entry, pos);
        } else {
            items.addElement(entry);
        }
        changed();
    }

    public void addItem(Object entry) {
        add(entry);
    }

    public void removeItem(Object entry) {
        remove(entry);
    }

    public void remove(Object entry) {
        // An entry that is not in the list gives -1, which removeAt ignores.
        removeAt(items.indexOf(entry));
    }

    public void removeAt(int i) {
        if (i >= 0 && i < items.size()) {
            items.removeElementAt(i);
            changed();
        }
    }

    public void clear() {
        items.removeAllElements();
        // The selection is left to changed(), which sets it to -1 because the list is now empty.
        scrollOffset = 0;
        changed();
    }

    public void resetScroll() {
        scrollOffset = 0;
        // Neither notifies the listener nor flags a layout.
        selected = items.size() > 0 ? 0 : -1;
    }

    private void changed() {
        // Clamps the selection, e.g. selected 5 with 3 entries becomes 2, and -1 with entries
        // present becomes 0; with no entries it becomes -1.
        if (selected >= items.size() || (selected < 0 && items.size() > 0)) {
            selected = items.size() - 1 < 0 ? -1 : Math.min(Math.max(selected, 0), items.size() - 1);
        }
        measure();
        if (selectable) {
            // An option list takes the full content height, so it never needs to scroll.
            height = contentHeight;
        }
        needsLayout = true;
    }

    public int size() {
        return items.size();
    }

    public Object getItem(int i) {
        return i >= 0 && i < items.size() ? items.elementAt(i) : null;
    }

    public Object get(int i) {
        return getItem(i);
    }

    public int getCount() {
        return size();
    }

    public Object getSelectedItem() {
        return getSelected();
    }

    /** Lets go of the entries and the listener (the list is done with). */
    public void release() {
        clear();
        listener = null;
    }

    public MessageCollection getItems() {
        return items;
    }

    public MessageCollection getMessages() {
        return items;
    }

    public ListEntry getSelectedEntry() {
        return (ListEntry) getSelected();
    }

    public Object getSelected() {
        return getItem(selected);
    }

    public int getSelectedIndex() {
        return selected;
    }

    public void setSelectedIndex(int i) {
        // -1 is accepted and clears the selection; choosing the current index does nothing and
        // sends no notification.
        if (i >= -1 && i < items.size() && i != selected) {
            selected = i;
            scrollToSelected();
            if (listener != null) {
                listener.onItemChanged(this);
            }
        }
    }

    /** Selects the given entry. */
    public void reveal(Object entry) {
        // An entry that is not found gives -1, which clears the selection.
        setSelectedIndex(items.indexOf(entry));
    }

    /** Index of the first entry whose text is the given one, or -1. */
    public int indexOf(String text) {
        for (int i = 0; i < items.size(); i++) {
            // Entries are compared by their toString text, so rows that are not strings match on
            // their displayed text.
            if (String.valueOf(items.elementAt(i)).equals(text)) {
                return i;
            }
        }
        return -1;
    }

    public void selectOption(String text) {
        int i = indexOf(text);
        if (i >= 0) {
            setSelectedIndex(i);
        }
    }

    /** Selects the first entry whose text contains the given one. */
    public void filter(String text) {
        for (int i = 0; i < items.size(); i++) {
            // Substring match; when no entry matches, the selection is left unchanged.
            if (String.valueOf(items.elementAt(i)).indexOf(text) >= 0) {
                setSelectedIndex(i);
                return;
            }
        }
    }

    /** Moves the selection up; false when it cannot move. */
    public boolean selectPrevious() {
        int n = items.size();
        // With wrapping on, going up from index 0 or from -1 selects the last entry.
        if (n == 0 || (selected <= 0 && !wrapping)) {
            return false;
        }
        setSelectedIndex(selected <= 0 ? n - 1 : selected - 1);
        return true;
    }

    public boolean selectNext() {
        int n = items.size();
        if (n == 0 || (selected >= n - 1 && !wrapping)) {
            return false;
        }
        setSelectedIndex(selected >= n - 1 ? 0 : selected + 1);
        return true;
    }

    public boolean processKey(int key) {
        // Returning false lets the owner handle the key itself.
        if (allowNavigate) {
            return false;
        }
        if (key == 50 || key == 1002) {
            return selectPrevious();
        }
        if (key == 56 || key == 1003) {
            return selectNext();
        }
        return false;
    }

    private int rowHeight(Object o) {
        // Rows that are not ListEntry are single lines of text with 4 pixels of padding, matching
        // the offsets paint uses for them.
        return o instanceof ListEntry ? ((ListEntry) o).getHeight() : MenuItem.lineHeight() + 4;
    }

    /** Fits text rows to the width and stacks the rows. */
    private void measure() {
        int n = items.size(), y = 0;
        tops = new int[n];
        for (int i = 0; i < n; i++) {
            Object o = items.elementAt(i);
            // Wraps text rows only once the width leaves room past both margins; 4 more pixels are
            // kept for the row padding.
            if (o instanceof ListItem && width > 2 * marginX) {
                ((ListItem) o).fitWidth(width - 2 * marginX - 4);
            }
            // Running sum of row heights, e.g. heights 20 and 30 give tops {0, 20} and
            // contentHeight 50.
            tops[i] = y;
            y += rowHeight(o);
        }
        contentHeight = y;
    }

    public void layout() {
        measure();
        if (selectable) {
            int w = 0;
            for (int i = 0; i < items.size(); i++) {
                Object o = items.elementAt(i);
                w = Math.max(w, o instanceof ListItem ? ((ListItem) o).getWidth() : MenuItem.font.stringWidth(String.valueOf(o)) + 4);
            }
            // Can only narrow the width, never widen it.
            width = Math.min(width, w + 2 * marginX);
        }
        // Scrolls after measure() so it uses the fresh offsets.
        scrollToSelected();
        needsLayout = false;
    }

    private void scrollToSelected() {
        if (selected < 0 || selected >= tops.length) {
            return;
        }
        int top = tops[selected], h = rowHeight(items.elementAt(selected));
        // Example: with tops[3] = 60, row height 20, scrollOffset 0 and height 50, the row's
        // bottom at 80 is past 50, so scrollOffset becomes 30.
        if (top < scrollOffset) {
            scrollOffset = top;
        } else if (top + h > scrollOffset + height) {
            scrollOffset = top + h - height;
        }
    }

    public void paint(Graphics g, int px, int py) {
        if (needsLayout || tops.length != items.size()) {
            layout();
        }
        // Saves the caller's clip so it can be restored after drawing clipped to the list.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(px, py, width, height);
        if (bgColor >= 0 || fillColor >= 0) {
            g.setColor(fillColor >= 0 ? fillColor : bgColor);
            g.fillRect(px, py, width, height);
        }
        g.setFont(MenuItem.font);
        for (int i = 0; i < tops.length; i++) {
            Object o = items.elementAt(i);
            int ey = py + tops[i] - scrollOffset, h = rowHeight(o);
            // Skips rows that lie wholly above or below the visible area.
            if (ey + h < py || ey > py + height) {
                continue;
            }
            if (i == selected) {
                g.setColor(focusColor);
                g.fillRect(px, ey, width, h);
            }
            g.setColor(textColor);
            if (o instanceof ListEntry) {
                ((ListEntry) o).draw(g, px + marginX, ey, width - 2 * marginX, i == selected);
            } else {
                g.drawString(String.valueOf(o), px + marginX + 2, ey + 2, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (contentHeight > height && height > 0) {
            g.setColor(focusColor);
            // Thumb scaled to the visible share, e.g. height 50, contentHeight 100 and
            // scrollOffset 30 give a thumb at py + 15 that is 25 pixels long, never shorter than
            // 4.
            g.fillRect(px + width - 2, py + scrollOffset * height / contentHeight, 2, Math.max(4, height * height / contentHeight));
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Pointer test on the left half of the selected row (the "previous value" arrow side). */
    public boolean previousOptionTap(int px, int py) {
        return hitSelected(px, py) && px < x + width / 2;
    }

    public boolean nextOptionTap(int px, int py) {
        return hitSelected(px, py) && px >= x + width / 2;
    }

    private boolean hitSelected(int px, int py) {
        if (selected < 0 || selected >= tops.length) {
            return false;
        }
        // Converts the row's content offset to the same coordinates as x, y and the pointer by
        // adding y and subtracting the scroll.
        int top = y + tops[selected] - scrollOffset;
        return contains(px, py) && py >= top && py < top + rowHeight(items.elementAt(selected));
    }

    /** Same as getSelectedIndex. */
    public int getIndex() {
        return getSelectedIndex();
    }
}
