package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A running animation: one animation (frame sequence) of a {@link Font} sprite definition, with
 * its current step. Created by {@code Font.open(anim, loop)}. (Also called Animation / Sprite /
 * Module by some callers: this is the one class.)
 * update() advances one game frame; paint() draws the current frame with (x, y) as the feet
 * (bottom centre) of the sprite.
 */
public class Callback {
    public Font font;
    public int anim;
    public boolean loop;
    /** Step within the animation. */
    public int step;
    private int ticks;
    public boolean flipH;
    private boolean running = true;

    public Callback(Font font, int anim, boolean loop) {
        this.font = font;
        this.anim = anim;
        this.loop = loop;
    }

    /** Goes to a step and plays on from there; -1 rewinds to the start. */
    public void setFrame(int step) {
        this.step = Math.max(0, step);
        this.ticks = 0;
        this.running = true;
    }

    public void start() {
        this.step = 0;
        this.ticks = 0;
        this.running = true;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    private short[] seq() {
        return this.font == null ? null : this.font.sequence(this.anim);
    }

    /** Advances by one game frame. */
    public void update() {
        short[] s = this.seq();
        if (!this.running || s == null || s.length == 0) {
            return;
        }
        int len = s.length / 2;
        if (this.step >= len) {
            this.step = len - 1;
        }
        if (++this.ticks >= Math.max(1, s[(this.step << 1) + 1])) {
            this.ticks = 0;
            if (this.step + 1 < len) {
                this.step++;
            } else if (this.loop) {
                this.step = 0;
            } else {
                this.running = false;
            }
        }
    }

    /** Steps to the next frame at once (TitleScreen style). */
    public void nextFrame() {
        short[] s = this.seq();
        if (s != null && s.length > 0) {
            this.ticks = s[(Math.max(0, Math.min(this.step, s.length / 2 - 1)) << 1) + 1];
            this.running = true;
            this.update();
        }
    }

    /** True when a non-looping animation has shown its last frame. */
    public boolean isFinished() {
        return !this.loop && !this.running;
    }

    public int currentFrame() {
        short[] s = this.seq();
        if (s == null || s.length == 0) {
            return -1;
        }
        int st = Math.max(0, Math.min(this.step, s.length / 2 - 1));
        return s[st << 1];
    }

    public void paint(Graphics g, int x, int y) {
        if (this.font != null) {
            this.font.drawFrame(g, this.currentFrame(), x, y, this.flipH);
        }
    }

    /** Same as paint (the name the loading screen and the title use). */
    public void draw(Graphics g, int x, int y) {
        this.paint(g, x, y);
    }

    /** Draws with an lcdui anchor relative to the frame bounds (e.g. 17 = HCENTER|TOP). */
    public void drawAnchored(Graphics g, int x, int y, int anchor) {
        if (this.font == null) {
            return;
        }
        int[] b = this.font.frameBounds(this.currentFrame());
        int w = b[2], h = b[3];
        int left = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
        int top = (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
        // drawFrame places the frame origin; shift so the bounds' corner lands at (left, top).
        this.font.drawFrame(g, this.currentFrame(), left - b[0], top - b[1], this.flipH);
    }
}
