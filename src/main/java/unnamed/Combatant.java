package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something drawn at a position: a map actor, a battle unit, an overlay. x/y are pixels (map pixels
 * on the map, screen pixels in a battle); width/height the sprite size.
 */
public class Combatant extends GameObject {
    public int x;
    public int y;
    public int width = 16;
    public int height = 32;
    public int targetX = -1;
    public int targetY = -1;
    public int targetDir = -1;
    protected int direction;
    public boolean visible = true;
    /** 1 = NPC/monster on the map, 4 = pet, 8 = player avatar. */
    public byte entityType;
    /** Map area group: only monsters of the player's group fight it. */
    public int group;
    /** Pixels per frame when walking. */
    public int moveSpeed = 4;

    public Combatant() {
    }

    public Combatant(byte kind) {
        super(kind);
    }

    public int getDirection() {
        return this.direction;
    }

    public void setDirection(int dir) {
        this.direction = dir;
    }

    public final int tileX() {
        return Camera.tileWidth <= 0 ? this.x : this.x / Camera.tileWidth;
    }

    public final int tileY() {
        return Camera.tileHeight <= 0 ? this.y : this.y / Camera.tileHeight;
    }

    /** The map row the sprite stands on. */
    public int getRow() {
        return this.tileY();
    }

    /** Draws at screen position (x, y), the feet at the bottom centre. */
    public void paint(Graphics g, int x, int y) {
        g.setColor(0xFFFFFF);
        g.drawRect(x - this.width / 2, y - this.height, this.width, this.height);
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.visible) {
            this.paint(g, x, y);
        }
    }

    public final int getGroup() {
        return this.group;
    }

    /** A tile as one int (x in the high half, y in the low half). */
    public static int encodeTile(int tileX, int tileY) {
        return tileX << 16 | tileY & 0xFFFF;
    }

    /** Walk target: an encoded tile (see encodeTile); its top-left pixel becomes targetX/Y. */
    public void setTarget(int code) {
        int tw = Camera.tileWidth > 0 ? Camera.tileWidth : 16;
        int th = Camera.tileHeight > 0 ? Camera.tileHeight : 16;
        this.targetX = (code >> 16) * tw;
        this.targetY = (short) (code & 0xFFFF) * th;
    }

    /** One step of motion toward the target; faces the way it walks; false when standing. */
    public boolean refresh() {
        if (this.targetX < 0 || this.targetY < 0) {
            return false;
        }
        int dx = this.targetX - this.x;
        int dy = this.targetY - this.y;
        if (dx == 0 && dy == 0) {
            this.targetX = -1;
            this.targetY = -1;
            if (this.targetDir >= 0) {
                this.setDirection(this.targetDir);
                this.targetDir = -1;
            }
            return false;
        }
        // Facing 0 right, 1 left, 2 down, 3 up (the larger axis wins).
        int dir = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? 0 : 1) : (dy > 0 ? 2 : 3);
        if (dir != this.direction) {
            this.setDirection(dir);
        }
        this.x += Math.max(-this.moveSpeed, Math.min(this.moveSpeed, dx));
        this.y += Math.max(-this.moveSpeed, Math.min(this.moveSpeed, dy));
        return true;
    }

    /** Advances the sprite animation one frame. */
    public void flush() {
    }

    public void update() {
        this.refresh();
        this.flush();
    }
}
