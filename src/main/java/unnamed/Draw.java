package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** Static helpers: drawing, text metrics and wrapping, numbers, streams, images, record stores. */
public final class Draw {
    /** The text font of the canvas and its line height. */
    public static Font font = Font.getDefaultFont();
    public static int lineHeight = font.getHeight();
    /** Width of a wide character of the font. */
    public static int charWidth = font.charWidth('W');
    /** Layout unit of the character screen (half a line). */
    public static int unit = lineHeight / 2 + 1;
    /** Height of an input field: a line plus its border. */
    public static int fieldHeight = lineHeight + 6;
    /** Frame colours, outermost first: the normal box, a focused box. */
    public static int[] frameColor = { 0x3d3329, 0xebd732, 0xe08a57, 0x775d2c };
    public static int[] focusedFrame = { 0x3d3329, 0xffff00, 0xe08a57, 0xffff00 };
    public static int[] normalFrame = frameColor;
    /** Translucent black (ARGB) laid under banner text. */
    public static int shadeColor = 0x99000000;
    /** Shared random source. */
    public static Random random = new Random();

    private Draw() {
    }

    // ---- threads, streams, record stores ----

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void closeQuietly(InputStream in) {
        try {
            if (in != null) in.close();
        } catch (Exception e) {
        }
    }

    public static void closeQuietly(OutputStream out) {
        try {
            if (out != null) out.close();
        } catch (Exception e) {
        }
    }

    public static void closeQuietly(Connection c) {
        try {
            if (c != null) c.close();
        } catch (Exception e) {
        }
    }

    /** The lines of a text resource in the jar (UTF-8), or null when it is missing. */
    public static String[] readLines(String path) {
        InputStream in = Draw.class.getResourceAsStream(path);
        if (in == null) return null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            String text = new String(bytes.toByteArray(), "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            for (int i = 0; i <= text.length(); i++) {
                if (i == text.length() || text.charAt(i) == '\n') {
                    String line = text.substring(start, i);
                    if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
                    if (i < text.length() || line.length() > 0) lines.addElement(line);
                    start = i + 1;
                }
            }
            return toStrings(toArray(lines));
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** The first record of a record store shared by another suite (name, vendor, suite), or null. */
    public static byte[] readPackage(String name, String vendor, String suite) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, vendor, suite);
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /** An image of the jar, or null when it is missing. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens a link in the phone's browser. */
    public static void openUrl(MIDlet midlet, String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    // ---- numbers and bits ----

    /** 0 <= result < bound. */
    public static int nextInt(Random r, int bound) {
        return bound <= 0 ? 0 : (r.nextInt() >>> 1) % bound;
    }

    /** lo <= result < hi. */
    public static int nextIntRange(Random r, int lo, int hi) {
        return lo + nextInt(r, hi - lo);
    }

    public static int randomIndex(int n) {
        return nextInt(random, n);
    }

    /** lo <= result <= hi. */
    public static int randomRange(int lo, int hi) {
        return lo + nextInt(random, hi - lo + 1);
    }

    /** One step of size step from cur towards target, landing exactly on it. */
    public static int approach(int cur, int target, int step) {
        if (cur < target) return Math.min(cur + step, target);
        return Math.max(cur - step, target);
    }

    /** value + delta kept within min..max. */
    public static int addClamped(int value, int delta, int max, int min) {
        int v = value + delta;
        return v > max ? max : (v < min ? min : v);
    }

    public static int distance(int a, int b) {
        return Math.abs(a - b);
    }

    /** Straight distance between two points. */
    public static int distance(int x1, int y1, int x2, int y2) {
        long dx = x1 - x2, dy = y1 - y2;
        long d2 = dx * dx + dy * dy;
        int r = 0;
        while ((long) (r + 1) * (r + 1) <= d2) r++;
        return r;
    }

    /** Tile distance (the larger axis) between two positions {x, y}. */
    public static int distance(int[] a, int[] b) {
        return Math.max(Math.abs(a[0] - b[0]), Math.abs(a[1] - b[1]));
    }

    public static int digitCount(int v) {
        int n = v < 0 ? 2 : 1;
        for (v = Math.abs(v); v >= 10; v /= 10) n++;
        return n;
    }

    /** Big-endian int at off. */
    public static int readInt(byte[] buf, int off) {
        return (buf[off] & 0xff) << 24 | (buf[off + 1] & 0xff) << 16 | (buf[off + 2] & 0xff) << 8 | buf[off + 3] & 0xff;
    }

    /**
     * Writes value into width bits starting at bitOffset (bit 0 is the high bit of byte 0), growing
     * the array when needed; returns the (new) array.
     */
    public static byte[] setBits(byte[] data, int bitOffset, int bitWidth, int value) {
        int need = (bitOffset + bitWidth + 7) / 8;
        if (data == null || data.length < need) {
            byte[] grown = new byte[need];
            if (data != null) System.arraycopy(data, 0, grown, 0, data.length);
            data = grown;
        }
        for (int i = 0; i < bitWidth; i++) {
            int bit = bitOffset + i;
            int mask = 0x80 >> (bit & 7);
            if ((value >> (bitWidth - 1 - i) & 1) != 0) {
                data[bit >> 3] |= mask;
            } else {
                data[bit >> 3] &= ~mask;
            }
        }
        return data;
    }

    /** The one-byte wire code of a battle event type. */
    public static byte encodeType(int type) {
        return (byte) type;
    }

    public static boolean isAlphanumeric(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')) return false;
        }
        return true;
    }

