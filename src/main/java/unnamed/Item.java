package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item definition. category: 1 equipment (Equipment), 2 usable/quest item (Entity),
 * 3 identification item, 4 pet card (CardItem), 5 gift box/scroll, 6 trade goods, 7 quest item,
 * 8 unidentified, 9 special card (CardItem), 10 marked (pet egg), 11 card recipe (CardItem).
 * flags: bit 0 can be sold, bit 1 usable in battle / hand-in, bit 2 usable on pets,
 * bit 3 bound, bit 4 locked, bit 5 opened.
 *
 * Byte layout (Item.read, big-endian, UTF = writeUTF):
 *   int id; byte category; byte subType; UTF name; short iconId; short requiredLevel;
 *   byte maxStack; int flags; byte quality(name colour 0-4); int goldPrice; int silverPrice;
 *   int copperPrice; int contribPrice; long expireTime(0 = none); UTF info;
 *   then the category's own part: Equipment (1), Entity (2), CardItem (4, 9, 11); none for others.
 */
public class Item {
    public static final int[] QUALITY_COLORS = {0xFFFFFF, 0x00FF00, 0x3399FF, 0xCC66FF, 0xFF9900};
    public int id;
    public byte category;
    public byte subType;
    public String name = "";
    public short iconId;
    public int requiredLevel;
    public int maxStack = 1;
    public int flags;
    public byte quality;
    public int goldPrice, silverPrice, copperPrice, contribPrice;
    /** Stall prices: gold (ingots), level (unused, 0), copper. */
    public int goldCost, levelCost, moneyCost;
    public long expireTime;
    public String info = "";
    /** -1 while the full definition has not arrived (order market). */
    public int templateId;
    private static Hashtable icons = new Hashtable();

    public static Item create(byte category) {
        switch (category) {
            case 1:
                return new Equipment();
            case 2:
                return new Entity();
            case 4:
            case 9:
            case 11:
                return new CardItem();
            default:
                return new Item();
        }
    }

    public static Item read(DataInputStream in) throws IOException {
        int id = in.readInt();
        byte category = in.readByte();
        Item it = create(category);
        it.id = id;
        it.templateId = id;
        it.category = category;
        it.subType = in.readByte();
        it.name = in.readUTF();
        it.iconId = in.readShort();
        it.requiredLevel = in.readShort();
        it.maxStack = in.readByte();
        it.flags = in.readInt();
        it.quality = in.readByte();
        it.goldPrice = in.readInt();
        it.silverPrice = in.readInt();
        it.copperPrice = in.readInt();
        it.contribPrice = in.readInt();
        it.expireTime = in.readLong();
        it.info = in.readUTF();
        it.readExtra(in);
        return it;
    }

