package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite shown on its own: a one-shot effect over a battle unit, a named effect ("a_dead"), a
 * character look preview (animation on or off). x, y are the feet (bottom
 * centre), as for every sprite.
 */
public class EffectSprite extends MessageBox {
    private Font frames;
    private Callback animation;
    private boolean animated = true;

    public EffectSprite(String name) {
        this(new Font(name));
    }

    public EffectSprite(Font sprite) {
        this.frames = sprite;
        this.animation = sprite == null ? null : sprite.open(0, true);
        this.measure();
    }

    /** width/height: the size of the first frame, once the definition is loaded. */
    private void measure() {
        if (this.frames != null && this.frames.isLoaded()) {
            int[] b = this.frames.frameBounds(this.animation.currentFrame());
            this.width = b[2];
            this.height = this.frameHeight = b[3];
        }
    }

    /** Loads the named definition if it is not loaded yet. */
    public void load() {
        if (this.frames != null && !this.frames.isLoaded()) {
            this.frames.load();
            this.measure();
        }
    }

    /** The sprite definition (loaded on first use). */
    public Font getFrames() {
        this.load();
        return this.frames;
    }

    /** The look shown (same as getFrames for a preview). */
    public Font getModel() {
        return this.getFrames();
    }

    public Callback getAnimation() {
        return this.animation;
    }

    /**
     * Plays animation {@code anim} from step {@code step}; {@code delay} frames pass before it
     * shows. {@code once} ends the effect after the last frame (isDone()).
     */
    public void start(int anim, int step, int delay, boolean flipH, boolean once) {
        if (this.frames == null) {
            return;
        }
        this.animation = this.frames.open(anim, !once);
        this.animation.setFrame(step);
        this.animation.flipH = flipH;
        this.delay = delay;
    }

    private int delay;

    public void setLoop(boolean loop) {
        if (this.animation != null) {
            this.animation.setLoop(loop);
        }
    }

    /** The frame height (as height; the name the pet list uses). */
    public int frameHeight;

    public void setAnimating(boolean animated) {
        this.setAnimated(animated);
    }

    /** false shows the look still on its first frame. */
    /** Same as setAnimated. */
    public void setPlaying(boolean playing) {
        setAnimated(playing);
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
        if (this.animation != null) {
            this.animation.setFrame(0);
        }
    }

    public boolean isDone() {
        return this.animation == null || this.animation.isFinished();
    }

    /** Advances the animation one game frame. */
    public void update() {
        if (this.delay > 0) {
            this.delay--;
        } else if (this.animation != null && this.animated) {
            this.animation.update();
        }
    }

    /** Per-frame movement of an overlay; a sprite does not move. */
    public void advance() {
    }

    public void paint(Graphics g, int x, int y) {
        if (this.delay > 0) {
            return;
        }
        if (this.animation != null) {
            this.animation.paint(g, x, y);
        }
    }
}
