package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A framed panel showing a character or pet look (an EffectSprite), the feet at the bottom centre
 * of the panel. Built from a sprite, or from a player (its look, standing still).
 */
public class AvatarView extends Widget {
    public EffectSprite sprite;
    public boolean showBorder = true;
    public Player player;

    public AvatarView(EffectSprite sprite) {
        this.sprite = sprite;
        this.width = 50;
        this.height = 66;
    }

    public AvatarView(Player player) {
        this((EffectSprite) null);
        this.player = player;
        this.refresh();
    }

    /** Rebuilds the sprite from the player's current look. */
    public void refresh() {
        if (this.player != null && this.player.getLook() != null) {
            this.sprite = new EffectSprite(this.player.getLook());
            this.sprite.setAnimated(false);
        }
    }

    public void update() {
        if (this.sprite != null) {
            this.sprite.update();
        }
    }

    public void paint(Graphics g, int x, int y) {
        if (this.visible) {
            paintAt(g, x, y);
        }
    }

    private void paintAt(Graphics g, int x, int y) {
        if (this.showBorder) {
            g.setColor(0x2b1d12);
            g.fillRect(x, y, this.width, this.height);
            g.setColor(0x775d2c);
            g.drawRect(x, y, this.width - 1, this.height - 1);
        }
        if (this.sprite != null) {
            this.sprite.paint(g, x + this.width / 2, y + this.height - 4);
        }
        if (this.player != null && this.player.name != null) {
            g.setColor(0xFFFFFF);
            g.drawString(this.player.name, x + this.width / 2, y + this.height, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws at its own position, also when hidden from its screen's widget pass (the character
     * select screen hides its seats there and draws them itself, in its own order).
     */
    public void draw(Graphics g) {
        this.paintAt(g, this.x, this.y);
    }
}
