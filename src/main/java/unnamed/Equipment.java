package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An equipment item (category 1). equipSlot is the worn slot it goes to (0-19; 2 weapon, 10 special,
 * 12/14 rings, 13/15 earrings; 20-22 pet slots); partSlot the look part it changes (0 = none,
 * 15 = full outfit); modelCode/altModelCode the part code for normal/alternative bodies.
 *
 * Byte layout after the Item header: byte equipSlot; byte partSlot; short modelCode;
 * short altModelCode; byte modelLevel; byte weaponType; byte weaponKind; byte bindMode;
 * int bindFlags; short requiredForce; short requiredWisdom; short requiredAgility;
 * short requiredPhysique; short durability; short maxDurability; byte socketCount;
 * byte enhanceLevel; short power; int belongId(pet id for pet equipment, 0 = any).
 */
public class Equipment extends Item {
    public byte equipSlot;
    public byte partSlot;
    public short modelCode;
    public short altModelCode;
    public byte modelLevel;
    public byte weaponType;
    public int weaponKind;
    public byte bindMode;
    public int bindFlags;
    public short requiredForce, requiredWisdom, requiredAgility, requiredPhysique;
    public int durability, maxDurability;
    public int socketCount;
    public int enhanceLevel;
    public int powerValue;
    public int belongId;

    protected void readExtra(DataInputStream in) throws IOException {
        this.equipSlot = in.readByte();
        this.partSlot = in.readByte();
        this.modelCode = in.readShort();
        this.altModelCode = in.readShort();
        this.modelLevel = in.readByte();
        this.weaponType = in.readByte();
        this.weaponKind = in.readByte();
        this.bindMode = in.readByte();
        this.bindFlags = in.readInt();
        this.requiredForce = in.readShort();
        this.requiredWisdom = in.readShort();
        this.requiredAgility = in.readShort();
        this.requiredPhysique = in.readShort();
        this.durability = in.readShort();
        this.maxDurability = in.readShort();
        this.socketCount = in.readByte();
        this.enhanceLevel = in.readByte();
        this.powerValue = in.readShort();
        this.belongId = in.readInt();
    }

    protected void copyTo(Item c) {
        super.copyTo(c);
        Equipment e = (Equipment) c;
        e.equipSlot = this.equipSlot;
        e.partSlot = this.partSlot;
        e.modelCode = this.modelCode;
        e.altModelCode = this.altModelCode;
        e.modelLevel = this.modelLevel;
        e.weaponType = this.weaponType;
        e.weaponKind = this.weaponKind;
        e.bindMode = this.bindMode;
        e.bindFlags = this.bindFlags;
        e.requiredForce = this.requiredForce;
        e.requiredWisdom = this.requiredWisdom;
        e.requiredAgility = this.requiredAgility;
        e.requiredPhysique = this.requiredPhysique;
        e.durability = this.durability;
        e.maxDurability = this.maxDurability;
        e.socketCount = this.socketCount;
        e.enhanceLevel = this.enhanceLevel;
        e.powerValue = this.powerValue;
        e.belongId = this.belongId;
    }

    public final boolean isWeapon() {
        return this.equipSlot == 2;
    }

    public final boolean isRing() {
        return this.equipSlot == 12 || this.equipSlot == 14;
    }

    public final boolean isEarring() {
        return this.equipSlot == 13 || this.equipSlot == 15;
    }

    public final boolean isCharm() {
        return this.isEarring();
    }

    /** Rings and earrings choose their side in a dialog instead of an inline compare. */
    public final boolean isCompareBlocked() {
        return this.isRing() || this.isEarring();
    }

    /** Bound by being worn (bindMode 1 sets bit 4 of bindFlags on equip). */
    public final boolean isWorn() {
        return (this.bindFlags & 4) != 0;
    }

    public final boolean changesLook() {
        return this.partSlot > 0;
    }

    public final boolean isFullOutfit() {
        return this.partSlot == 15;
    }

    public final boolean fitsSlot(int slot) {
        if (this.isRing()) {
            return slot == 12 || slot == 14;
        }
        if (this.isEarring()) {
            return slot == 13 || slot == 15;
        }
        return slot == this.equipSlot;
    }

    public final int power() {
        // socketCount counts the free sockets ("Lỗ khảm"), which add no power
        return this.powerValue + this.enhanceLevel * 10;
    }

    public boolean isRepairable() {
        return this.maxDurability > 0 && this.durability < this.maxDurability;
    }

    public boolean isEnhanced() {
        return this.enhanceLevel > 0;
    }

    public boolean isSocketed() {
        return this.socketCount > 0;
    }

    /** Copper cost of a full repair: 1 per missing point per 10 item levels (at least 1). */
    public final int getRepairCost() {
        if (!this.isRepairable()) {
            return 0;
        }
        return (this.maxDurability - this.durability) * (this.requiredLevel / 10 + 1);
    }

    public final RichText getRepairInfo() {
        RichText m = new RichText();
        m.append(this.name, this.getNameColor());
        m.append("\nĐộ bền: " + this.durability + "/" + this.maxDurability);
        m.append("\nPhí sửa: " + this.getRepairCost() + " đồng");
        return m;
    }

    protected void describeExtra(StringBuffer sb) {
        if (this.requiredForce > 0) {
            sb.append("\nLực lượng: ").append(this.requiredForce);
        }
        if (this.requiredWisdom > 0) {
            sb.append("\nTrí tuệ: ").append(this.requiredWisdom);
        }
        if (this.requiredAgility > 0) {
            sb.append("\nNhanh nhẹn: ").append(this.requiredAgility);
        }
        if (this.requiredPhysique > 0) {
            sb.append("\nThể chất: ").append(this.requiredPhysique);
        }
        if (this.powerValue > 0) {
            sb.append("\nSức mạnh: ").append(this.power());
        }
        if (this.maxDurability > 0) {
            sb.append("\nĐộ bền: ").append(this.durability).append('/').append(this.maxDurability);
        }
        if (this.enhanceLevel > 0) {
            sb.append("\nCường hóa: +").append(this.enhanceLevel);
        }
        if (this.socketCount > 0) {
            sb.append("\nLỗ khảm: ").append(this.socketCount);
        }
        if (this.isBound() || this.isWorn()) {
            sb.append("\nĐã khóa");
        }
    }
}
