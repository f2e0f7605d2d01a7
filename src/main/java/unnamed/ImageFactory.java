package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font read from a jar file such as "/fi.dat". Format (DataInputStream): {@code UTF chars;
 * int length; byte[length] PNG} — the PNG holds one cellW x cellH cell per character of chars,
 * left to right, wrapping at the image width. Characters not in chars are drawn with the
 * system font, so the file may cover only part of the alphabet.
 */
public class ImageFactory {
    private String chars = "";
    private Image glyphs;
    private final int cellW;
    private final int cellH;
    private final Font fallback = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private ImageFactory(int cellW, int cellH) {
        this.cellW = cellW;
        this.cellH = cellH;
    }

    public static ImageFactory load(String path, int cellW, int cellH) {
        ImageFactory f = new ImageFactory(cellW, cellH);
        try {
            InputStream is = ImageFactory.class.getResourceAsStream(path);
            if (is != null) {
                DataInputStream in = new DataInputStream(is);
                f.chars = in.readUTF();
                byte[] png = new byte[in.readInt()];
                in.readFully(png);
                in.close();
                f.glyphs = Image.createImage(png, 0, png.length);
            }
        } catch (Exception e) {
            f.glyphs = null;
        }
        return f;
    }

    public int getHeight() {
        return Math.max(this.cellH, this.fallback.getHeight());
    }

    public int charWidth(char c) {
        return this.glyphs != null && this.chars.indexOf(c) >= 0 ? this.cellW : this.fallback.charWidth(c);
    }

    public int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += this.charWidth(s.charAt(i));
        }
        return w;
    }

    /** Draws s with an lcdui anchor (LEFT/HCENTER/RIGHT with TOP/VCENTER/BOTTOM). */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= this.stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.getHeight();
        }
        Font old = g.getFont();
        g.setFont(this.fallback);
        int perRow = this.glyphs == null ? 1 : Math.max(1, this.glyphs.getWidth() / this.cellW);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int k = this.glyphs == null ? -1 : this.chars.indexOf(c);
            if (k >= 0) {
                g.drawRegion(this.glyphs, k % perRow * this.cellW, k / perRow * this.cellH, this.cellW, this.cellH, 0, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += this.charWidth(c);
        }
        g.setFont(old);
    }
}
