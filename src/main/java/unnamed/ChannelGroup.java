package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A pet: a battle unit of kind 4 that follows its owner on the map. Its skills are knownSkills
 * (Channel, type 1 auto / 2 passive / 3 active); equipment[0..2] are its special, accessory and ring
 * slots (item slotType 20, 21, 22). rating is the owner level needed to carry it; tiredness 100
 * or more = tired.
 *
 * Byte layout (ChannelGroup.read): int id; UTF name; short modelId; byte grade; byte level;
 * short rating; byte tiredness; int hp; int mp; int maxHp; int maxMp; int exp; int maxExp;
 * short strength; short intelligence; short agility; short physique; short speed; int baseHp;
 * byte n; n x Channel.read (its skills); byte m; m x byte appearance.
 */
public class ChannelGroup extends Actor {
    public boolean resting;
    public int savedHp;
    public int savedMp;
    public int chosenSlot = -1;
    public byte grade;
    public int tiredness;
    public int rating;
    public int exp, maxExp;
    public int strength, intelligence, agility, physique;
    public int baseHp;
    public byte[] appearance = new byte[4];
    public ItemSlot[] equipment = new ItemSlot[3];
    public int leaderId;
    private Font model;
    private EffectSprite view;

    public static final String[] GRADES = {"Thường", "Tốt", "Hiếm", "Quý", "Thần"};

    public ChannelGroup() {
        super((byte) 4);
        this.entityType = 4;
    }

    /** Made directly: each battle copies its units, and after 15 reflective calls MicroEmulator's class loader refuses the accessor the JVM generates. */
    protected GameObject newInstance() {
        return new ChannelGroup();
    }

    public static ChannelGroup read(DataInputStream in) throws IOException {
        ChannelGroup p = new ChannelGroup();
        p.id = in.readInt();
        p.name = in.readUTF();
        p.modelId = in.readShort();
        p.grade = in.readByte();
        p.level = in.readByte();
        p.rating = in.readShort();
        p.tiredness = in.readByte();
        p.hp = in.readInt();
        p.mp = in.readInt();
        p.maxHp = in.readInt();
        p.maxMp = in.readInt();
        p.exp = in.readInt();
        p.maxExp = in.readInt();
        p.strength = in.readShort();
        p.intelligence = in.readShort();
        p.agility = in.readShort();
        p.physique = in.readShort();
        p.speed = in.readShort();
        p.baseHp = in.readInt();
        int n = in.readByte();
        for (int i = 0; i < n; ++i) {
            p.knownSkills.addElement(Channel.read(in));
        }
        int m = in.readByte();
        if (m > 0) {
            p.appearance = new byte[m];
            in.readFully(p.appearance);
        }
        return p;
    }

    /** The name, as the pet list (an ItemList) draws its entries. */
    public String toString() {
        return this.name;
    }

    /** Name, grade, level, stats and skills, for the pet info dialog. */
    public final String getDescription() {
        StringBuffer sb = new StringBuffer(this.name == null ? "" : this.name);
        sb.append("\nCấp: ").append(this.level).append("  (").append(describeGrade(this.grade)).append(')');
        sb.append("\nHP: ").append(this.hp).append('/').append(this.maxHp);
        sb.append("\nMP: ").append(this.mp).append('/').append(this.maxMp);
        sb.append("\nLực lượng: ").append(this.strength).append("  Trí tuệ: ").append(this.intelligence);
        sb.append("\nNhanh nhẹn: ").append(this.agility).append("  Thể chất: ").append(this.physique);
        sb.append("\nMệt mỏi: ").append(this.tiredness).append("  Đánh giá: ").append(this.rating);
        for (int i = 0; this.knownSkills != null && i < this.knownSkills.size(); ++i) {
            sb.append(i == 0 ? "\nKỹ năng: " : ", ").append(((Channel) this.knownSkills.elementAt(i)).name);
        }
        return sb.toString();
    }

    public static String describeGrade(int grade) {
        return grade >= 0 && grade < GRADES.length ? GRADES[grade] : String.valueOf(grade);
    }

    public final boolean isTired() {
        return this.tiredness >= 100;
    }

    public final boolean inTeam() {
        return this.leaderId != 0;
    }

    /** Fighting strength, shown in pet choosers and summed by the owner. */
    public final int power() {
        return this.level * 10 + this.strength + this.intelligence + this.agility + this.physique + this.maxHp / 10;
    }

    // ---- equipment and look (pet bag) ----
    /** Puts the item into the slot its slotType names (20-22), returning what was there. */
    public final ItemSlot equip(ItemSlot slot) {
        if (slot == null || !(slot.item instanceof Equipment)) {
            return null;
        }
        int i = ((Equipment) slot.item).equipSlot - 20;
        if (i < 0 || i >= this.equipment.length) {
            return null;
        }
        ItemSlot old = this.equipment[i];
        this.equipment[i] = slot;
        return old;
    }

    public final void setModel(Font model) {
        this.model = model;
    }

    public final void refreshAppearance() {
        if (this.model != null) {
            this.model.commit();
            this.view = new EffectSprite(this.model);
        }
    }

    /** Writes one part into the pet appearance bits (same layout as the player's). */
    public static void setAppearancePart(byte[] appearance, int partType, int partId, int partStyle) {
        Player.writeBits(appearance, partType, partId, partStyle);
    }

    /** 0 = the pet can use it; 1 dead, 2 level too low, 3 not a pet item. */
    public final int checkUse(Entity item) {
        if (item == null || (item.traits & 8) == 0) {
            return 3;
        }
        if (this.isDead() && !item.revivesTarget()) {
            return 1;
        }
        if (item.requiredLevel > this.level) {
            return 2;
        }
        return 0;
    }

    public static String getErrorMessage(int err, ChannelGroup pet, Entity item) {
        switch (err) {
            case 1:
                return pet.name + " đã chết!";
            case 2:
                return "Cấp " + pet.name + " chưa đủ " + item.requiredLevel + "!";
            default:
                return "Vật phẩm này không dùng cho vật nuôi!";
        }
    }

    // ---- map ----
    /** Keeps one tile behind the owner. */
    public final void follow(Actor2 owner) {
        int gap = Camera.tileWidth > 0 ? Camera.tileWidth : 16;
        int[] step = Direction.fromFacing(owner.getDirection(), gap);
        int tx = owner.x - step[0];
        int ty = owner.y - step[1];
        this.x += Math.max(-4, Math.min(4, tx - this.x));
        this.y += Math.max(-4, Math.min(4, ty - this.y));
        this.setDirection(owner.getDirection());
    }

    public Actor copy() {
        ChannelGroup c = (ChannelGroup) super.copy();
        c.resting = this.resting;
        c.chosenSlot = this.chosenSlot;
        c.grade = this.grade;
        c.tiredness = this.tiredness;
        c.rating = this.rating;
        c.leaderId = this.leaderId;
        return c;
    }

    public void paint(Graphics g, int x, int y) {
        if (this.anim == null && this.view != null) {
            this.view.paint(g, x, y);
            return;
        }
        if (this.anim == null && this.sprite == null && this.modelId > 0) {
            this.setSprite(Font.createPetAnimation(this.modelId, true));
            this.setAnimation(0, true);
        }
        super.paint(g, x, y);
    }
}