    public static Item fromBytes(byte[] data) {
        if (data == null) {
            return null;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            return read(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            Draw.closeQuietly((InputStream) in);
        }
    }

    /** The category's own fields; nothing for a plain item. */
    protected void readExtra(DataInputStream in) throws IOException {
    }

    public Item copy() {
        Item c = create(this.category);
        this.copyTo(c);
        return c;
    }

    protected void copyTo(Item c) {
        c.id = this.id;
        c.category = this.category;
        c.subType = this.subType;
        c.name = this.name;
        c.iconId = this.iconId;
        c.requiredLevel = this.requiredLevel;
        c.maxStack = this.maxStack;
        c.flags = this.flags;
        c.quality = this.quality;
        c.goldPrice = this.goldPrice;
        c.silverPrice = this.silverPrice;
        c.copperPrice = this.copperPrice;
        c.contribPrice = this.contribPrice;
        c.goldCost = this.goldCost;
        c.levelCost = this.levelCost;
        c.moneyCost = this.moneyCost;
        c.expireTime = this.expireTime;
        c.info = this.info;
        c.templateId = this.templateId;
    }

    // ---- kind tests ----
    public final boolean isEquipment() {
        return this.category == 1;
    }

    public final boolean isEquippable() {
        return this.category == 1;
    }

    public final boolean isTask() {
        return this.category == 2;
    }

    public final boolean isConsumable() {
        return this.category == 2;
    }

    /** Potions: usable items; subType 8 heals. */
    public final boolean isEntity() {
        return this.category == 2;
    }

    /** A timed item whose time is up. */
    public final boolean isExpired() {
        return this.expireTime > 0L && System.currentTimeMillis() > this.expireTime;
    }

    public final boolean isPotion() {
        return this.category == 2;
    }

    public final boolean isUsable() {
        return this.category == 2 || this.category == 5 || this.category == 9 || this.category == 11;
    }

    public final boolean isPetCard() {
        return this.category == 4;
    }

    public final boolean isCombatItem() {
        return this.category == 4;
    }

    public final boolean hasPower() {
        return this.category == 1;
    }

    public final boolean isScroll() {
        return this.category == 5;
    }

    public final boolean isTradeGoods() {
        return this.category == 6;
    }

    public final boolean isQuestItem() {
        return this.category == 7;
    }

    public final boolean isMarked() {
        return this.category == 10;
    }

    /** During the equipment tutorial any equipment item gets "Thiết bị" preselected. */
    public final boolean isTutorialItem() {
        return this.category == 1;
    }

    /**
     * Sold one at a time with a comparison to what is worn (the shop's "购买" entry, which treats
     * the item as Equipment); stackable goods get "买一个"/"买十个" instead.
     */
    public final boolean isForSale() {
        return this instanceof Equipment;
    }

    public final boolean isBound() {
        return (this.flags & 8) != 0;
    }

    public final boolean isLocked() {
        return (this.flags & 16) != 0;
    }

    public final boolean isOpened() {
        return (this.flags & 32) != 0;
    }

    public boolean isRepairable() {
        return false;
    }

    public boolean isEnhanced() {
        return false;
    }

    public boolean isSocketed() {
        return false;
    }

    public final boolean canCompare() {
        return this.category == 1;
    }

    /** A card that carries a creature (its pet): the screens show the creature's name and look. */
    public final boolean hasTemplate() {
        return this instanceof CardItem && ((CardItem) this).pet != null;
    }

    // ---- display ----
    public final String getName() {
        return this.name;
    }

    public final int getNameColor() {
        return QUALITY_COLORS[this.quality >= 0 && this.quality < QUALITY_COLORS.length ? this.quality : 0];
    }

    public final int getIconId() {
        return this.iconId;
    }

    /** /item_<iconId>.png from the resources, else a small square in the category colour. */
    public final Image getIcon() {
        Integer key = new Integer(this.iconId);
        Image img = (Image) icons.get(key);
        if (img == null) {
            img = ResourceLoader.findImage("/item_" + this.iconId + ".png");
            if (img == null) {
                img = Image.createImage(16, 16);
                Graphics g = img.getGraphics();
                g.setColor(0x202020);
                g.fillRect(0, 0, 16, 16);
                g.setColor(0x336699 + this.category * 0x161F07);
                g.fillRect(2, 2, 12, 12);
                g.setColor(0xFFFFFF);
                g.drawRect(2, 2, 11, 11);
            }
            icons.put(key, img);
        }
        return img;
    }

    public final Image icon() {
        return this.getIcon();
    }

    public final Image getImage() {
        return this.getIcon();
    }

    /** The icon inside a slot frame, for hotkey cells. */
    public final Image getSlotIcon() {
        Image frame = GameContext.slotFrame;
        Image icon = this.getIcon();
        if (frame == null) {
            return icon;
        }
        Image out = Image.createImage(frame.getWidth(), frame.getHeight());
        Graphics g = out.getGraphics();
        g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(icon, frame.getWidth() / 2, frame.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        return out;
    }

    /** Stall price as text: "<gold> vàng <copper> đồng". */
    public final String getPriceText() {
        StringBuffer sb = new StringBuffer();
        if (this.goldCost > 0) {
            sb.append(this.goldCost).append(" vàng ");
        }
        if (this.moneyCost > 0 || this.goldCost <= 0) {
            sb.append(this.moneyCost).append(" đồng");
        }
        return sb.toString().trim();
    }

    /** Plain text description (name, level, info). */
    public String describe() {
        StringBuffer sb = new StringBuffer(this.name);
        if (this.requiredLevel > 0) {
            sb.append("\nCấp: ").append(this.requiredLevel);
        }
        this.describeExtra(sb);
        if (this.info != null && this.info.length() > 0) {
            sb.append('\n').append(this.info);
        }
        return sb.toString();
    }

    protected void describeExtra(StringBuffer sb) {
    }

    /** Rich description for dialogs: the name in its quality colour, then the text. */
    public RichText getDescription() {
        RichText m = new RichText();
        String text = this.describe();
        int nl = text.indexOf('\n');
        m.append(nl < 0 ? text : text.substring(0, nl), this.getNameColor());
        if (nl >= 0) {
            m.append(text.substring(nl));
        }
        return m;
    }

    public String toString() {
        return this.name;
    }

    /** Same as getDescription. */
    public RichText toMenuItem() {
        return getDescription();
    }

    public RichText createMenu() {
        return getDescription();
    }
}
