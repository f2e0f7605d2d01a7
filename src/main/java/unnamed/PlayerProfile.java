/*
 * Holds one list entry decoded from a DataInputStream in one of two layouts: readCompact for short
 * rows and readFull for the detailed record with coin fees, coin gifts and indexed attachments.
 * Both decoders end by formatting seed into seedText, which paint right-aligns beside the name.
 * paint picks its icons from status, and the has/is helpers answer questions about fees, gifts and
 * item slots.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PlayerProfile implements ListEntry {
    public int id;
    public int type;
    public String name;
    public int level;
    public String title;
    public String description = "";
    public String guildName;
    /**
     * Read by both decoders; paint never uses it directly, only its Draw.formatTime text cached in
     * seedText.
     */
    private long seed;
    public short rank;
    /**
     * Chooses the icons in paint: 0 and 4 draw one icon, 1, 2, 3 and 5 draw two, and any other
     * value draws none.
     */
    private byte status;
    public int feeGold;
    public int feeSilver;
    public int feeCopper;
    public int giftGold;
    public int giftSilver;
    public int giftCopper;
    public ItemSlot[] equipment = null;
    /**
     * -1 marks an empty slot, so the default of three -1 entries makes isFeeAllowed false;
     * itemCounts is sized to match.
     */
    public short[] itemSlots = new short[]{-1, -1, -1};
    public byte[] itemCounts = new byte[3];
    private String seedText = "";
    /**
     * Set false by readCompact and true by readFull, so it records which layout filled the object.
     */
    public boolean fromServer = false;
    /**
     * Returned by getValue and changed only through setValue; both decoders leave it 0.
     */
    private int value = 0;

    public static PlayerProfile readCompact(DataInputStream dis) throws IOException {
        PlayerProfile profile = new PlayerProfile();
        profile.fromServer = false;
        // Reads follow the wire order: id, type, name, description, seed, rank, one skipped byte,
        // status. Reading out of order would shift every later field.
        profile.id = dis.readInt();
        profile.type = dis.readInt();
        profile.name = dis.readUTF();
        profile.description = dis.readUTF();
        profile.seed = dis.readLong();
        profile.rank = dis.readShort();
        dis.readByte();
        profile.status = dis.readByte();
        // Formatted once here so paint reuses the text instead of formatting it on every frame.
        profile.seedText = Draw.formatTime(profile.seed, false);
        return profile;
    }

    /**
     * In the full layout, a dropped byte sits between guildName and seed.
     * Each attachment is ItemSlot.read: the Item layout (see Item / QuestInfo.read) then byte count.
     */
    public static PlayerProfile readFull(DataInputStream dis) throws IOException {
        PlayerProfile profile = new PlayerProfile();
        profile.fromServer = true;
        // Unlike readCompact, this layout adds level, title and guildName before the skipped byte,
        // and six coin ints after status, fee first and then gift.
        profile.id = dis.readInt();
        profile.type = dis.readInt();
        profile.name = dis.readUTF();
        profile.level = dis.readInt();
        profile.title = dis.readUTF();
        profile.description = dis.readUTF();
        profile.guildName = dis.readUTF();
        dis.readByte();
        profile.seed = dis.readLong();
        profile.rank = dis.readShort();
        profile.status = dis.readByte();
        profile.feeGold = dis.readInt();
        profile.feeSilver = dis.readInt();
        profile.feeCopper = dis.readInt();
        profile.giftGold = dis.readInt();
        profile.giftSilver = dis.readInt();
        profile.giftCopper = dis.readInt();
        // Read as a signed byte; a count of zero or below leaves equipment null, which
        // hasEquipment treats as no attachments.
        int count = dis.readByte();
        if (count > 0) {
            profile.equipment = new ItemSlot[count];
            for (int i = 0; i < count; ++i) {
                // Each entry names its own slot, so entries may arrive in any order; for count 3
                // the valid indices are 0 to 2, and a slot that no entry names stays null.
                byte idx = dis.readByte();
                if (idx < 0 || idx > count - 1) continue;
                profile.equipment[idx] = ItemSlot.read(dis);
            }
        }
        profile.seedText = Draw.formatTime(profile.seed, false);
        return profile;
    }

    public final int getHeight() {
        return Draw.lineHeight;
    }

    public final int getValue() {
        return this.value;
    }

    public final void draw(Graphics g, int x, int y, int width, boolean selected) {
        paint(g, x, y, width, selected);
    }

    public final void paint(Graphics g, int x, int y, int width, boolean selected) {
        // Icons are placed left to right from x 2, and left grows by each icon's width so the name
        // starts after them. Anchor 6 is VCENTER|LEFT, which centres each icon on the row.
        int left = 2;
        int centerY = y + Draw.lineHeight / 2;
        switch (this.status) {
            case 0: {
                g.drawImage(GameContext.mailIcons[0], left, centerY, 6);
                left += GameContext.mailIcons[0].getWidth();
                break;
            }
            case 1: 
            case 5: {
                g.drawImage(GameContext.mailIcons[0], left, centerY, 6);
                left += GameContext.mailIcons[0].getWidth();
                g.drawImage(GameContext.chestIcons[0], left, centerY, 6);
                left += GameContext.chestIcons[0].getWidth();
                break;
            }
            case 2: 
            case 3: {
                g.drawImage(GameContext.mailIcons[1], left, centerY, 6);
                left += GameContext.mailIcons[1].getWidth();
                g.drawImage(GameContext.chestIcons[0], left, centerY, 6);
                left += GameContext.chestIcons[0].getWidth();
                break;
            }
            case 4: {
                g.drawImage(GameContext.mailIcons[1], left, centerY, 6);
                left += GameContext.mailIcons[1].getWidth();
                break;
            }
        }
        // The name is drawn green at TOP|LEFT (20) and the time text white at TOP|RIGHT (24), so
        // it ends at x + width.
        g.setColor(65280);
        g.drawString(this.name, left, centerY - Draw.lineHeight / 2, 20);
        g.setColor(0xFFFFFF);
        g.drawString(this.seedText, x + width, centerY - Draw.lineHeight / 2, 24);
    }

    public final void setStatusActive(byte param) {
        // Forces status 4, after which paint draws only mailIcons[1] and no chest icon.
        this.status = 4;
    }

    public final void setValue(int val) {
        this.value = val;
    }

    public final boolean hasEquipment() {
        // True when any non-null slot has a positive count, or when any gift coin amount is
        // positive; fees are not counted.
        if (this.equipment != null) {
            for (int i = 0; i < this.equipment.length; ++i) {
                if (this.equipment[i] == null || this.equipment[i].count <= 0) continue;
                return true;
            }
        }
        return this.giftGold > 0 || this.giftSilver > 0 || this.giftCopper > 0;
    }

    public final boolean hasFee() {
        return this.feeGold > 0 || this.feeSilver > 0 || this.feeCopper > 0;
    }

    public final boolean isNoReply() {
        if (this.type == 1000) {
            return true;
        }
        return false;
    }

    /** A fee may only be asked for a mail that carries items (the recipient pays to take them). */
    public final boolean isFeeAllowed() {
        // The null check sits in the loop condition, so a null itemSlots returns false, as do
        // slots that are all negative.
        for (int i = 0; this.itemSlots != null && i < this.itemSlots.length; ++i) {
            if (this.itemSlots[i] >= 0) {
                return true;
            }
        }
        return false;
    }
}
