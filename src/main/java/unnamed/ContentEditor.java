/*
 * Holds a MenuItem of rich text, breaks it into display lines for the current width, and shows a
 * window of them starting at topLine. setText marks needsLayout, and layout() rebuilds the lines;
 * paint and isAtBottom run it first, so the line count they use is current. Hand scrolling stays
 * between the top and the last full page, while update() wraps back to the top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A box of wrapped rich text that scrolls by lines (up/down keys when focused, scrollUp/Down)
 * or by pages. update() scrolls it slowly by itself, for boxes that nobody scrolls by hand.
 */
public class ContentEditor extends Widget {
    public int backgroundColor = -1;
    public int foregroundColor = 0xffffff;
    private MenuItem content = new MenuItem();
    private String raw = "";
    private MenuItem[] lines = new MenuItem[0];
    private int topLine = 0;
    private int ticks = 0;

    public ContentEditor() {
    }

    /** Marked-up text ("#rrggbb...#"); getText gives it back as given. */
    public void setText(String text) {
        raw = text == null ? "" : text;
        setText(new MenuItem(raw));
        // setText(MenuItem) overwrote raw with content.toString(), so the given string is stored
        // again for getText.
        raw = text == null ? "" : text;
    }

    public void setText(MenuItem text) {
        content = text == null ? new MenuItem() : text;
        raw = content.toString();
        topLine = 0;
        needsLayout = true;
    }

    public void setContent(MenuItem text) {
        setText(text);
    }

    public String getText() {
        return raw;
    }

    public void layout() {
        // The wrap width leaves 2 pixels of margin and never drops below 8. topLine is then
        // clamped so the last page stays full: with 30 lines and 10 per page, topLine 25 becomes
        // 20.
        lines = content.expand(Math.max(8, width - 4));
        topLine = Math.max(0, Math.min(topLine, lines.length - pageLines()));
        needsLayout = false;
    }

    private int pageLines() {
        // A page holds at least one line even when the height is smaller than a line.
        return Math.max(1, height / MenuItem.lineHeight());
    }

    public boolean isAtTop() {
        return topLine <= 0;
    }

    public boolean isAtBottom() {
        if (needsLayout) {
            layout();
        }
        return topLine + pageLines() >= lines.length;
    }

    public void scrollUp() {
        if (!isAtTop()) {
            topLine--;
        }
    }

    public void scrollDown() {
        if (!isAtBottom()) {
            topLine++;
        }
    }

    public void pageUp() {
        topLine = Math.max(0, topLine - pageLines());
    }

    public void pageDown() {
        // Steps one line at a time so it stops at the bottom; pageUp clamps only at 0.
        for (int i = pageLines(); i > 0; i--) {
            scrollDown();
        }
    }

    /** Slow automatic scrolling: one line every 20 ticks, back to the top after the end. */
    public void update() {
        if (++ticks % 20 == 0) {
            if (isAtBottom()) {
                topLine = 0;
            } else {
                topLine++;
            }
        }
    }

    public boolean processKey(int key) {
        if ((key == 50 || key == 1002) && !isAtTop()) {
            scrollUp();
            return true;
        }
        if ((key == 56 || key == 1003) && !isAtBottom()) {
            scrollDown();
            return true;
        }
        return false;
    }

    public void draw(Graphics g) {
        paint(g, x, y);
    }

    public void paint(Graphics g, int px, int py) {
        if (needsLayout) {
            layout();
        }
        if (backgroundColor >= 0) {
            g.setColor(backgroundColor);
            g.fillRect(px, py, width, height);
        }
        // The caller's clip is saved here and restored after the lines, so later drawing is not
        // cut to this box.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(px, py, width, height);
        int lh = MenuItem.lineHeight();
        for (int i = topLine; i < lines.length && (i - topLine) * lh < height; i++) {
            g.setColor(foregroundColor);
            lines[i].draw(g, px + 2, py + (i - topLine) * lh, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(cx, cy, cw, ch);
        if (lines.length > pageLines()) {
            g.setColor(foregroundColor);
            // The thumb's offset and length are proportional to the line counts: height 100, 40
            // lines, 10 per page and topLine 20 give offset 50 and length 25.
            g.fillRect(px + width - 2, py + topLine * height / lines.length, 2, Math.max(4, pageLines() * height / lines.length));
        }
    }
}
