package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A world actor: the player or another player's avatar (also a row in contact/member lists).
 * It walks on the map (x, y in map pixels, the feet point), wears a look (appearanceBits -> look),
 * may have a pet following it and belongs to a team (leaderId) and a guild.
 */
public class Actor2 extends Actor implements ListEntry {
    public byte hairStyle;
    public byte hairColor;
    public byte[] appearanceBits = new byte[12];
    public Font look;
    public int action;
    public int leaderId;
    /** Guild rank in member lists; player rank otherwise. */
    public byte rank;
    public short attack, defense, hit, dodge, crit;
    public int reputation;
    public short honor;
    public int guildId;
    public String guildName;
    public byte guildRank;
    public byte guildTitle;
    public byte faction;
    public byte gender;
    public Vector commandQueue = new Vector();
    public Vector statusIds = new Vector();
    public int nameColor = 0xFFFFFF;
    public int titleColor = 0xFFFF00;
    public int vipLevel, honorPoints, arenaPoints;
    public Channel currentSkill;
    public ChannelGroup pet;
    public byte[] extraData;
    public String title;
    public String note;
    /** 1 = online (contact and member rows). */
    public byte status;
    public byte present;
    /** The player's map mode (peace/PK), reset to the map's default mode. */
    public byte mode;
    /** Bits of the state flags: 1 vending, 2 awaiting duel, 4 hidden, 8 away, 16 following. */
    public int stateFlags;
    public Vector path = new Vector();
    protected EffectSprite lookSprite;
    protected boolean animating = true;
    private int rowY;

    public Actor2() {
        this((byte) 2);
    }

    public Actor2(byte kind) {
        super(kind);
        this.entityType = 8;
    }

    // ---- look ----
    public final void setLook(Font look) {
        this.look = look;
        this.presetSprite = look;
        this.lookSprite = look == null ? null : new EffectSprite(look);
        if (this.lookSprite != null) {
            this.lookSprite.setAnimated(this.animating);
        }
    }

    /** The look, built from the appearance bits on first use. */
    public final Font getLook() {
        if (this.look == null && this.appearanceBits != null) {
            this.initLook();
        }
        return this.look;
    }

    /** Builds the look from the appearance bits. */
    public final void initLook() {
        this.setLook(Font.fromBits(this.appearanceBits));
    }

    /** True when the worn weapon/outfit uses the alternative model (female bodies). */
    public final boolean usesAltModel() {
        return this.gender == 1;
    }

    public final void setAction(int action, boolean force) {
        if (!force && this.action == action) {
            return;
        }
        this.action = action;
        if (this.lookSprite != null) {
            this.lookSprite.start(action, 0, 0, this.getFacing() == 1, false);
        }
    }

    public final void setFacing(int dir) {
        this.setDirection(dir);
    }

    public final int getFacing() {
        return this.getDirection();
    }

    public final void setAnimFrame(int frame) {
        this.setFrame(frame);
    }

    public final void setAnimating(boolean on) {
        this.animating = on;
        if (this.lookSprite != null) {
            this.lookSprite.setAnimated(on);
        }
    }

    /** Derived stats: the look may change the sprite size. */
    public void updateStats() {
        if (this.maxHp < this.hp) {
            this.maxHp = this.hp;
        }
        if (this.maxMp < this.mp) {
            this.maxMp = this.mp;
        }
    }

    /** The HUD shows the current buffs again. */
    public void refreshHud() {
        this.rebuildSkills();
    }

    // ---- team and state ----
    public final void refreshLeader() {
        if (this.leaderId == 0) {
            this.stateFlags &= ~16;
        }
    }

    public final boolean inGroup() {
        return this.leaderId != 0;
    }

    public final boolean isLeader() {
        return this.leaderId != 0 && this.leaderId == this.id;
    }

    public final boolean isFollowing() {
        return this.inGroup() && !this.isLeader() && (this.stateFlags & 16) != 0;
    }

    public final void setFollowing(boolean on) {
        this.stateFlags = on ? this.stateFlags | 16 : this.stateFlags & ~16;
    }

    public final boolean hasStall() {
        return (this.stateFlags & 1) != 0;
    }

    /** Same as hasStall / inGroup / isLeader (the names Player's first lines use). */
    public final boolean isVending() {
        return hasStall();
    }

    public final boolean inTeam() {
        return inGroup();
    }

    public final boolean isTeamLeader() {
        return isLeader();
    }

    public final boolean isAwaitingDuel() {
        return (this.stateFlags & 2) != 0;
    }

    public final boolean isHidden() {
        return (this.stateFlags & 4) != 0;
    }

    public final boolean isAway() {
        return (this.stateFlags & 8) != 0;
    }

    /** Member/contact rows: the server's status byte (1 = online). */
    public final void setState(byte status) {
        this.status = status;
    }

