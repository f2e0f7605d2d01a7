package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** One line of text in a given font and colour (titles, soft-key captions, money amounts). */
public class Label {
    public String text;
    public Font font;
    public int color = 0xffffff;

    /** A label in the small bitmap font (GameContext.smallFont): drawn in the small system font. */
    public Label(String text, ImageFactory font) {
        this(text, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    public Label(String text, Font font) {
        this.text = text == null ? "" : text;
        this.font = font != null ? font : Font.getDefaultFont();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public int getWidth() {
        return font.stringWidth(text);
    }

    public int getHeight() {
        return font.getHeight();
    }

    /** Draws at (x, y); the anchor may use VCENTER, which lcdui strings do not accept directly. */
    public void draw(Graphics g, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, fixY(y, anchor, getHeight()), fixAnchor(anchor));
    }

    /** Same as draw. */
    public void paint(Graphics g, int x, int y, int anchor) {
        draw(g, x, y, anchor);
    }

    static int fixY(int y, int anchor, int h) {
        return (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : y;
    }

    /** Turns VCENTER (or no vertical part) into TOP and fills in LEFT when no horizontal part is given. */
    static int fixAnchor(int anchor) {
        int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int v = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
        return (h == 0 ? Graphics.LEFT : h) | (v == 0 ? Graphics.TOP : v);
    }

    public String toString() {
        return text;
    }
}
