package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A usable item (category 2): medicine, scrolls, quest hand-ins. Its effect is a buff template.
 * traits: bit 0 usable in battle, bit 1 usable on the map, bit 2 revives (may target the dead),
 * bit 3 usable on a pet, bit 4 usable on the character.
 *
 * Byte layout after the Item header: byte traits; byte effectCode; short value;
 * int durationSeconds; short interval; short maxUses.
 */
public class Entity extends Item {
    public int traits = 0x13;
    public Dose effect = new Dose();

    /** The buff an item gives: type code, amount, duration (s), tick interval (s), use limit. */
    public static final class Dose {
        public byte code;
        public short value;
        public int duration;
        public short interval;
        public short maxUses;

        public Skill createBuff() {
            Skill s = new Skill(this.code, this.value);
            s.duration = this.duration * 1000;
            s.interval = this.interval;
            s.maxUses = this.maxUses;
            return s;
        }
    }

    protected void readExtra(DataInputStream in) throws IOException {
        this.traits = in.readByte();
        this.effect.code = in.readByte();
        this.effect.value = in.readShort();
        this.effect.duration = in.readInt();
        this.effect.interval = in.readShort();
        this.effect.maxUses = in.readShort();
    }

    protected void copyTo(Item c) {
        super.copyTo(c);
        Entity e = (Entity) c;
        e.traits = this.traits;
        e.effect = this.effect;
    }

    public final boolean revivesTarget() {
        return (this.traits & 4) != 0;
    }

    public final boolean needsLiveTarget() {
        return !this.revivesTarget();
    }

    public final boolean isCombatOnly() {
        return (this.traits & 1) != 0 && (this.traits & 2) == 0;
    }

    public final boolean isFieldUsable() {
        return (this.traits & 2) != 0;
    }

    protected void describeExtra(StringBuffer sb) {
        if (this.effect.code != 0) {
            sb.append('\n').append(Skill.nameFor(this.effect.code)).append(' ').append(this.effect.value);
        }
        if (this.effect.duration > 0) {
            sb.append("\nThời lượng: ").append(this.effect.duration).append("s");
        }
    }
}
