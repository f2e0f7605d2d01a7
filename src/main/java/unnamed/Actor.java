package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.Action;

/**
 * A battle unit (player, pet or monster). Slots 0-9 are the left side, 10-19 the right side.
 * speed is the turn interval in 10 ms units; nextTurnTime -1 means waiting for input.
 * buffs: Skill (status effect) objects keyed by their type (Byte).
 */
public class Actor extends Combatant {
    public byte slot = -1;
    public int speed = 100;
    public long lastTurnTime;
    public long nextTurnTime = -1L;
    public boolean onLeft;
    public int[] threat;
    public int hp;
    public int mp;
    public int maxHp = 1;
    public int maxMp = 1;
    public int level;
    public int willpower;
    public Channel attackSkill;
    public short openingSkillId;
    public Vector knownSkills = new Vector();
    public AiHelper ai;
    public int actionCount;
    public boolean fled;
    public int catchable;
    public Hashtable buffs = new Hashtable();
    /** The active buffs as an array (HUD and effects menu); null until a buff is added. */
    public Skill[] skills;
    public int displayedBuff;
    /** [0][i] kind (1 skill, 2 item), [1][i] skill or item id; row of 5 hotkeys. */
    public short[][] shortcuts = new short[2][5];
    public Font presetSprite;
    public int modelId;
    public String fileName;
    public int reflectPhysical, reflectMagic, reflectSpecial;
    public int antiReflectPhysical, antiReflectMagic, antiReflectSpecial;
    public int resistForget, resistSeal, resistConfusion, resistFreeze, resistPetrify, resistChaos, resistPoison, resistSleep;
    public Object lastAttacker;
    private static final Random RANDOM = new Random();
    public boolean waiting;
    /** An equipped kind-0 effect is in force (player: 16 worn slots, pet: its 3 slots). */
    public boolean readyToFight;
    protected Font sprite;
    protected Callback anim;
    protected int animAction = -1;
    protected int frame = -1;

    public Actor() {
    }

    public Actor(byte kind) {
        super(kind);
    }

    // ---- state ----
    public boolean isDead() {
        return this.hp <= 0;
    }

    public final boolean hasBuff(int type) {
        return this.buffs != null && this.buffs.containsKey(new Byte((byte) type));
    }

    /** Asleep (-15), paralysed (-18) or frozen (-19): the unit cannot act. */
    public final boolean isDisabled() {
        return this.isDead() || this.hasBuff(-15) || this.hasBuff(-18) || this.hasBuff(-19);
    }

    public final boolean isFrozen() {
        return this.hasBuff(-19);
    }

    public boolean isUntargetable() {
        return this.fled;
    }

    public final boolean isChaotic() {
        return this.hasBuff(-16);
    }

    public final boolean isConfused() {
        return this.hasBuff(-20);
    }

    public final boolean isTaunted() {
        return this.hasBuff(-13);
    }

    /** Sealed (-17) units cannot cast skills. */
    public final boolean canCastSkills() {
        return !this.isDisabled() && !this.hasBuff(-17);
    }

    public final boolean canAttack() {
        return !this.isDisabled() && !this.fled;
    }

    /** An action has been chosen for this unit (queued code 1 skill, 2 item, 3 capture, ...). */
    public final boolean isActionReady(byte action) {
        return action > 0 && !this.isDead();
    }

