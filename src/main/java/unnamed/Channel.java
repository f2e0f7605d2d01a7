package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A combat skill definition. range: area shape 1-10 (1 = single target); damageType 1 physical,
 * 2 magic, 3 special; statusCode the status it inflicts (a negative buff type, 0 none);
 * type 1 auto, 2 passive, 3 active (the pet skill tabs); weaponMask: bit (1 << weaponKind) of the
 * weapons it needs, bit 0 = bare hands, 0x800 = needs an item in slot 10, 0 = any.
 * Buffs it gives are templates {type, value, duration s, interval s, maxUses} for the caster
 * (selfBuffs) and for each target (targetBuffs).
 *
 * Byte layout (Channel.read): short id; UTF name; UTF description; byte type; byte level;
 * short iconId; int mpCost; byte range; byte damageType; byte statusCode; byte flags(1 support,
 * 2 can target dead); int power; int weaponMask; byte nSelf; nSelf x buff; byte nTarget;
 * nTarget x buff; buff = byte type; short value; int durationSeconds; short interval; short maxUses.
 */
public class Channel implements ListEntry {
    public short id;
    public String name = "";
    public String description = "";
    public byte type = 3;
    public int state;
    public byte level = 1;
    public short iconId;
    public int mpCost;
    public byte range = 1;
    public int damageType = 1;
    public byte statusCode;
    public int flags;
    /** Base amount of damage (or healing for support skills). */
    public int power;
    public int weaponMask;
    public int[][] selfBuffs;
    public int[][] targetBuffs;
    private int rowY;

    public Channel() {
    }

    public Channel(short id, String name, int mpCost, byte range, int damageType, int power) {
        this.id = id;
        this.name = name;
        this.mpCost = mpCost;
        this.range = range;
        this.damageType = damageType;
        this.power = power;
    }

    public static Channel read(DataInputStream in) throws IOException {
        Channel c = new Channel();
        c.id = in.readShort();
        c.name = in.readUTF();
        c.description = in.readUTF();
        c.type = in.readByte();
        c.level = in.readByte();
        c.iconId = in.readShort();
        c.mpCost = in.readInt();
        c.range = in.readByte();
        c.damageType = in.readByte();
        c.statusCode = in.readByte();
        c.flags = in.readByte();
        c.power = in.readInt();
        c.weaponMask = in.readInt();
        c.selfBuffs = readBuffs(in);
        c.targetBuffs = readBuffs(in);
        return c;
    }

    private static int[][] readBuffs(DataInputStream in) throws IOException {
        int n = in.readByte();
        if (n <= 0) {
            return null;
        }
        int[][] b = new int[n][];
        for (int i = 0; i < n; ++i) {
            b[i] = new int[]{in.readByte(), in.readShort(), in.readInt(), in.readShort(), in.readShort()};
        }
        return b;
    }

    public final boolean isSupport() {
        return (this.flags & 1) != 0;
    }

    public final boolean canTargetDead() {
        return (this.flags & 2) != 0;
    }

    public final boolean needsLiveTarget() {
        return !this.canTargetDead();
    }

    public final String getDescription() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.name).append(" Lv").append(this.level);
        sb.append("\nNội lực: ").append(this.mpCost);
        if (this.description != null && this.description.length() > 0) {
            sb.append('\n').append(this.description);
        }
        return sb.toString();
    }

    /** The skill icon (/skill_<iconId>.png in images.pak), or null. */
    public final Image getIcon() {
        int n = this.iconId > 0 ? this.iconId : this.id;
        if (n <= 0 || n > GameContext.skillImages.length) {
            return null;
        }
        if (GameContext.skillImages[n - 1] == null) {
            GameContext.skillImages[n - 1] = ResourceLoader.loadImage("/images.pak", "/skill_" + n + ".png");
        }
        return GameContext.skillImages[n - 1];
    }

    public final Skill[] createSelfBuffs(long t) {
        return makeBuffs(this.selfBuffs, t);
    }

    public final Skill[] createTargetBuffs(long t) {
        return makeBuffs(this.targetBuffs, t);
    }

    private static Skill[] makeBuffs(int[][] spec, long t) {
        if (spec == null || spec.length == 0) {
            return null;
        }
        Skill[] out = new Skill[spec.length];
        for (int i = 0; i < spec.length; ++i) {
            Skill s = new Skill((byte) spec[i][0], (short) spec[i][1]);
            s.duration = spec[i][2] * 1000;
            s.interval = spec[i][3];
            s.maxUses = spec[i][4];
            s.startTime = t;
            s.nextTick = t;
            out[i] = s;
        }
        return out;
    }

    // ---- list row ----
    public int getHeight() {
        return Math.max(Draw.lineHeight, 16) + 4;
    }

    public int getY() {
        return this.rowY;
    }

    public void setY(int y) {
        this.rowY = y;
    }

    public void draw(Graphics g, int x, int y, int width, boolean selected) {
        Image icon = this.getIcon();
        int tx = x + 2;
        if (icon != null) {
            g.drawImage(icon, tx, y + 2, Graphics.TOP | Graphics.LEFT);
            tx += icon.getWidth() + 2;
        }
        g.setColor(selected ? 0xFFFF00 : 0xFFFFFF);
        g.drawString(this.name, tx, y + 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("Lv" + this.level, x + width - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
    }

    public String toString() {
        return this.name;
    }
}