    /** Shown on the map: oneself, team mates and guild mates always; others as the view setting allows. */
    public final boolean isRelatedTo(Combatant other) {
        if (other == null) {
            return false;
        }
        if (other == this || other.id == this.id) {
            return true;
        }
        if (other instanceof Actor2) {
            Actor2 a = (Actor2) other;
            if (this.inGroup() && a.leaderId == this.leaderId || this.guildId > 0 && a.guildId == this.guildId) {
                return true;
            }
        }
        if (GameContext.viewRange < 0) {
            return false;
        }
        int range = GameContext.viewRange * (Camera.tileWidth > 0 ? Camera.tileWidth : 16);
        return Math.abs(other.x - this.x) <= range && Math.abs(other.y - this.y) <= range;
    }

    /** The map's visibility filter under the tile layer's names (same as isRelatedTo). */
    public final boolean isAllyActor(Actor2 other) {
        return this.isRelatedTo(other);
    }

    public final boolean isAllyCombatant(Combatant other) {
        return this.isRelatedTo(other);
    }

    /** Another player who is not in our team or guild. */
    public final boolean isHostileTo(Combatant other) {
        if (!(other instanceof Actor2) || other.id == this.id) {
            return false;
        }
        Actor2 a = (Actor2) other;
        return !(this.inGroup() && a.leaderId == this.leaderId) && !(this.guildId > 0 && a.guildId == this.guildId);
    }

    public static boolean addUnique(Vector list, Actor2 a) {
        if (list == null || a == null) {
            return false;
        }
        for (int i = 0; i < list.size(); ++i) {
            if (((Actor2) list.elementAt(i)).id == a.id) {
                return false;
            }
        }
        list.addElement(a);
        return true;
    }

    // ---- pet ----
    public void dismissPet() {
        this.pet = null;
    }

    public final void selectSkill(int id) {
        for (int i = 0; this.knownSkills != null && i < this.knownSkills.size(); ++i) {
            Channel c = (Channel) this.knownSkills.elementAt(i);
            if (c.id == id) {
                this.currentSkill = c;
                return;
            }
        }
    }

    // ---- buffs ----
    // ---- copies ----
    /** A new object of the runtime class (a Player for a Player). */
    public GameObject copyPlayer() {
        return this.newInstance();
    }

    /** Copies the actor part into c. */
    public final void copyInto(Actor2 c) {
        this.copyBattleState(c);
        c.hairStyle = this.hairStyle;
        c.hairColor = this.hairColor;
        c.action = this.action;
        c.leaderId = this.leaderId;
        c.rank = this.rank;
        c.attack = this.attack;
        c.defense = this.defense;
        c.hit = this.hit;
        c.dodge = this.dodge;
        c.crit = this.crit;
        c.honor = this.honor;
        c.faction = this.faction;
        c.gender = this.gender;
        c.currentSkill = this.currentSkill;
        c.pet = this.pet;
        c.stateFlags = this.stateFlags;
        c.title = this.title;
    }

    // ---- movement and world state ----
    /** Tile last reported to the server (position sync). */
    public int lastSentX = -1, lastSentY = -1;
    /** Team size (leader included); 0 = no team. */
    public int groupSize;
    /** Help invites sent to this actor still waiting for an answer. */
    public int pendingInvite;
    /** Points spent by server-side fights (auto fight); 0 = fight locally. */
    public int actionPoints;
    protected boolean resting, autoMove, moving, casting, dueling, locked, petHidden;

    /** Adds a point (map pixels) to walk to. */
    public final void walkTo(int tx, int ty) {
        this.path.addElement(new int[]{tx, ty});
    }

    public final void stopMoving() {
        this.targetX = -1;
        this.targetY = -1;
        this.moving = false;
        if (this.action == 1) {
            this.setAction(0, false);
        }
    }

    public final void clearPath() {
        this.path.removeAllElements();
    }

    public final boolean isMoving() {
        return this.moving || this.targetX >= 0 || this.path.size() > 0;
    }

    public final void setMoving(boolean on) {
        this.moving = on;
        if (!on) {
            this.stopMoving();
            this.clearPath();
        }
    }

    public final boolean isResting() {
        return this.resting;
    }

    public final void setResting(boolean on) {
        this.resting = on;
        this.setAction(on ? 2 : 0, true);
    }

    public final boolean isAutoPathing() {
        return this.autoMove;
    }

    public final void setAutoMove(boolean on) {
        this.autoMove = on;
        if (!on) {
            this.clearPath();
        }
    }

    public final boolean isCasting() {
        return this.casting;
    }

    public final void setCasting(boolean on) {
        this.casting = on;
    }

    public final boolean isDueling() {
        return this.dueling;
    }

    public final void setDueling(boolean on) {
        this.dueling = on;
    }

    /** Locked while a scripted scene runs: no shortcuts, no walking. */
    public final boolean isLocked() {
        return this.locked;
    }

    public final void setLocked(boolean on) {
        this.locked = on;
    }