    // ---- skills and AI ----
    public final Channel getSkill(short id) {
        if (this.attackSkill != null && this.attackSkill.id == id) {
            return this.attackSkill;
        }
        for (int i = 0; this.knownSkills != null && i < this.knownSkills.size(); ++i) {
            Channel c = (Channel) this.knownSkills.elementAt(i);
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    public final boolean canUse(Channel skill) {
        return skill != null && this.mp >= skill.mpCost && (skill == this.attackSkill || this.canCastSkills());
    }

    public final Vector getSkills() {
        return this.knownSkills;
    }

    /** A random usable known skill, else the plain attack. */
    public final Channel pickSkill() {
        Vector usable = new Vector();
        for (int i = 0; this.knownSkills != null && i < this.knownSkills.size(); ++i) {
            Channel c = (Channel) this.knownSkills.elementAt(i);
            if (this.canUse(c)) {
                usable.addElement(c);
            }
        }
        if (usable.size() > 0 && (this.attackSkill == null || RANDOM.nextInt(3) != 0)) {
            return (Channel) usable.elementAt(RANDOM.nextInt(usable.size()));
        }
        return this.attackSkill != null ? this.attackSkill : (usable.size() > 0 ? (Channel) usable.elementAt(0) : null);
    }

    /**
     * The enemy slot with the highest threat (ties: the lowest slot) among live enemies of the
     * running battle; with no threat yet, a random live enemy. A slot 0-19.
     */
    public final byte defaultTarget() {
        int base = this.slot < 10 ? 10 : 0;
        Actor[] list = game.main.GameCanvas.battle == null ? null : game.main.GameCanvas.battle.unitCopies;
        int best = -1;
        int bestThreat = 0;
        for (int i = 0; this.threat != null && i < this.threat.length; ++i) {
            Actor a = list == null || base + i >= list.length ? null : list[base + i];
            if ((list == null || a != null && !a.isDead() && !a.isUntargetable()) && this.threat[i] > bestThreat) {
                bestThreat = this.threat[i];
                best = i;
            }
        }
        if (best < 0 && list != null) {
            int pick = game.main.BattleScreen.pickTarget(list, base, 10, RANDOM, this);
            return (byte) (pick < 0 ? base : pick);
        }
        return (byte) (base + Math.max(best, 0));
    }

    public final void addThreat(Actor attacker, int amount) {
        if (attacker == null || this.threat == null || attacker.slot < 0) {
            return;
        }
        this.threat[attacker.slot % 10] += amount;
        this.lastAttacker = attacker;
    }

    /** A line the unit shouts before casting; monsters only, now and then. */
    public String battleCry() {
        return null;
    }

    // ---- stats ----
    public final void changeHp(int delta) {
        this.hp += delta;
        if (this.hp < 0) {
            this.hp = 0;
        }
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
    }

    public final void changeMp(int delta) {
        this.mp += delta;
        if (this.mp < 0) {
            this.mp = 0;
        }
        if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }
    }

    public final void addHp(int delta) {
        this.changeHp(delta);
    }

    public final void addMp(int delta) {
        this.changeMp(delta);
    }

    /** Killed by a periodic effect: buffs go and the unit leaves the turn order. */
    public void die(Object killer, long tick) {
        this.hp = 0;
        this.lastAttacker = killer;
        this.clearBuffs(this.buffs, tick);
        this.nextTurnTime = -1L;
    }

    public final int hpPercent() {
        return this.maxHp <= 0 ? 0 : Math.max(0, Math.min(100, this.hp * 100 / this.maxHp));
    }

    /** Turn gauge: time since the last turn against the interval; 100 or more = due. */
    public final int gaugePercent(long now) {
        if (this.nextTurnTime < 0L) {
            return 100;
        }
        long span = this.speed * 10L;
        if (span <= 0L) {
            return 100;
        }
        long done = now - this.lastTurnTime;
        return done <= 0L ? 0 : (int) (done * 100L / span);
    }

    // ---- buffs ----
    public final Skill getBuff(byte type) {
        return this.buffs == null ? null : (Skill) this.buffs.get(new Byte(type));
    }

    /** Adds or replaces the buff of the same type. */
    public void addBuff(Skill buff) {
        if (buff == null) {
            return;
        }
        if (this.buffs == null) {
            this.buffs = new Hashtable();
        }
        this.buffs.put(new Byte(buff.type), buff);
        this.rebuildSkills();
    }

    /** Refreshes the skills array from the buff table. */
    protected final void rebuildSkills() {
        if (this.buffs == null || this.buffs.isEmpty()) {
            this.skills = null;
            return;
        }
        this.skills = new Skill[this.buffs.size()];
        Enumeration e = this.buffs.elements();
        for (int i = 0; e.hasMoreElements(); ++i) {
            this.skills[i] = (Skill) e.nextElement();
        }
    }

    public final void removeBuffType(Hashtable list, byte type, long t) {
        if (list != null) {
            list.remove(new Byte(type));
        }
        this.rebuildSkills();
    }

    public final void removeBuff(Hashtable list, Skill buff, long t) {
        if (list != null && buff != null) {
            list.remove(new Byte(buff.type));
        }
        this.rebuildSkills();
    }

    public final void clearBuffs(Hashtable list, long t) {
        if (list != null) {
            list.clear();
        }
        this.displayedBuff = 0;
        this.rebuildSkills();
    }

    /**
     * Finished buffs are dropped; periodic buffs that are due apply their elapsed ticks.
     * Returns the resulting events, or null.
     */
    public final Action[] tickBuffs(Hashtable list, long t, boolean self) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        Vector events = new Vector();
        Vector done = new Vector();
        Enumeration e = list.elements();
        while (e.hasMoreElements()) {
            Skill b = (Skill) e.nextElement();
            if (b.isFinished(t)) {
                done.addElement(b);
                continue;
            }
            Action[] r = b.applyElapsed(this, t);
            for (int i = 0; r != null && i < r.length; ++i) {
                if (r[i] != null) {
                    events.addElement(r[i]);
                }
            }
        }
        for (int i = 0; i < done.size(); ++i) {
            this.removeBuff(list, (Skill) done.elementAt(i), t);
        }
        if (events.size() == 0) {
            return null;
        }
        Action[] out = new Action[events.size()];
        events.copyInto(out);
        return out;
    }

