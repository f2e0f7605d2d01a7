package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.GameCanvas;

/**
 * The notice ticker over the top of the canvas: notices added with add(String) scroll from right
 * to left one after another (or stand still for a while when scrolling is off). When the last one
 * has passed, the canvas is told (clearBusy) and the bar stops being drawn.
 * Also called HintBox / HintPanel.
 */
public class NoticeBar {
    public int posX = 0;
    public int posY = 0;
    public boolean scrolling = false;
    private final Vector notices = new Vector();
    private int offset = 0;
    private boolean running = false;
    private int frames = 0;

    public void add(String s) {
        if (s != null && s.length() > 0) {
            notices.addElement(new MenuItem(s));
        }
    }

    public boolean isEmpty() {
        return notices.isEmpty();
    }

    /** One frame: moves the text; drops a notice once it is through. */
    public void update() {
        if (notices.isEmpty()) {
            return;
        }
        MenuItem s = (MenuItem) notices.elementAt(0);
        if (!running) {
            running = true;
            offset = GameCanvas.mode;
            frames = 0;
        }
        frames++;
        boolean done;
        if (scrolling) {
            offset -= 3;
            done = offset + s.width < 0;
        } else {
            offset = 4;
            done = frames > 60;
        }
        if (done) {
            notices.removeElementAt(0);
            running = false;
            if (notices.isEmpty() && GameCanvas.instance != null) {
                GameCanvas.instance.hideHint();
            }
        }
    }

    public void draw(Graphics g, int x, int y) {
        if (notices.isEmpty() || !running) {
            return;
        }
        javax.microedition.lcdui.Font f = javax.microedition.lcdui.Font.getDefaultFont();
        int h = f.getHeight() + 4;
        g.setColor(0x3d3329);
        g.fillRect(x, y, GameCanvas.mode, h);
        g.setColor(0xebd732);
        g.drawLine(x, y + h - 1, x + GameCanvas.mode, y + h - 1);
        g.setFont(f);
        g.setClip(x, y, GameCanvas.mode, h);
        g.setColor(0xffff00);
        ((MenuItem) notices.elementAt(0)).draw(g, x + offset, y + 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameCanvas.mode, GameCanvas.canvasHeight);
    }
}
