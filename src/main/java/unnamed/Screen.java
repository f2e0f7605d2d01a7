package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.main.GameCanvas;

/**
 * A screen, dialog, tab page or row of widgets. Screens shown with show() sit on the GameCanvas
 * stack: every frame the canvas calls handleKey on each of them (the key on the top one, 0 on the
 * others) and paint(g, x, y) from the topmost full-canvas one upwards. A screen holds its widgets
 * in `widgets` (positions relative to the screen), keeps one of them focused, moves the focus with
 * the arrow keys and reports fire / soft keys to its CommandListener2 (0 fire, 8 left soft key,
 * 9 right soft key). A Screen inside another screen is drawn as a plain widget container.
 */
public class Screen extends Widget {
    /** Height of the title bar of a full screen. */
    public static int headerHeight = textFont().getHeight() + 8;
    /** Height of one text line. */
    public static int lineHeight = textFont().getHeight();
    /** Default gap between a screen's edge and its content. */
    public static int margin = 4;
    /** Colours of the default full-screen frame, outermost first. */
    public static int[] defaultFrame = { 0x3d3329, 0xebd732, 0xe08a57, 0x775d2c };

    public String title = null;
    public Label titleLabel = null;
    public Label subtitle = null;
    /** Soft-key texts, left and right (drawn at the canvas bottom corners). */
    public String labelA = null;
    public String labelB = null;

    public int backgroundColor = 0x2b1d12;
    public int textColor = 0xffffff;
    public int focusColor = 0xd4b690;
    public int borderColor = 0x775d2c;
    public int highlightColor = 0xffff00;
    public int panelColor = 0x845d40;
    public int borderWidth = 1;
    /** Frame rings drawn around the screen by paintBackground, outermost first. */
    public int[] borderColors = { 0x3d3329, 0x775d2c };
    /** Colours used when the screen is a tab page of a tab container. */
    public int tabBgColor = 0x845d40;
    public int tabActiveBgColor = 0xd4b690;
    public int tabTextColor = 0xffffff;
    public int tabBorderColor = 0x3d3329;
    public Image tabImage = null;
    public Image activeTabImage = null;

    /** Inner offsets of the body (border thickness, body start). */
    public int topInset = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    public int inset = 0;
    public int padding = 0;
    public int edgeGap = 2;
    public int bottomPadding = 2;

    public Vector widgets = new Vector();
    /** How far the content is scrolled up (scrollToFocus keeps the focused widget in view). */
    public int scrollY = 0;
    /** Index of the focused widget in `widgets`, -1 for none. */
    public int focusIndex = -1;

    public boolean fullScreen = true;
    public boolean hidden = false;
    /** Second constructor argument: the screen pauses the world below it while open. */
    public boolean blocking = false;
    public boolean closeable = true;
    /** Frame counter for the screen's own animations. */
    public int frameCounter = 0;
    /** Values carried with the screen (dialog entries, target lists, ...). */
    public Object[] data = null;
    /** Tab container (or popup) that holds this screen as a page. */
    public Screen popup = null;

    protected CommandListener2 listener = null;
    protected ActionListener actionListener = null;

    public Screen(int id) {
        this.id = id;
        this.focusable = true;
        this.x = 0;
        this.y = 0;
        this.width = GameCanvas.mode;
        this.height = GameCanvas.canvasHeight;
        // Laid out by the subclass; show()/paint() lay out again only after a size change or when
        // a subclass asks for it with needsLayout.
        this.needsLayout = false;
    }

    public Screen(int id, boolean blocking) {
        this(id);
        this.blocking = blocking;
    }

    static javax.microedition.lcdui.Font textFont() {
        return javax.microedition.lcdui.Font.getDefaultFont();
    }

    // ---- listeners ----

    public void setCommandListener(CommandListener2 l) {
        listener = l;
    }

    public CommandListener2 getCommandListener() {
        return listener;
    }

    public void setActionListener(ActionListener l) {
        actionListener = l;
    }

    /** Sends an event to the command listener with this screen as the source. */
    public void notifyListener(Widget source, int event) {
        if (listener != null) {
            listener.onCommand(this, source, event);
        }
    }