    // ---- text ----

    /** A money amount with a dot every three digits: 1234567 gives "1.234.567". */
    public static String formatCode(int value) {
        String s = String.valueOf(Math.abs(value));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (s.length() - i) % 3 == 0) sb.append('.');
            sb.append(s.charAt(i));
        }
        return value < 0 ? "-" + sb : sb.toString();
    }

    /** A length of time in ms as days, hours, minutes and seconds ("2 giờ 5 phút"). */
    public static String formatDuration(long ms) {
        long s = ms / 1000;
        long[] parts = { s / 86400, s / 3600 % 24, s / 60 % 60, s % 60 };
        String[] units = { " ngày", " giờ", " phút", " giây" };
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] > 0) sb.append(sb.length() > 0 ? " " : "").append(parts[i]).append(units[i]);
        }
        return sb.length() == 0 ? "0" + units[3] : sb.toString();
    }

    /** A point in time (ms since 1970) as "dd/mm hh:mm", with the year when withYear. */
    public static String formatTime(long millis, boolean withYear) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(new java.util.Date(millis));
        StringBuffer sb = new StringBuffer();
        sb.append(two(c.get(java.util.Calendar.DAY_OF_MONTH))).append('/').append(two(c.get(java.util.Calendar.MONTH) + 1));
        if (withYear) sb.append('/').append(c.get(java.util.Calendar.YEAR));
        sb.append(' ').append(two(c.get(java.util.Calendar.HOUR_OF_DAY))).append(':').append(two(c.get(java.util.Calendar.MINUTE)));
        return sb.toString();
    }

    private static String two(int v) {
        return v < 10 ? "0" + v : String.valueOf(v);
    }

    public static int textWidth(String s) {
        return font.stringWidth(s);
    }

    /** Splits text into lines no wider than width, breaking at '\n' and between words. */
    public static String[] wrapText(String text, Font f, int width) {
        Vector lines = new Vector();
        int start = 0;
        int len = text.length();
        while (start < len) {
            int nl = text.indexOf('\n', start);
            int end = nl < 0 ? len : nl;
            String para = text.substring(start, end);
            while (f.stringWidth(para) > width && para.length() > 1) {
                int cut = para.length() - 1;
                while (cut > 1 && f.substringWidth(para, 0, cut) > width) cut--;
                int space = para.lastIndexOf(' ', cut);
                if (space > 0) cut = space;
                lines.addElement(para.substring(0, cut));
                para = para.substring(space > 0 ? cut + 1 : cut);
            }
            lines.addElement(para);
            start = end + 1;
        }
        return toStrings(toArray(lines));
    }

    public static Object[] toArray(Vector v) {
        if (v == null) return null;
        Object[] a = new Object[v.size()];
        v.copyInto(a);
        return a;
    }

    public static String[] toStrings(Object[] a) {
        if (a == null) return null;
        String[] s = new String[a.length];
        for (int i = 0; i < a.length; i++) {
            s[i] = a[i] == null ? null : a[i].toString();
        }
        return s;
    }

    /** Removes each element of items from the vector. */
    public static void removeAll(Vector from, Vector items) {
        for (int i = 0; i < items.size(); i++) {
            from.removeElement(items.elementAt(i));
        }
    }

    // ---- drawing text ----

    /** Plain text in the canvas font (nothing when text is null). */
    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) return;
        g.setFont(font);
        g.drawString(text, x, y, anchor);
    }

    /** Text with a one-pixel outline in outlineColor. */
    public static void drawText(Graphics g, int outlineColor, int color, String text, int x, int y, int anchor) {
        drawStyledText(g, outlineColor, color, Font.STYLE_PLAIN, text, x, y, anchor);
    }

    /** Outlined text in the given font style (Font.STYLE_BOLD, ...). */
    public static void drawStyledText(Graphics g, int outlineColor, int color, int style, String text, int x, int y, int anchor) {
        if (text == null) return;
        g.setFont(style == Font.STYLE_PLAIN ? font : Font.getFont(font.getFace(), style, font.getSize()));
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
        g.setFont(font);
    }

    public static void drawLabel(Graphics g, Label label, int x, int y, int anchor) {
        if (label != null) label.draw(g, x, y, anchor);
    }

    // ---- drawing images ----

    /** Same as drawRegion(g, img, transform, x, y, anchor) (the name the tile layer uses). */
    public static void drawImage(Graphics g, Image img, int transform, int x, int y, int anchor) {
        drawRegion(g, img, transform, x, y, anchor);
    }

    /** The whole image, mirrored/rotated by transform (Sprite.TRANS_*). */
    public static void drawRegion(Graphics g, Image img, int transform, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int transform, int x, int y, int anchor) {
        g.drawRegion(img, sx, sy, sw, sh, transform, x, y, anchor);
    }

    public static void drawTile(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    /**
     * A number drawn from a digit strip of 15 equal cells: "0".."9", then '/', '+', '-', '*', '#'.
     * With signed a '+' goes before positive values.
     */
    public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int anchor, boolean signed) {
        String s = (signed && value > 0 ? "+" : "") + value;
        int cw = digits.getWidth() / 15;
        int h = digits.getHeight();
        int w = cw * s.length();
        x -= (anchor & Graphics.RIGHT) != 0 ? w : ((anchor & Graphics.HCENTER) != 0 ? w / 2 : 0);
        y -= (anchor & Graphics.BOTTOM) != 0 ? h : ((anchor & Graphics.VCENTER) != 0 ? h / 2 : 0);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int cell = c == '+' ? 11 : (c == '-' ? 12 : c - '0');
            g.drawRegion(digits, cell * cw, 0, cw, h, 0, x + i * cw, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int anchor) {
        drawNumber(g, digits, value, x, y, anchor, false);
    }

    /** The '/' cell of a digit strip. */
    public static void drawSeparator(Graphics g, Image digits, int x, int y, int anchor) {
        int cw = digits.getWidth() / 15;
        g.drawRegion(digits, 10 * cw, 0, cw, digits.getHeight(), 0, x, y, anchor);
    }

    /** A horizontal separator line across the canvas between y1 and y2 (drawn at both). */
    public static void drawSeparator(Graphics g, int y1, int y2) {
        int w = g.getClipX() + g.getClipWidth();
        g.setColor(frameColor[3]);
        g.drawLine(0, y1, w, y1);
        g.setColor(frameColor[1]);
        g.drawLine(0, y2, w, y2);
    }

    // ---- boxes and bars ----

    /** A box with nested borders, colours outermost first; the last one also fills the inside. */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int[] colors) {
        for (int i = 0; i < colors.length; i++) {
            g.setColor(colors[i]);
            if (i == colors.length - 1) {
                g.fillRect(x + i, y + i, w - 2 * i, h - 2 * i);
            } else {
                g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
            }
        }
    }

    /** Tiles a translucent ARGB block (size x size pixels) over the area. */
    public static void drawPanel(Graphics g, int[] argb, int size, int x, int y, int w, int h) {
        for (int ty = y; ty < y + h; ty += size) {
            for (int tx = x; tx < x + w; tx += size) {
                g.drawRGB(argb, 0, size, tx, ty, Math.min(size, x + w - tx), Math.min(size, y + h - ty), true);
            }
        }
    }

    /** Fills the area with a translucent ARGB colour. */
    public static void fillTranslucent(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) return;
        int[] row = new int[w];
        for (int i = 0; i < w; i++) row[i] = argb;
        for (int j = 0; j < h; j++) g.drawRGB(row, 0, w, x, y + j, w, 1, true);
    }

    /** A bar filled percent % in fg over bg, with a border when border is not 0. */
    public static void drawBar(Graphics g, int x, int y, int w, int h, int fg, int bg, int border, int percent) {
        g.setColor(bg);
        g.fillRect(x, y, w, h);
        g.setColor(fg);
        g.fillRect(x, y, w * Math.max(0, Math.min(100, percent)) / 100, h);
        if (border != 0) {
            g.setColor(border);
            g.drawRect(x - 1, y - 1, w + 1, h + 1);
        }
    }

    /** A small unit bar over a black outline. */
    public static void drawSmallBar(Graphics g, int x, int y, int w, int h, int rgb, int bg, int percent) {
        g.setColor(bg);
        g.fillRect(x, y, w, h);
        g.setColor(rgb);
        g.fillRect(x + 1, y + 1, (w - 2) * Math.max(0, Math.min(100, percent)) / 100, h - 2);
    }

    /** A gauge: bg box, then percent % of the (gradient) bar image. */
    public static void drawGauge(Graphics g, Image bar, int x, int y, int w, int h, int bgRgb, int percent) {
        g.setColor(bgRgb);
        g.fillRect(x, y, w, h);
        int fill = Math.min(bar.getWidth(), (w - 2) * Math.max(0, Math.min(100, percent)) / 100);
        if (fill > 0) g.drawRegion(bar, 0, 0, fill, Math.min(bar.getHeight(), h - 2), 0, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    /** A w x h image fading from rgbFrom to rgbTo left to right in the given number of steps. */
    public static Image createGradientBar(int rgbFrom, int rgbTo, int w, int h, int steps) {
        w = Math.max(1, w);
        h = Math.max(1, h);
        int[] px = new int[w * h];
        for (int x = 0; x < w; x++) {
            int s = steps <= 1 ? 0 : x * steps / w;
            int rgb = 0xff000000;
            for (int sh = 0; sh <= 16; sh += 8) {
                int a = rgbFrom >> sh & 0xff, b = rgbTo >> sh & 0xff;
                rgb |= (a + (b - a) * s / Math.max(1, steps - 1)) << sh;
            }
            for (int y = 0; y < h; y++) px[y * w + x] = rgb;
        }
        return Image.createRGBImage(px, w, h, false);
    }

    // ---- money bar of the stall ----

    /** The three money amounts (gold, silver, copper labels; null for none) with their icons. */
    public static void paintStats(Graphics g, int x, int y, Label gold, Label silver, Label copper) {
        Label[] labels = { gold, silver, copper };
        Image[] icons = { GameContext.goldIcon, GameContext.silverIcon, GameContext.copperIcon };
        int step = (g.getClipWidth() - 2 * x) / 3;
        for (int i = 0; i < 3; i++) {
            int cx = x + i * step;
            if (icons[i] != null) {
                g.drawImage(icons[i], cx, y, Graphics.TOP | Graphics.LEFT);
                cx += icons[i].getWidth() + 2;
            }
            drawLabel(g, labels[i] != null ? labels[i] : new Label("0", GameContext.font), cx, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Hint under the stall's bag: how to set a price. */
    public static void paintHint(Graphics g, int x, int y) {
        g.setColor(0xffff00);
        drawText(g, "Chọn vật phẩm, bấm OK để đặt giá", x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Forwarding methods to drawText, drawFrame and closeQuietly.
    public static void drawOutlinedString(Graphics g, int outlineColor, int color, String text, int x, int y, int anchor) {
        drawText(g, outlineColor, color, text, x, y, anchor);
    }

    public static void drawBorder(Graphics g, int x, int y, int w, int h, int[] colors) {
        drawFrame(g, x, y, w, h, colors);
    }

    public static void close(InputStream in) {
        closeQuietly(in);
    }


    public static void drawBorderedString(Graphics g, int outlineColor, int color, int style, String text, int x, int y, int anchor) {
        drawStyledText(g, outlineColor, color, style, text, x, y, anchor);
    }

    public static void drawShadowedString(Graphics g, int outlineColor, int color, String text, int x, int y, int anchor) {
        drawText(g, outlineColor, color, text, x, y, anchor);
    }

    public static int stringWidth(String s) {
        return textWidth(s);
    }
}
