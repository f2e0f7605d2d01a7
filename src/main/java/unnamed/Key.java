package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.GameCanvas;

/**
 * The tutorial pointer bubble (ids 193, 217): a box of text at (x, y) with a bouncing arrow that
 * points at a spot of the screen below it (a bag slot, a list row, a soft key). Fire reports 0,
 * the left soft key 8 and, unless sticky or not closable, the right soft key 9 to the listener,
 * which closes it. Player's hint Message(193, ...) is this class (boxWidth = width); showOn sets
 * the listener, open() shows it, consume() closes it.
 */
public class Key extends Screen {
    /** Width of the bubble. */
    public static int width = GameCanvas.mode * 3 / 4;
    public static int boxWidth = width;
    /** Height of a line of the bubble text. */
    public static int lineHeight = textFont().getHeight();
    /** Default height of the bubble (three lines), used to place it above its target. */
    public static int offset = 3 * lineHeight + 6;

    /** False: the right soft key does not close the bubble (the hint must be followed). */
    public boolean closable = true;
    /** Same as closable == false. */
    public boolean sticky = false;
    private final MenuItem[] lines;
    private final int pointX;
    private final int pointY;

    public Key(int id, String text, int boxX, int boxY, int pointX, int pointY) {
        super(id);
        this.pointX = pointX;
        this.pointY = pointY;
        focusable = false;
        if (width <= 0) {
            width = boxWidth = GameCanvas.mode * 3 / 4;
        }
        lines = new MenuItem(text).expand(width - 8);
        x = Math.max(0, Math.min(boxX, GameCanvas.mode - width));
        y = boxY;
        setWidth(width);
        setHeight(lines.length * lineHeight + 6);
        // the whole bubble above the bottom bar, however many lines the text wraps to
        y = Math.min(y, GameCanvas.canvasHeight - bottomBarHeight - height);
        backgroundColor = 0xf2dcb0;
        borderColor = 0x775d2c;
        textColor = 0x40332b;
    }

    /** A bubble placed by itself next to the point: below it, or above when there is no room. */
    public Key(int id, String text, int pointX, int pointY) {
        this(id, text, pointX - width / 2, pointY + 12, pointX, pointY);
        if (pointY + 12 + height > GameCanvas.canvasHeight - bottomBarHeight) {
            y = pointY - 12 - height;
        }
    }

    public void handleKey(int key) {
        frameCounter++;
        switch (key) {
            case 1004:
            case 53:
                send(0);
                break;
            case -6:
                send(8);
                break;
            case -7:
                if (closable && !sticky) {
                    send(9);
                }
                break;
            default:
                break;
        }
    }

    public void showOn(CommandListener2 l) {
        setCommandListener(l);
    }

    /** The hint is used up: closes it. */
    public void consume() {
        close();
    }

    private void send(int command) {
        if (listener != null) {
            notifyListener(this, command);
        } else {
            close();
        }
    }

    public void paint(Graphics g, int x, int y) {
        g.setColor(backgroundColor);
        g.fillRoundRect(x, y, width, height, 8, 8);
        g.setColor(borderColor);
        g.drawRoundRect(x, y, width - 1, height - 1, 8, 8);
        javax.microedition.lcdui.Font f = textFont();
        g.setFont(f);
        g.setColor(textColor);
        for (int i = 0; i < lines.length; i++) {
            lines[i].draw(g, x + 4, y + 3 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        // the arrow bounces 4 pixels towards the point
        int bounce = (frameCounter / 3) % 2 == 0 ? 0 : 4;
        int dir = pointY >= y + height ? -1 : 1;
        int tipY = pointY + dir * bounce;
        int baseY = tipY + dir * 10;
        g.setColor(0xff3300);
        g.fillTriangle(pointX, tipY, pointX - 6, baseY, pointX + 6, baseY);
        g.fillRect(pointX - 2, Math.min(baseY, baseY + dir * 6), 5, 6);
    }
}
