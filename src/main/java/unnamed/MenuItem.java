package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Rich text: a run of parts (text in a colour, an icon, a line break). In appended strings
 * "#rrggbb" starts a colour and the next "#" ends it, e.g. "Tăng#ffff00Lực#5". It is also a
 * widget (a title-menu button or a ticker line): width and height are the natural size of the
 * text until set otherwise.
 * MenuButton, RichText and CompareDialog are subclasses.
 */
public class MenuItem extends Widget {
    public static Font font = Font.getDefaultFont();

    public static final class Part {
        public String text;
        public Image icon;
        public int color;
        public int width;
    }

    public Part[] parts = new Part[0];
    public int partCount;
    /** Colour of parts without their own; -1 keeps the colour already set on the Graphics. */
    public int color = -1;
    public int spacing;
    public int offsetX;
    public boolean active = true;
    private int textWidth, textHeight;
    /** Natural width of the text (the widest line). */
    public int preferredWidth;

    public MenuItem() {
        measure();
    }

    public MenuItem(String markup) {
        append(markup);
    }

    public MenuItem(Label label) {
        setLabel(label, label.color);
    }

    /** A copy of another text. */
    public MenuItem(MenuItem other) {
        append(other);
    }

    public static MenuItem parse(String markup) {
        return markup == null ? null : new MenuItem(markup);
    }

    public static MenuItem[] fromStrings(String[] texts) {
        MenuItem[] out = new MenuItem[texts == null ? 0 : texts.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = new MenuItem(texts[i]);
        }
        return out;
    }

    private void addPart(String text, Image icon, int color) {
        if (text != null && text.length() == 0) {
            return;
        }
        Part p = new Part();
        p.text = text;
        p.icon = icon;
        p.color = color;
        p.width = icon != null ? icon.getWidth() : "\n".equals(text) ? 0 : font.stringWidth(text);
        Part[] n = new Part[partCount + 1];
        System.arraycopy(parts, 0, n, 0, partCount);
        n[partCount++] = p;
        parts = n;
    }

    /** Appends text in one colour; line breaks become their own parts. */
    private void addText(String s, int color) {
        int nl;
        while ((nl = s.indexOf('\n')) >= 0) {
            addPart(s.substring(0, nl), null, color);
            addPart("\n", null, color);
            s = s.substring(nl + 1);
        }
        addPart(s, null, color);
    }

