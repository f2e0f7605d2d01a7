package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One entry of the order market: type 1 = sell order, 2 = wanted (buy) order; quantity items at
 * gold/silver/copper each, posted by ownerId/name.
 *
 * Byte layout (Order.read, same as the order-detail reply): int id; byte type; short quantity;
 * int gold; int silver; int copper; short len; len bytes = the item (Item.read layout);
 * int ownerId; UTF name.
 */
public class Order implements ListEntry {
    public int id;
    public byte type;
    public short quantity;
    public int gold, silver, copper;
    public Item item;
    public int ownerId;
    public String name = "";
    private int rowY;

    public static Order read(DataInputStream in) throws IOException {
        Order o = new Order();
        o.id = in.readInt();
        o.type = in.readByte();
        o.quantity = in.readShort();
        o.gold = in.readInt();
        o.silver = in.readInt();
        o.copper = in.readInt();
        int len = in.readShort();
        if (len > 0) {
            byte[] data = new byte[len];
            in.readFully(data);
            o.item = Item.fromBytes(data);
        }
        o.ownerId = in.readInt();
        o.name = in.readUTF();
        return o;
    }

    public static Order fromBytes(byte[] data) {
        try {
            return read(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (IOException e) {
            return null;
        }
    }

    public int getHeight() {
        return Draw.lineHeight * 2 + 4;
    }

    public int getY() {
        return this.rowY;
    }

    public void setY(int y) {
        this.rowY = y;
    }

    public void draw(Graphics g, int x, int y, int width, boolean selected) {
        int tx = x + 2;
        if (this.item != null) {
            g.drawImage(this.item.getIcon(), tx, y + 2, Graphics.TOP | Graphics.LEFT);
            tx += 18;
            g.setColor(selected ? 0xFFFF00 : this.item.getNameColor());
            g.drawString(this.item.name + " x" + this.quantity, tx, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(selected ? 0xFFFF00 : 0xCCCCCC);
        StringBuffer price = new StringBuffer(this.type == 1 ? "Bán: " : "Mua: ");
        if (this.gold > 0) {
            price.append(this.gold).append("v ");
        }
        if (this.silver > 0) {
            price.append(this.silver).append("b ");
        }
        price.append(this.copper).append("đ");
        g.drawString(price.toString(), tx, y + 2 + Draw.lineHeight, Graphics.TOP | Graphics.LEFT);
    }

    public String toString() {
        return this.item == null ? this.name : this.item.name;
    }
}