    public final boolean isPetHidden() {
        return this.petHidden || this.pet == null;
    }

    public final void setPetHidden(boolean on) {
        this.petHidden = on;
    }

    /** A message is waiting over the map for the confirm key. */
    public final boolean hasPendingDialog() {
        return !GameContext.pendingMessages().isEmpty();
    }

    /**
     * Monsters engage an idle player near them (the encounter, GameCanvas.checkAutoTrade, the only
     * way a fight starts); the monster that fought is hidden until it respawns, so it doesn't repeat.
     */
    public final boolean hasAutoTarget() {
        return true;
    }

    public final boolean canAct() {
        return !this.isDead() && !this.resting && !this.locked;
    }

    public final int getActionPoints() {
        return this.actionPoints;
    }

    /** The target tile and its four neighbours (what a move toward it may touch). */
    public final int[][] neighborTiles(int tileX, int tileY) {
        return new int[][]{{tileX, tileY}, {tileX, tileY - 1}, {tileX, tileY + 1}, {tileX - 1, tileY}, {tileX + 1, tileY}};
    }

    /** A move to report to the server (sent with the next batch). */
    public final void queueAction(game.main.Action move) {
        GameContext.pendingMoves().addElement(move);
    }

    /** Has a name and a look: fully known (a sync may have sent only the id). */
    public final boolean isValid() {
        return this.name != null && this.appearanceBits != null;
    }

    public final boolean isSameGroup(Actor2 other) {
        return other != null && this.inGroup() && other.leaderId == this.leaderId;
    }

    /** Walks at the head of its team. */
    public final boolean isFront() {
        return this.isLeader();
    }

    public final boolean isOnlyMember() {
        return this.groupSize <= 1;
    }

    public final boolean canDisband() {
        return this.isLeader() && this.groupSize > 1;
    }

    public final boolean hasGuild() {
        return this.guildId > 0;
    }

    public final void resetAnimation() {
        this.setAction(0, true);
        this.setAnimFrame(0);
    }

    public void reset() {
        this.clearPath();
        this.stopMoving();
        this.commandQueue.removeAllElements();
        this.resting = false;
        this.autoMove = false;
        this.casting = false;
    }

    /** One step toward the target or the next path point. */
    public boolean refresh() {
        if (this.targetX < 0 && this.path.size() > 0) {
            int[] p = (int[]) this.path.elementAt(0);
            this.path.removeElementAt(0);
            this.targetX = p[0];
            this.targetY = p[1];
        }
        boolean walking = super.refresh();
        if (walking) {
            this.setAction(1, false);
        } else if (this.action == 1 && this.path.size() == 0) {
            this.setAction(0, false);
        }
        if (this.pet != null && !this.isPetHidden()) {
            this.pet.follow(this);
        }
        return walking;
    }

    /**
     * Per-frame logic apart from motion and animation (the canvas calls refresh and flush for
     * those): in a battle the battle animation plays.
     */
    public void update() {
        if (this.anim != null && this.frame >= 0) {
            this.anim.update();
        }
    }

    public void flush() {
        if (this.lookSprite != null) {
            this.lookSprite.update();
        }
        super.flush();
    }

    public void setDirection(int dir) {
        boolean changed = dir != this.direction;
        super.setDirection(dir);
        if (changed && this.lookSprite != null) {
            this.lookSprite.start(this.action, 0, 0, dir == 1, false);
            this.lookSprite.setAnimated(this.animating);
        }
    }

    /** Back from a battle: the look is the sprite again and the battle animation stops. */
    public void initSprite() {
        this.setSprite(this.look);
        this.anim = null;
    }

    public void paint(Graphics g, int x, int y) {
        if (this.anim != null || this.lookSprite == null) {
            super.paint(g, x, y);
        } else if (this.lookSprite != null) {
            this.lookSprite.paint(g, x, y);
        }
        // the others' names come from Camera.drawNames (over the whole map)
        if (this.name != null && GameContext.showNames() && this == GameContext.session.player) {
            g.setColor(this.nameColor);
            g.drawString(this.name, x, y - this.height - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // ---- list row (contacts, members) ----
    public int getHeight() {
        return Draw.lineHeight + 4;
    }

    public int getY() {
        return this.rowY;
    }

    public void setY(int y) {
        this.rowY = y;
    }

    public void draw(Graphics g, int x, int y, int width, boolean selected) {
        g.setColor(selected ? 0xFFFF00 : (this.status == 1 ? 0xFFFFFF : 0x999999));
        g.drawString(this.name == null ? "" : this.name, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        // guild member rows: the rank's title under the middle column
        if (this.title != null) {
            g.drawString(this.title, x + width / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString("Lv" + this.level, x + width - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
    }

    public String toString() {
        return this.name;
    }

    /** Same as isLeader. */
    public final boolean isCaptain() {
        return isLeader();
    }
}
