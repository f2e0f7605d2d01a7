package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A map NPC or monster group. kind 1 = monster (fights: skillIds are its battle group template ids),
 * 5 = boss, others talk. role picks the talk menu (2 shop, 3 named menu, 7 portrait talk,
 * 8 guild, 9 repair, 10 pet fatigue, 12 ...; 1 and 4 are not talk NPCs).
 * A defeated monster hides until respawnSeconds after spawnTime.
 */
public class Npc extends Actor {
    public int role;
    public short[] skillIds;
    public byte state;
    public int enabled = 1;
    public String portrait;
    public Vector items;
    public Vector channels;
    public long spawnTime;
    public int respawnSeconds;
    public boolean interactive = true;
    public boolean solid = true;
    public boolean defeated;
    public boolean active;
    private Font script;

    public Npc() {
        super((byte) 1);
        this.entityType = 1;
        this.moveSpeed = 3;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setVisible(boolean v) {
        this.visible = v;
    }

    public final void setInteractive(boolean v) {
        this.interactive = v;
    }

    public final void setSolid(boolean v) {
        this.solid = v;
    }

    public final void setDefeated(boolean v) {
        this.defeated = v;
    }

    public final void setActive(boolean v) {
        this.active = v;
    }

    public final boolean isAlive() {
        return this.visible && !this.defeated;
    }

    /** The NPC's sprite/script resource (fileName + ".s"). */
    public final Font getScript() {
        if (this.script == null && this.fileName != null) {
            this.script = new Font(this.fileName);
        }
        return this.script;
    }

    /** Walks by (dx, dy) map pixels from where it stands (0, 0: stays); dir -1 keeps the facing; flip mirrors the sprite. */
    public final void moveTo(int dx, int dy, int dir, boolean flip) {
        this.targetX = this.x + dx;
        this.targetY = this.y + dy;
        this.targetDir = dir;
    }

    public void paint(Graphics g, int x, int y) {
        if (!this.visible) {
            return;
        }
        if (this.anim == null && this.getScript() != null) {
            this.setSprite(this.script);
            this.setAnimation(0, true);
        }
        super.paint(g, x, y);
    }
}