    /** Appends marked-up text ("#rrggbb...#" colours). */
    public void append(String s) {
        if (s == null) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        int c = -1;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '#' && (c != -1 || isHex(s, i + 1))) {
                addText(sb.toString(), c);
                sb.setLength(0);
                if (c != -1) {
                    c = -1;
                } else {
                    c = Integer.parseInt(s.substring(i + 1, i + 7), 16);
                    i += 6;
                }
            } else {
                sb.append(ch);
            }
        }
        addText(sb.toString(), c);
        measure();
    }

    private static boolean isHex(String s, int from) {
        if (from + 6 > s.length()) {
            return false;
        }
        for (int i = from; i < from + 6; i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /** Same as append(String). */
    public void add(String s) {
        append(s);
    }

    /** Same as append(String, int), append(String, int, int), append(char), append(MenuItem). */
    public void appendColored(String s, int color) {
        append(s, color);
    }

    public void appendStyled(String s, int style, int color) {
        append(s, style, color);
    }

    public void appendChar(char ch) {
        append(ch);
    }

    public void appendText(MenuItem other) {
        append(other);
    }

    /** Appends plain text (no markup) in the given colour. */
    public void append(String s, int color) {
        if (s != null) {
            addText(s, color);
        }
        measure();
    }

    /** Appends plain text in a colour; style 0 is the plain font, the only one the texts use. */
    public void append(String s, int style, int color) {
        append(s, color);
    }

    public void append(char ch) {
        append(String.valueOf(ch), -1);
    }

    public void append(Image icon) {
        if (icon != null) {
            addPart(null, icon, -1);
        }
        measure();
    }

    public void append(MenuItem other) {
        for (int i = 0; other != null && i < other.partCount; i++) {
            Part p = other.parts[i];
            addPart(p.text, p.icon, p.color);
        }
        measure();
    }

    public void clear() {
        Image icon = partCount > 0 ? parts[0].icon : null;
        parts = new Part[0];
        partCount = 0;
        if (icon != null) {
            addPart(null, icon, -1);
        }
        measure();
    }

    /** Replaces the text, keeping a leading icon. */
    public void setText(String markup) {
        clear();
        append(markup);
    }

    /** Replaces the text with plain text in one colour (e.g. grey for an unusable entry). */
    public void setColoredText(String text, int color) {
        clear();
        append(text, color);
    }

    public void setLabel(Label label, int color) {
        clear();
        append(label.text, color);
    }

    /** Sets the leading icon (replacing an earlier one). */
    public void setIcon(Image icon) {
        if (partCount > 0 && parts[0].icon != null) {
            System.arraycopy(parts, 1, parts, 0, --partCount);
        }
        Part[] old = parts;
        int n = partCount;
        parts = new Part[0];
        partCount = 0;
        addPart(null, icon, -1);
        for (int i = 0; i < n; i++) {
            addPart(old[i].text, old[i].icon, old[i].color);
        }
        measure();
    }

    /** Number of text characters. */
    public int getLength() {
        return toString().length();
    }

    /** Number of parts. */
    public int size() {
        return partCount;
    }

    public static int lineHeight() {
        return font.getHeight();
    }

    private void measure() {
        int w = 0, lines = 1, max = 0;
        for (int i = 0; i < partCount; i++) {
            if ("\n".equals(parts[i].text)) {
                lines++;
                w = 0;
            } else {
                w += parts[i].width + (i > 0 ? spacing : 0);
                max = Math.max(max, w);
            }
        }
        textWidth = preferredWidth = max;
        textHeight = lines * lineHeight();
        width = textWidth;
        height = textHeight;
    }

    /** Wraps the text into lines no wider than maxWidth (at spaces where possible). */
    public MenuItem[] expand(int maxWidth) {
        Vector lines = new Vector();
        MenuItem line = new MenuItem();
        int lw = 0;
        for (int i = 0; i < partCount; i++) {
            Part p = parts[i];
            if ("\n".equals(p.text)) {
                line.measure();
                lines.addElement(line);
                line = new MenuItem();
                lw = 0;
                continue;
            }
            if (p.icon != null) {
                if (lw > 0 && lw + p.width > maxWidth) {
                    line.measure();
                    lines.addElement(line);
                    line = new MenuItem();
                    lw = 0;
                }
                line.addPart(null, p.icon, -1);
                lw += p.width;
                continue;
            }
            String t = p.text;
            while (t.length() > 0) {
                int fit = 0, fw = 0;
                while (fit < t.length() && fw + font.charWidth(t.charAt(fit)) <= maxWidth - lw) {
                    fw += font.charWidth(t.charAt(fit++));
                }
                if (fit >= t.length()) {
                    line.addPart(t, null, p.color);
                    lw += font.stringWidth(t);
                    break;
                }
                int cut = t.lastIndexOf(' ', fit);
                if (cut <= 0) {
                    cut = lw > 0 ? 0 : Math.max(fit, 1);
                }
                if (cut > 0) {
                    line.addPart(t.substring(0, cut), null, p.color);
                }
                line.measure();
                lines.addElement(line);
                line = new MenuItem();
                lw = 0;
                t = t.substring(cut);
                if (t.startsWith(" ")) {
                    t = t.substring(1);
                }
            }
        }
        line.measure();
        lines.addElement(line);
        MenuItem[] out = new MenuItem[lines.size()];
        lines.copyInto(out);
        for (int i = 0; i < out.length; i++) {
            out[i].color = color;
        }
        return out;
    }

    /** The wrapped lines as plain strings. */
    public String[] wrapLines(int maxWidth) {
        MenuItem[] lines = expand(maxWidth);
        String[] out = new String[lines.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = lines[i].toString();
        }
        return out;
    }

    /** Draws the text with its box anchored at (x, y) (any lcdui anchor, VCENTER included). */
    public void draw(Graphics g, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight;
        }
        int base = color >= 0 ? color : g.getColor();
        int lh = lineHeight(), cx = x;
        g.setFont(font);
        for (int i = 0; i < partCount; i++) {
            Part p = parts[i];
            if (p.icon != null) {
                g.drawImage(p.icon, cx, y + lh / 2, Graphics.LEFT | Graphics.VCENTER);
            } else if ("\n".equals(p.text)) {
                cx = x;
                y += lh;
                continue;
            } else {
                g.setColor(p.color >= 0 ? p.color : base);
                g.drawString(p.text, cx, y, Graphics.LEFT | Graphics.TOP);
            }
            cx += p.width + spacing;
        }
        g.setColor(base);
    }

    /** Widget drawing: the text offset by offsetX and centred in the widget's height; white, grey when not active. */
    public void paint(Graphics g, int px, int py) {
        g.setColor(active ? 0xffffff : 0x808080);
        draw(g, px + offsetX, py + (height - textHeight) / 2, Graphics.LEFT | Graphics.TOP);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < partCount; i++) {
            if (parts[i].text != null) {
                sb.append(parts[i].text);
            }
        }
        return sb.toString();
    }
}
