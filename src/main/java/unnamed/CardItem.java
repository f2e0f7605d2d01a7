package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A card item (categories 4 pet card, 9 special card, 11 card recipe). A pet card carries its pet;
 * a recipe lists the cards it needs (requirements: ItemSlot stacks, item + count).
 *
 * Byte layout after the Item header: byte cardType; byte hasPet(0/1); [ChannelGroup.read];
 * byte n; n x { int itemId; byte count }.
 */
public class CardItem extends Item {
    public byte cardType;
    public ChannelGroup pet;
    public Vector requirements = new Vector();

    protected void readExtra(DataInputStream in) throws IOException {
        this.cardType = in.readByte();
        if (in.readByte() != 0) {
            this.pet = ChannelGroup.read(in);
        }
        int n = in.readByte();
        for (int i = 0; i < n; ++i) {
            Item need = new Item();
            need.id = in.readInt();
            this.requirements.addElement(new ItemSlot(need, in.readByte()));
        }
    }

    protected void copyTo(Item c) {
        super.copyTo(c);
        CardItem k = (CardItem) c;
        k.cardType = this.cardType;
        k.pet = this.pet;
        k.requirements = this.requirements;
    }

    protected void describeExtra(StringBuffer sb) {
        if (this.pet != null) {
            sb.append("\nVật nuôi: ").append(this.pet.name).append(" (").append(ChannelGroup.describeGrade(this.pet.grade)).append(')');
            sb.append("\nCấp: ").append(this.pet.level);
        }
    }
}