    /** Tells the action listener that the selection moved (index of the new entry). */
    public void onSelectionChanged(int index) {
        if (actionListener != null) {
            actionListener.onItemChanged(getFocused());
        }
    }

    /** Set while the listener's close callback runs, so that its close() does not call it again. */
    private boolean dismissing = false;

    /** Asks the listener to close this screen (back key); without one it closes itself. */
    public void goBack() {
        if (listener == null) {
            close();
            return;
        }
        dismissing = true;
        try {
            listener.onDismiss(this);
        } finally {
            dismissing = false;
        }
    }

    public void setSoftKeys(String left, String right) {
        labelA = left;
        labelB = right;
    }

    public Object[] getData() {
        return data;
    }

    public void setData(Object[] d) {
        data = d;
    }

    // ---- forwarding methods ----

    public void setListener(CommandListener2 l) {
        setCommandListener(l);
    }

    public void attach(CommandListener2 l) {
        setCommandListener(l);
    }

    public void setCommands(String left, String right) {
        setSoftKeys(left, right);
    }

    public void dispatchEvent(Widget source, int event) {
        notifyListener(source, event);
    }

    public void dismiss() {
        close();
    }

    public void open() {
        show();
    }

    // ---- opening and closing ----

    /** Puts the screen on top of the canvas stack. */
    public void show() {
        if (needsLayout) {
            needsLayout = false;
            layout();
        }
        if (GameCanvas.instance.containsScreen(this)) {
            // shown again: it only moves to the top
            GameCanvas.instance.removeScreen(this);
            GameCanvas.instance.pushScreen(this);
            return;
        }
        GameCanvas.instance.pushScreen(this);
        onShow();
    }

    /**
     * Takes the screen off the canvas stack, then tells the listener (its close callback), unless
     * the close comes from that callback. Nothing happens for a screen that is not on the stack.
     */
    public void close() {
        if (GameCanvas.instance == null || !GameCanvas.instance.containsScreen(this)) {
            return;
        }
        GameCanvas.instance.removeScreen(this);
        onHide();
        if (listener != null && !dismissing) {
            dismissing = true;
            try {
                listener.onDismiss(this);
            } finally {
                dismissing = false;
            }
        }
    }

    /** Hook: the screen was put on the stack. */
    public void onShow() {
    }

    /** Hook: the screen was taken off the stack. */
    public void onHide() {
    }

    /** Hook: the screen is on top again after the one above it closed. */
    public void onFocus() {
    }

    /** Centres the screen on the canvas. */
    public void reposition() {
        x = (GameCanvas.mode - width) / 2;
        y = (GameCanvas.canvasHeight - height) / 2;
    }

    // ---- widgets and focus ----

    public void addWidget(Widget w) {
        if (w == null || widgets.contains(w)) {
            return;
        }
        widgets.addElement(w);
        w.owner = this;
        if (focusIndex < 0 && w.focusable && w.visible) {
            setFocus(widgets.size() - 1);
        }
    }

    public void removeWidget(Widget w) {
        int i = widgets.indexOf(w);
        if (i < 0) {
            return;
        }
        if (i == focusIndex) {
            w.setFocused(false);
            focusIndex = -1;
        } else if (i < focusIndex) {
            focusIndex--;
        }
        widgets.removeElementAt(i);
        w.owner = null;
    }

    public void clearWidgets() {
        Widget f = getFocused();
        if (f != null) {
            f.setFocused(false);
        }
        widgets.removeAllElements();
        focusIndex = -1;
    }

    public int getWidgetCount() {
        return widgets.size();
    }

    public Widget getWidget(int i) {
        return (i < 0 || i >= widgets.size()) ? null : (Widget) widgets.elementAt(i);
    }

    public void add(Widget w) {
        addWidget(w);
    }

    public void addChild(Widget w) {
        addWidget(w);
    }

    public void setFocused(Widget w) {
        setFocus(w);
    }

    public int widgetCount() {
        return widgets.size();
    }

    public Widget getFocused() {
        return getWidget(focusIndex);
    }

