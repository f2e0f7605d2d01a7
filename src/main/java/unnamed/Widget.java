package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything drawn on the canvas: position (relative to the owning screen, or to the
 * canvas for a screen on the stack), size, visibility and focus. paint(g, x, y) draws the element
 * with its top-left corner at the absolute point (x, y).
 */
public class Widget {
    /** Height of the soft-key bar at the bottom of a screen. */
    public static int bottomBarHeight = 20;
    /** x of the right end of the left soft-key label (where the hint bubbles point). */
    public static int rightEdge = 24;
    /** Gap between stacked widgets. */
    public static int spacing = 2;
    /** Space kept free above the soft-key bar. */
    public static int bottomGap = 22;
    /** Width of one soft-key label image. */
    public static int softkeyWidth = 0;

    /** Kind of widget, or the id of a screen (dispatch tells dialogs apart by it). */
    public int id = 0;
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    public boolean visible = true;
    public boolean focusable = false;
    public boolean enabled = true;
    public boolean needsLayout = true;
    protected boolean focused = false;

    public Widget() {
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Same as getWidth / getHeight. */
    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public void setWidth(int w) {
        if (width != w) {
            width = w;
            needsLayout = true;
        }
    }

    public void setHeight(int h) {
        if (height != h) {
            height = h;
            needsLayout = true;
        }
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocusable(boolean f) {
        focusable = f;
    }

    /** Called by the owning screen when focus moves onto (true) or off (false) this widget. */
    public void setFocused(boolean f) {
        if (focused != f) {
            focused = f;
            if (f) {
                onFocusGained();
            } else {
                onFocusLost();
            }
        }
    }

    public void onFocusGained() {
    }

    public void onFocusLost() {
    }

    /** Makes this widget the focused one of the screen that holds it. */
    public void requestFocus() {
        if (owner != null) {
            owner.setFocus(this);
        } else {
            setFocused(true);
        }
    }

    /** A hint text the widget shows with its content (e.g. under a skill page), or null. */
    public String hint = null;

    /** Screen that holds this widget (set by Screen.addWidget). */
    public Screen owner = null;

    /** Recomputes the inner placement; the base only clears the flag. */
    public void layout() {
        needsLayout = false;
    }

    /** Draws the widget at the absolute point (x, y). */
    public void paint(Graphics g, int x, int y) {
    }

    /** Key handling; returns true when the widget used the key (the screen then does nothing more). */
    public boolean processKey(int key) {
        return false;
    }

    /** Per-frame tick. */
    public void update() {
    }

    public boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    /** A nested frame: one ring per colour, outermost first, the inside filled with the last one. */
    public static void drawFrame(Graphics g, int[] colors, int x, int y, int w, int h) {
        if (colors == null) {
            return;
        }
        for (int i = 0; i < colors.length; i++) {
            g.setColor(colors[i]);
            if (i == colors.length - 1) {
                g.fillRect(x + i, y + i, w - 2 * i, h - 2 * i);
            } else {
                g.drawRect(x + i, y + i, w - 2 * i - 1, h - 2 * i - 1);
            }
        }
    }
}
