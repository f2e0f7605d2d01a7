package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.main.GameCanvas;

/**
 * A timed overlay of the battle screen: a tip bubble (text lines, optionally pointing at a spot),
 * a banner across the canvas, an icon popup or a rising number. lifetime counts the frames left
 * (-1 stays until set to 0). Each frame the owner calls update() then advance().
 * lifetime = 0 closes it (SlotSelectScreen writes .id for it). EffectSprite extends this class (it is
 * added with BattleScreen.addOverlay(MessageBox) and ticked with isDone/update/advance).
 */
public class MessageBox extends Combatant {
    private static final int TIP = 0, BANNER = 1, ICON = 2, NUMBER = 3;

    /** Frames left; -1 = until dismissed (set to 0 to close). */
    public int lifetime = -1;
    /** Graphics anchor of the image / number at (x, y); 3 = centred. */
    public int anchor = 20;
    /** Pixels moved along y per frame. */
    public int riseSpeed = -1;
    protected int age = 0;

    private int kind = TIP;
    private String[] lines;
    private int arrowX = -1, arrowY = -1;
    private Image image;
    private Image[][] layers;
    private int value;
    private int color;

    protected MessageBox() {
    }

    public static MessageBox createTip(String[] lines, int lifetime, int x, int y, int w, int h, int arrowX, int arrowY) {
        MessageBox m = new MessageBox();
        m.kind = TIP;
        m.lines = lines;
        m.lifetime = lifetime;
        m.x = x;
        m.y = y;
        m.width = w;
        m.height = h;
        m.arrowX = arrowX;
        m.arrowY = arrowY;
        m.riseSpeed = 0;
        return m;
    }

    public static MessageBox createBanner(Image img, int frames, int rgb) {
        MessageBox m = new MessageBox();
        m.kind = BANNER;
        m.image = img;
        m.lifetime = frames;
        m.color = rgb;
        m.x = GameCanvas.mode / 2;
        m.y = GameCanvas.canvasHeight / 3;
        m.height = img == null ? 20 : img.getHeight() + 8;
        m.riseSpeed = 0;
        return m;
    }

    public static MessageBox createPopup(Image img, int frames, int x, int y) {
        MessageBox m = new MessageBox();
        m.kind = ICON;
        m.image = img;
        m.lifetime = frames;
        m.x = x;
        m.y = y;
        return m;
    }

    public static MessageBox createNumber(int value, Image[][] digitAndIcon, int frames, int x, int y) {
        MessageBox m = new MessageBox();
        m.kind = NUMBER;
        m.value = value;
        m.layers = digitAndIcon;
        m.lifetime = frames;
        m.x = x;
        m.y = y;
        return m;
    }

    public boolean isDone() {
        return lifetime == 0;
    }

    /** Counts the frame. */
    public void update() {
        age++;
        if (lifetime > 0) {
            lifetime--;
        }
    }

    /** Moves the overlay (a rising number or icon). */
    public void advance() {
        y += riseSpeed;
    }

    public void paint(Graphics g, int x, int y) {
        if (isDone()) {
            return;
        }
        switch (kind) {
            case TIP:
                paintTip(g, x, y);
                break;
            case BANNER:
                g.setColor(color);
                g.fillRect(0, y - height / 2, GameCanvas.mode, height);
                if (image != null) {
                    g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case ICON:
                if (image != null) {
                    g.drawImage(image, x, y, anchor);
                }
                break;
            default:
                paintNumber(g, x, y);
                break;
        }
    }

    private void paintTip(Graphics g, int x, int y) {
        javax.microedition.lcdui.Font f = javax.microedition.lcdui.Font.getDefaultFont();
        int lh = f.getHeight();
        g.setColor(0xf2dcb0);
        g.fillRoundRect(x - 3, y - 3, width + 6, height + 6, 6, 6);
        g.setColor(0x775d2c);
        g.drawRoundRect(x - 3, y - 3, width + 6, height + 6, 6, 6);
        if (arrowX >= 0 && arrowY >= 0) {
            // a small triangle from the bubble edge towards the point
            int ax = Math.max(x + 4, Math.min(arrowX, x + width - 4));
            int edge = arrowY < y ? y - 3 : y + height + 3;
            int tip = arrowY < y ? edge - 6 : edge + 6;
            g.setColor(0xf2dcb0);
            g.fillTriangle(ax - 5, edge, ax + 5, edge, ax, tip);
            g.setColor(0x775d2c);
            g.drawLine(ax - 5, edge, ax, tip);
            g.drawLine(ax + 5, edge, ax, tip);
        }
        g.setFont(f);
        g.setColor(0x40332b);
        g.setClip(x, y, width, height);
        for (int i = 0; lines != null && i < lines.length; i++) {
            g.drawString(lines[i], x, y + i * lh, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, GameCanvas.mode, GameCanvas.canvasHeight);
    }

    /** Each layer: [0] a strip of the ten digits, [1] an icon put before them; layers drawn in order. */
    private void paintNumber(Graphics g, int x, int y) {
        if (layers == null) {
            return;
        }
        String digits = String.valueOf(Math.abs(value));
        for (int k = 0; k < layers.length; k++) {
            Image strip = layers[k][0];
            Image icon = layers[k].length > 1 ? layers[k][1] : null;
            if (strip == null) {
                continue;
            }
            int dw = strip.getWidth() / 10;
            int dh = strip.getHeight();
            int iw = icon == null ? 0 : icon.getWidth();
            int total = iw + dw * digits.length();
            int left = x;
            int top = y;
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= total / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left -= total;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                top -= dh / 2;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                top -= dh;
            }
            if (icon != null) {
                g.drawImage(icon, left, top + dh / 2, Graphics.LEFT | Graphics.VCENTER);
            }
            for (int i = 0; i < digits.length(); i++) {
                int d = digits.charAt(i) - '0';
                g.drawRegion(strip, d * dw, 0, dw, dh, 0, left + iw + i * dw, top, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
