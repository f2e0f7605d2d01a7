package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.GameCanvas;

/**
 * The progress / waiting popup shown while the client waits for the server (login, loading, a
 * blocking request). Dialog() is a centred "please wait" box; Dialog(x, y, w, h) is a bar at that
 * place. update(step) moves the running block along the bar. Keys are swallowed.
 * Also called PopupWindow / FloatingPanel; attach -> setCommandListener.
 */
public class Dialog extends Screen {
    private int progress = 0;
    private final boolean bar;

    public Dialog() {
        super(8);
        bar = false;
        setWidth(GameCanvas.mode * 2 / 3);
        setHeight(lineHeight * 2 + 12);
        reposition();
        backgroundColor = 0x2b1d12;
        borderColors = new int[] { 0x3d3329, 0xebd732 };
    }

    public Dialog(int x, int y, int w, int h) {
        super(8);
        bar = true;
        this.x = x;
        this.y = y;
        setWidth(w);
        setHeight(h);
        backgroundColor = 0x3d3329;
    }

    /** Advances the running block; step 0 moves it by one frame. */
    public void update(int step) {
        progress += step <= 0 ? 1 : step;
    }

    public void handleKey(int key) {
        update(0);
    }

    public void paint(Graphics g, int x, int y) {
        int inner = Math.max(1, width - 4);
        int block = Math.max(4, inner / 5);
        int pos = (progress * 4) % (inner + block) - block;
        if (bar) {
            g.setColor(backgroundColor);
            g.fillRect(x, y, width, height);
            g.setColor(0xebd732);
            g.drawRect(x, y, width - 1, height - 1);
            g.setClip(x + 2, y + 2, inner, height - 4);
            g.setColor(0xe08a57);
            g.fillRect(x + 2 + pos, y + 2, block, height - 4);
            g.setClip(0, 0, GameCanvas.mode, GameCanvas.canvasHeight);
            return;
        }
        paintBackground(g);
        javax.microedition.lcdui.Font f = textFont();
        g.setFont(f);
        g.setColor(0xffffff);
        g.drawString("Xin ch\u1edd...", x + width / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
        int by = y + height - 10;
        g.setColor(0x775d2c);
        g.fillRect(x + 2, by, inner, 6);
        g.setClip(x + 2, by, inner, 6);
        g.setColor(0xebd732);
        g.fillRect(x + 2 + pos, by, block, 6);
        g.setClip(0, 0, GameCanvas.mode, GameCanvas.canvasHeight);
    }
}
