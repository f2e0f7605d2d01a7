package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * A stack of items in a bag/equipment/stall/mail cell: the item and how many (a byte).
 * locked: not available (put on sale in the stall, or chosen for a mail).
 *
 * Byte layout (ItemSlot.read): Item.read (see Item), then byte count.
 * Also holds the battle formulas (computeDamage, threat).
 */
public class ItemSlot {
    public Item item;
    public byte count;
    public boolean locked;
    public boolean marked;

    public ItemSlot(Item item, byte count) {
        this.item = item;
        this.count = count;
    }

    public ItemSlot(Item item, int count) {
        this(item, (byte) count);
    }

    public static ItemSlot read(DataInputStream in) throws IOException {
        Item item = Item.read(in);
        return new ItemSlot(item, in.readByte());
    }

    /**
     * The stall's mark (StallScreen): the bag slot still has some of its count to offer; it is
     * cleared once all of it is listed, and set again when a listing comes back. Apart from
     * isAvailable, BagScreen's mark.
     */
    private boolean stocked = true;

    public final boolean isLocked() {
        return this.stocked;
    }

    public final void setLocked(boolean locked) {
        this.stocked = locked;
    }

    public final boolean isAvailable() {
        return !this.locked;
    }

    public final void setAvailable(boolean available) {
        this.locked = !available;
    }

    public final void setMarked(boolean marked) {
        this.marked = marked;
    }

    /** The inventory of this player changed: the item view on top of the screen stack redraws. */
    public static void notifyChanged(Player player) {
        if (game.main.GameCanvas.instance == null) {
            return;
        }
        Screen top = game.main.GameCanvas.instance.topScreen();
        if (top instanceof ItemPanel) {
            ((ItemPanel) top).refresh();
        }
    }

    // ---- battle formulas ----
    /**
     * {amount, code}: code 0 normal, 2 critical, 4 no effect (miss or immune, amount 0).
     * Physical damage: power + level*2 against the victim's level; magic uses willpower;
     * support skills heal power + caster level. Amount varies by +-10% and is at least 1.
     */
    public static int[] computeDamage(Actor attacker, Channel skill, Actor victim, Random r) {
        int base = skill.power + attacker.level * 2;
        if (skill.isSupport()) {
            return new int[]{base + attacker.willpower, 0};
        }
        if (victim.isDead()) {
            return new int[]{0, 4};
        }
        if (skill.damageType == 2) {
            base += attacker.willpower - victim.willpower / 2;
        } else {
            base -= victim.level;
        }
        int hitChance = 90 + (attacker.level - victim.level);
        if (r.nextInt(100) >= Math.max(50, Math.min(99, hitChance))) {
            return new int[]{0, 4};
        }
        int amount = base + base * (r.nextInt(21) - 10) / 100;
        int code = 0;
        if (r.nextInt(100) < 5) {
            amount = amount * 3 / 2;
            code = 2;
        }
        return new int[]{Math.max(1, amount), code};
    }

    /** Threat from one action: damage plus a share of the MP spent, support skills their cost. */
    public static int threat(Actor attacker, Channel skill, int damage) {
        return Math.abs(damage) + skill.mpCost * 2 + 1;
    }

    public String toString() {
        return this.item == null ? "" : this.item.name;
    }
}
