package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import game.main.GameCanvas;

/**
 * A full screen of text rows with one selected. Without arguments it is the server list of state
 * 6: the entries of GameContext.serverList; OK logs in to the chosen one (state 5), back returns to
 * the login screen (state 4). The other small screens (info, assets, shortcuts, pet pages, ...)
 * build on it: they fill rows ("label\tvalue" draws the value right-aligned) and act on fire
 * (select), left/right (change) and back.
 */
public class ListScreen extends Screen implements CommandListener2 {
    protected Vector rows = new Vector();
    protected int selected = 0;
    private int top = 0;
    /** Line drawn under the list (points left, hints), or null. */
    protected String footer = null;
    /** A plain text page: no highlight, up/down scroll (HelpScreen). */
    protected boolean plain = false;

    public ListScreen() {
        this(231, "Ch\u1ecdn m\u00e1y ch\u1ee7");
        String[] list = GameContext.serverList;
        for (int i = 0; list != null && i < list.length; i++) {
            rows.addElement(list[i]);
        }
        if (GameContext.serverIndex > 0 && GameContext.serverIndex < rows.size()) {
            selected = GameContext.serverIndex;
        }
    }

    protected ListScreen(int id, String title) {
        super(id);
        this.title = title;
        this.backgroundColor = 0x204A48;
        setSoftKeys("OK", "Quay l\u1ea1i");
        setCommandListener(this);
    }

    /** Fire on row i. The server list logs in to that server. */
    protected void select(int i) {
        GameContext.serverIndex = i;
        GameContext.currentServer = GameContext.serverList[i];
        GameContext.serverName = GameContext.serverList[i];
        GameCanvas.sendCommand((byte) 5);
    }

    /** Left (-1) or right (+1) on row i. */
    protected void change(int i, int step) {
    }

    /** Back key. The server list returns to the login screen. */
    protected void back() {
        GameCanvas.sendCommand((byte) 4);
    }

    public final String getSelectedText() {
        return selected < rows.size() ? String.valueOf(rows.elementAt(selected)) : null;
    }

    public void handleKey(int key) {
        update();
        switch (key) {
            case 1002:
            case 50:
                if (rows.size() > 0) {
                    selected = (selected + rows.size() - 1) % rows.size();
                }
                return;
            case 1003:
            case 56:
                if (rows.size() > 0) {
                    selected = (selected + 1) % rows.size();
                }
                return;
            case 1000:
            case 52:
                change(selected, -1);
                return;
            case 1001:
            case 54:
                change(selected, 1);
                return;
            case 1004:
            case 53:
                notifyListener(this, 0);
                return;
            case -6:
                notifyListener(this, 8);
                return;
            case -7:
                notifyListener(this, 9);
                return;
        }
    }

    /** Bag slots of the rows that listItems filled. */
    protected short[] slots = new short[104];

    /** Fills the rows with the items in inventory slots from..to-1 that accept() takes. */
    protected void listItems(int from, int to) {
        rows.removeAllElements();
        Player p = GameContext.session.player;
        for (short s = (short) from; s < to; s++) {
            ItemSlot e = p.getSlot(s);
            if (e != null && e.item != null && accept(e.item)) {
                slots[rows.size()] = s;
                rows.addElement(e.item.name + "\tx" + e.count);
            }
        }
        if (selected >= rows.size()) {
            selected = 0;
        }
    }

    protected boolean accept(Item item) {
        return true;
    }

    /** Asks OK / "Quay lại" in a dialog with this id; OK calls confirmed(id). */
    protected void confirm(int id, String text) {
        ChoiceDialog d = new ChoiceDialog(id, text, new String[] { "OK", "Quay l\u1ea1i" }, true);
        d.setCommandListener(this);
        d.show();
    }

    protected void confirmed(int id) {
    }

    public void onCommand(Screen screen, Widget widget, int command) {
        if (screen != this) {
            screen.close();
            if (command == 0 && screen instanceof ChoiceDialog && "OK".equals(((ChoiceDialog) screen).getSelectedText())) {
                confirmed(screen.id);
            }
        } else if (command == 9) {
            back();
        } else if (selected < rows.size()) {
            select(selected);
        }
    }

    public void onDismiss(Screen screen) {
        if (screen == this) {
            back();
        } else {
            screen.close();
        }
    }

    public void paint(Graphics g, int ox, int oy) {
        paintBackground(g);
        Font f = Screen.textFont();
        g.setFont(f);
        int lh = f.getHeight() + 4;
        g.setColor(highlightColor);
        g.drawString(title == null ? "" : title, x + width / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
        int rowsTop = y + headerHeight + margin;
        if (subtitle != null) {
            subtitle.draw(g, x + width / 2, rowsTop, Graphics.TOP | Graphics.HCENTER);
            rowsTop += lh;
        }
        int bottom = y + height - Widget.bottomBarHeight - margin - (footer != null ? lh : 0);
        int visible = Math.max(1, (bottom - rowsTop) / lh);
        if (plain) {
            selected = top = Math.max(0, Math.min(selected, rows.size() - visible));
        }
        if (selected < top) {
            top = selected;
        }
        if (selected >= top + visible) {
            top = selected - visible + 1;
        }
        if (rows.size() == 0) {
            g.setColor(textColor);
            g.drawString("(Tr\u1ed1ng)", x + width / 2, rowsTop + 2, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = top; i < rows.size() && i < top + visible; i++) {
            int ry = rowsTop + (i - top) * lh;
            if (i == selected && !plain) {
                g.setColor(focusColor);
                g.fillRect(x + margin, ry, width - 2 * margin, lh);
            }
            g.setColor(i == selected && !plain ? 0 : textColor);
            drawRow(g, i, x + margin + 3, ry + 2, width - 2 * margin - 6);
        }
        if (footer != null) {
            g.setColor(highlightColor);
            g.drawString(footer, x + width / 2, bottom + 2, Graphics.TOP | Graphics.HCENTER);
        }
        paintChildren(g, ox, oy);
        paintSoftKeys(g);
    }

    /** One row: the text, or "label\tvalue" with the value right-aligned. */
    protected void drawRow(Graphics g, int i, int rx, int ry, int w) {
        String s = String.valueOf(rows.elementAt(i));
        int tab = s.indexOf('\t');
        if (tab >= 0) {
            g.drawString(s.substring(tab + 1), rx + w, ry, Graphics.TOP | Graphics.RIGHT);
            s = s.substring(0, tab);
        }
        g.drawString(s, rx, ry, Graphics.TOP | Graphics.LEFT);
    }
}