    public int getFocusedIndex() {
        return focusIndex;
    }

    public void setFocus(Widget w) {
        setFocus(widgets.indexOf(w));
    }

    /** Moves the focus to widget i (-1 for none). */
    public void setFocus(int i) {
        if (i >= widgets.size()) {
            i = -1;
        }
        Widget old = getFocused();
        if (i == focusIndex && old != null && old.isFocused()) {
            return;
        }
        if (old != null) {
            old.setFocused(false);
        }
        focusIndex = i;
        Widget now = getFocused();
        if (now != null) {
            now.setFocused(true);
        }
        if (old != now) {
            onSelectionChanged(focusIndex);
        }
    }

    /** Next focusable, visible widget from the focused one in direction step (+1/-1), or -1. */
    private int nextFocusable(int step) {
        int n = widgets.size();
        for (int k = 1; k <= n; k++) {
            int i = focusIndex < 0 ? (step > 0 ? k - 1 : n - k) : focusIndex + step * k;
            if (i < 0 || i >= n) {
                return -1;
            }
            Widget w = (Widget) widgets.elementAt(i);
            if (w.focusable && w.visible && w.enabled) {
                return i;
            }
        }
        return -1;
    }

    /** Scrolls the content so that widget i lies inside the screen, and the holder so that this does. */
    public void scrollToFocus(int i) {
        Widget w = getWidget(i);
        if (w != null) {
            if (w.y - scrollY < 0) {
                scrollY = w.y;
            } else if (w.y + w.height - scrollY > height) {
                scrollY = w.y + w.height - height;
            }
        }
        if (owner != null) {
            owner.scrollToFocus(owner.widgets.indexOf(this));
        }
    }

    // ---- keys and ticks ----

    /**
     * Called by the canvas every frame with the key pressed since the last frame (0 for none):
     * ticks the screen (update) and hands a real key to keyPressed.
     */
    public void handleKey(int key) {
        update();
        if (key != 0) {
            keyPressed(key);
        }
    }

    /**
     * Default key handling: the focused widget gets the key first; then up/down (left/right) move
     * the focus, fire reports 0 to the listener, the left soft key 8 and the right soft key 9.
     */
    public void keyPressed(int key) {
        handleCommand(key);
    }

    /** The default key handling of keyPressed (subclasses override either name). */
    public void handleCommand(int key) {
        Widget f = getFocused();
        if (f != null && f.processKey(key)) {
            return;
        }
        int next = -1;
        switch (key) {
            case 1002:
            case 1000:
            case 50:
            case 52:
                next = nextFocusable(-1);
                break;
            case 1003:
            case 1001:
            case 56:
            case 54:
                next = nextFocusable(1);
                break;
            case 1004:
            case 53:
                notifyListener(f, 0);
                return;
            case -6:
                notifyListener(f, 8);
                return;
            case -7:
                notifyListener(f, 9);
                return;
            default:
                return;
        }
        if (next >= 0) {
            setFocus(next);
        }
    }

    /** A screen held inside another one takes the keys its holder passes on. */
    public boolean processKey(int key) {
        if (listener == null) {
            // One with no listener of its own (a panel of buttons) passes on what it doesn't use:
            // fire and the soft keys, and a move past its first or last widget.
            Widget f = getFocused();
            if (f != null && f.processKey(key)) {
                return true;
            }
            int step = key == 1002 || key == 1000 || key == 50 || key == 52 ? -1
                    : key == 1003 || key == 1001 || key == 56 || key == 54 ? 1 : 0;
            int next = step == 0 ? -1 : nextFocusable(step);
            if (next >= 0) {
                setFocus(next);
            }
            return next >= 0;
        }
        handleKey(key);
        return true;
    }

    /** Per-frame hook (called from handleKey before the key). */
    public void update() {
    }

    /** Lays the widgets out; the base lays out the widgets that ask for it. */
    public void layout() {
        for (int i = 0; i < widgets.size(); i++) {
            Widget w = (Widget) widgets.elementAt(i);
            if (w.needsLayout) {
                w.layout();
            }
        }
        needsLayout = false;
    }