    /** The periodic buff whose next tick comes first, or null. */
    public final Skill nextDueBuff(long t) {
        Skill best = null;
        if (this.buffs == null) {
            return null;
        }
        Enumeration e = this.buffs.elements();
        while (e.hasMoreElements()) {
            Skill b = (Skill) e.nextElement();
            if (b.isActive() && (best == null || b.nextTick < best.nextTick)) {
                best = b;
            }
        }
        return best;
    }

    // ---- turn flow ----
    public void resetState() {
        this.fled = false;
        this.waiting = false;
        this.actionCount = 0;
        this.displayedBuff = 0;
    }

    public final void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    /** A copy for the battle simulation: the numbers, a fresh buff table with buff copies. */
    public Actor copy() {
        Actor c = (Actor) this.newInstance();
        this.copyBattleState(c);
        return c;
    }

    protected final void copyBattleState(Actor c) {
        c.id = this.id;
        c.kind = this.kind;
        c.name = this.name;
        c.x = this.x;
        c.y = this.y;
        c.width = this.width;
        c.height = this.height;
        c.direction = this.direction;
        c.slot = this.slot;
        c.speed = this.speed;
        c.lastTurnTime = this.lastTurnTime;
        c.nextTurnTime = this.nextTurnTime;
        c.onLeft = this.onLeft;
        if (this.threat != null) {
            c.threat = new int[this.threat.length];
            System.arraycopy(this.threat, 0, c.threat, 0, this.threat.length);
        }
        c.hp = this.hp;
        c.mp = this.mp;
        c.maxHp = this.maxHp;
        c.maxMp = this.maxMp;
        c.level = this.level;
        c.willpower = this.willpower;
        c.attackSkill = this.attackSkill;
        c.openingSkillId = this.openingSkillId;
        c.knownSkills = this.knownSkills;
        c.ai = this.ai;
        c.actionCount = this.actionCount;
        c.fled = this.fled;
        c.catchable = this.catchable;
        c.buffs = new Hashtable();
        if (this.buffs != null) {
            Enumeration e = this.buffs.elements();
            while (e.hasMoreElements()) {
                Skill b = ((Skill) e.nextElement());
                Skill bc = b.copy();
                bc.nextTick = b.nextTick;
                bc.maxUses = b.maxUses;
                c.buffs.put(new Byte(bc.type), bc);
            }
        }
        c.shortcuts = this.shortcuts;
        c.presetSprite = this.presetSprite;
        c.modelId = this.modelId;
        c.fileName = this.fileName;
        c.reflectPhysical = this.reflectPhysical;
        c.reflectMagic = this.reflectMagic;
        c.reflectSpecial = this.reflectSpecial;
        c.antiReflectPhysical = this.antiReflectPhysical;
        c.antiReflectMagic = this.antiReflectMagic;
        c.antiReflectSpecial = this.antiReflectSpecial;
        c.resistForget = this.resistForget;
        c.resistSeal = this.resistSeal;
        c.resistConfusion = this.resistConfusion;
        c.resistFreeze = this.resistFreeze;
        c.resistPetrify = this.resistPetrify;
        c.resistChaos = this.resistChaos;
        c.resistPoison = this.resistPoison;
        c.resistSleep = this.resistSleep;
        c.sprite = this.sprite;
    }

    // ---- sprite ----
    public void setSprite(Font sprite) {
        this.sprite = sprite;
        this.anim = null;
        this.animAction = -1;
    }

    public Font getSprite() {
        return this.sprite;
    }

    /** Monsters: the sprite of their script file (fileName, default "a_m_<modelId>"), loaded. */
    public void initSprite() {
        if (this.fileName == null) {
            this.fileName = "a_m_" + this.modelId;
        }
        if (this.sprite == null) {
            this.sprite = new Font(this.fileName);
            this.sprite.load();
        }
        this.anim = null;
    }

    public void setAnimation(int action, boolean loop) {
        this.frame = 0;
        if (this.sprite != null && (this.anim == null || this.animAction != action)) {
            this.anim = this.sprite.open(action, loop);
            this.anim.flipH = this.direction == 1;
        }
        this.animAction = action;
    }

    /** -1 = stop on no frame (the sprite is drawn still). */
    public void setFrame(int frame) {
        this.frame = frame;
    }

    public final void playAction(int action, int arg) {
        this.setAnimation(action, true);
    }

    public final void playActionOnce(int action, int arg, boolean hold) {
        this.setAnimation(action, false);
    }

    public void paint(Graphics g, int x, int y) {
        if (this.anim != null) {
            this.anim.paint(g, x, y);
        } else {
            super.paint(g, x, y);
        }
    }

    public void flush() {
        if (this.anim != null && this.frame >= 0) {
            this.anim.update();
        }
    }

    /** One battle frame: the unit's animation plays (battle units do not walk). */
    public void update() {
        this.flush();
    }
}
