package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Tab container: its widgets are pages (usually Screens) of which one, the focused one, is shown
 * below a tab bar holding the pages' titles. While the tab bar is active (setActive(true), e.g. a
 * page handing over the left/right keys) left and right switch pages and up/down/fire go back
 * into the page; otherwise keys go to the page, and up from a page's top edge (inside another
 * screen) activates the tab bar.
 * ScrollPanel is this class under another name. The current page is also getContent/getSelectedSlot/
 * getSelectedWidget, its index getSelectedIndex/getSelectedItem/getSelectedRow.
 */
public class ContactForm extends Screen {
    /** Draws the arrows that show the tabs can be switched. */
    public boolean scrollable = false;
    /** Flags set beside scrollable. */
    public boolean scrollBarVisible = false, bordered = false;
    /** Title drawn above the tab bar (titleLabel is read too). */
    public Label header = null;
    /** Popup style id the opener gives (59: the contact list popups); recorded with the container. */
    public int style = 0;
    private Vector captions = new Vector();
    private Widget shown = null;
    private boolean active = false;

    public ContactForm() {
        super(0);
    }

    /** A page's title label becomes its tab caption. */
    public void addWidget(Widget w) {
        Label caption = null;
        if (w instanceof Screen) {
            Screen page = (Screen) w;
            caption = page.titleLabel != null ? page.titleLabel : new Label(page.title, Screen.textFont());
            page.titleLabel = null;
            page.popup = this;
        }
        captions.addElement(caption);
        super.addWidget(w);
    }

    /** Adds a page and shows it. */
    public void setContent(Widget page) {
        addWidget(page);
        select(widgets.size() - 1);
    }

    /** The canvas (or other listener) gets this container's commands. */
    public void setCanvas(CommandListener2 l) {
        setCommandListener(l);
    }

    /** The current page. */
    public Widget getContent() {
        return getFocused();
    }

    public Widget getSelectedSlot() {
        return getFocused();
    }

    public Widget getSelectedWidget() {
        return getFocused();
    }

    /** Index of the current page. */
    public int getSelectedIndex() {
        return focusIndex;
    }

    public int getSelectedItem() {
        return focusIndex;
    }

    public int getSelectedRow() {
        return focusIndex;
    }

    public void setSelectedIndex(int i) {
        select(i);
    }

    /** Takes the focus in the screen that holds it. */
    public void activate() {
        requestFocus();
    }

    /** True when there is no page to show. */
    public boolean isEmpty() {
        return getFocused() == null;
    }

    /** Pages switch at once, so nothing is ever in motion. */
    public boolean isBusy() {
        return false;
    }

    private int titleHeight() {
        return titleLabel != null || header != null ? headerHeight : 0;
    }

    private int barHeight() {
        return titleHeight() + headerHeight;
    }

    /** Shows page i (its onShow hook runs; the page left gets onHide). */
    public void select(int i) {
        int n = widgets.size();
        if (n == 0) {
            return;
        }
        setFocus((i % n + n) % n);
        sync();
    }

    private void sync() {
        Widget now = getFocused();
        if (shown != now) {
            if (shown instanceof Screen) {
                ((Screen) shown).onHide();
            }
            if (now instanceof Screen) {
                ((Screen) now).onShow();
            }
            shown = now;
        }
    }

    public void layout() {
        for (int i = 0; i < widgets.size(); i++) {
            Widget w = (Widget) widgets.elementAt(i);
            w.x = 0;
            w.y = barHeight();
            w.setWidth(width);
            w.setHeight(height - barHeight());
            if (w.needsLayout) {
                w.layout();
                w.needsLayout = false;
            }
        }
        select(Math.max(0, focusIndex));
        needsLayout = false;
    }

    /** Makes the tab bar take the left/right keys (true) or gives the keys back to the page. */
    public void setActive(boolean on) {
        active = on;
    }

    public boolean isActive() {
        return active;
    }

    /** The chat tabs give the left/right keys to the tab bar with setFocused(true), as others do with setActive. */
    public void setFocused(boolean f) {
        super.setFocused(f);
        active = f;
    }

    private static boolean sideways(int key) {
        return key == 52 || key == 1000 || key == 54 || key == 1001;
    }

    /** Left/right on the active tab bar switch pages; any other key leaves the tab bar. */
    private boolean tabKey(int key) {
        if (active && sideways(key)) {
            select(focusIndex + (key == 52 || key == 1000 ? -1 : 1));
            return true;
        }
        if (active && key != 0) {
            active = false;
        }
        return false;
    }

    /** As the top screen: the current page takes the keys (a Screen page reports to its listener). */
    public void handleKey(int key) {
        update();
        if (tabKey(key)) {
            return;
        }
        Widget page = getFocused();
        if (page != null && key != 0) {
            page.processKey(key);
        } else if (page == null && (key == -7 || key == -6)) {
            notifyListener(null, key == -7 ? 9 : 8);
        }
    }

    /** Inside another screen: the page's focused widget takes the key; up past it activates the tab bar. */
    public boolean processKey(int key) {
        boolean wasActive = active;
        if (tabKey(key)) {
            return true;
        }
        if (wasActive && (key == 56 || key == 1003 || key == 53 || key == 1004)) {
            return true;
        }
        Widget page = getFocused();
        Widget w = page instanceof Screen ? ((Screen) page).getFocused() : page;
        if (w != null && w.processKey(key)) {
            return true;
        }
        if (!wasActive && (key == 50 || key == 1002) && widgets.size() > 1) {
            active = true;
            return true;
        }
        return false;
    }

    public void paint(Graphics g, int px, int py) {
        if (needsLayout) {
            layout();
        }
        g.setColor(backgroundColor);
        g.fillRect(px, py, width, height);
        int n = captions.size(), th = titleHeight(), bh = headerHeight;
        Label t = titleLabel != null ? titleLabel : header;
        if (t != null) {
            t.draw(g, px + width / 2, py + th / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        for (int i = 0; i < n; i++) {
            Widget w = (Widget) widgets.elementAt(i);
            Screen s = w instanceof Screen ? (Screen) w : this;
            int tx = px + i * width / n, tw = (i + 1) * width / n - i * width / n;
            g.setColor(i == focusIndex ? s.tabActiveBgColor : s.tabBgColor);
            g.fillRect(tx, py + th, tw, bh);
            g.setColor(s.tabBorderColor);
            g.drawRect(tx, py + th, tw - 1, bh - 1);
            Label c = (Label) captions.elementAt(i);
            if (c != null) {
                int old = c.color;
                c.color = i == focusIndex && active ? 0xffff00 : s.tabTextColor;
                c.draw(g, tx + tw / 2, py + th + bh / 2, Graphics.HCENTER | Graphics.VCENTER);
                c.color = old;
            }
        }
        if ((scrollable || scrollBarVisible || bordered) && n > 1) {
            g.setColor(active ? 0xffff00 : 0xffffff);
            g.drawString("<", px + 1, py + th + 2, Graphics.LEFT | Graphics.TOP);
            g.drawString(">", px + width - 1, py + th + 2, Graphics.RIGHT | Graphics.TOP);
        }
        Widget page = getFocused();
        if (page != null) {
            page.paint(g, px + page.x, py + page.y);
        }
    }
}