    /** Redoes the layout now. */
    public void relayout() {
        needsLayout = false;
        layout();
    }

    // ---- painting ----

    public void paint(Graphics g, int x, int y) {
        if (needsLayout) {
            needsLayout = false;
            layout();
        }
        boolean top = owner == null;
        if (top) {
            paintBackground(g);
            paintTitle(g);
        }
        paintChildren(g, x, y);
        if (top && width >= GameCanvas.mode && height >= GameCanvas.canvasHeight) {
            paintSoftKeys(g);
        }
    }

    /** Fills the screen area; with borderColors, draws them as a nested frame around it. */
    public void paintBackground(Graphics g) {
        if (borderColors != null) {
            drawFrame(g, borderColors, x, y, width, height);
            int b = borderColors.length;
            g.setColor(backgroundColor);
            g.fillRect(x + b, y + b, width - 2 * b, height - 2 * b);
        } else {
            g.setColor(backgroundColor);
            g.fillRect(x, y, width, height);
        }
    }

    /** Title bar: the title label (or title text) centred in the top headerHeight pixels. */
    public void paintTitle(Graphics g) {
        if (titleLabel != null) {
            titleLabel.draw(g, x + width / 2, y + (headerHeight - titleLabel.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void paintHeader(Graphics g) {
        paintTitle(g);
    }

    public void paintWidgets(Graphics g, int ox, int oy) {
        paintChildren(g, ox, oy);
    }

    public void paintComponents(Graphics g, int ox, int oy) {
        paintChildren(g, ox, oy);
    }

    public void paintCommands(Graphics g) {
        paintSoftKeys(g);
    }

    public void paintFooter(Graphics g) {
        paintSoftKeys(g);
    }

    /** Outline of the screen area, borderWidth pixels thick, in borderColor. */
    public void paintBorder(Graphics g) {
        g.setColor(borderColor);
        for (int i = 0; i < borderWidth; i++) {
            g.drawRect(x + i, y + i, width - 2 * i - 1, height - 2 * i - 1);
        }
    }

    /** Draws the visible widgets, each at (ox + widget.x, oy + widget.y). */
    public void paintChildren(Graphics g, int ox, int oy) {
        for (int i = 0; i < widgets.size(); i++) {
            Widget w = (Widget) widgets.elementAt(i);
            if (w.visible) {
                w.paint(g, ox + w.x, oy + w.y - scrollY);
            }
        }
    }

    /** Soft-key labels in the bottom corners of the canvas. */
    public void paintSoftKeys(Graphics g) {
        if (GameCanvas.instance.topScreen() != (owner == null ? this : owner)) {
            return; // a menu or dialog over this page (or its tab form) shows its own labels
        }
        paintLabel(g, labelA, 0, GameCanvas.canvasHeight, Graphics.BOTTOM | Graphics.LEFT, false);
        paintLabel(g, labelB, GameCanvas.mode, GameCanvas.canvasHeight, Graphics.BOTTOM | Graphics.RIGHT, true);
    }

    /** One soft-key label on a small dark plate; nothing for null or empty text. */
    public void paintLabel(Graphics g, String text, int x, int y, int anchor, boolean right) {
        if (text == null || text.length() == 0) {
            return;
        }
        javax.microedition.lcdui.Font f = textFont();
        int w = f.stringWidth(text) + 6;
        int h = f.getHeight() + 2;
        int left = right ? x - w : x;
        int top = (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
        g.setColor(0x3d3329);
        g.fillRect(left, top, w, h);
        g.setColor(0xebd732);
        g.drawRect(left, top, w - 1, h - 1);
        g.setFont(f);
        g.setColor(0xffffff);
        g.drawString(text, left + 3, top + 1, Graphics.TOP | Graphics.LEFT);
    }

    /** The default frame around the whole canvas. */
    public static void drawFrame(Graphics g) {
        int[] c = defaultFrame;
        for (int i = 0; i < c.length; i++) {
            g.setColor(c[i]);
            g.drawRect(i, i, GameCanvas.mode - 2 * i - 1, GameCanvas.canvasHeight - 2 * i - 1);
        }
    }
}
