package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * One chat line: what is sent (channel, text, target, use flag) and what is shown in a channel tab
 * (sender, text wrapped to the list width, attached items or pets as {kind, key} pairs).
 */
public class ChatMessage implements ListEntry {
    /** Channel names by channel code: 1 local, 2 world, 3 gang, 4 sect, 5 team, 6 private. */
    public static String[] channelNames = { "Hệ thống", "Lân cận", "Thế giới", "Bang phái", "Môn phái", "Đội ngũ", "Riêng tư" };
    /** Attachment descriptions already fetched, by key (Integer to MenuItem). */
    public static Hashtable attachmentCache = new Hashtable();

    public byte channel;
    public String text = "";
    public int targetId;
    public String targetName = "";
    /** 1 = use the saved (remembered) chat quota. */
    public byte useFlag;
    public int senderId;
    public String senderName = "";
    /** {kind, key} of each attached item or pet, and their names; null for none. */
    public int[][] attachments;
    public String[] attachmentNames;

    private String[] lines = new String[0];
    private int y;

    public static ChatMessage create(byte channel, String text, int targetId, String targetName, byte useFlag) {
        ChatMessage m = new ChatMessage();
        m.channel = channel;
        m.text = text;
        m.targetId = targetId;
        m.targetName = targetName == null ? "" : targetName;
        m.useFlag = useFlag;
        return m;
    }

    /** Breaks "[channel]sender: text" into lines of the given width. */
    public void wrap(int width) {
        lines = Draw.wrapText(toString(), Draw.font, width);
    }

    public int getHeight() {
        return Math.max(1, lines.length) * Draw.lineHeight + 2;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void draw(Graphics g, int x, int y, int width, boolean selected) {
        g.setFont(Draw.font);
        g.setColor(selected ? 0xffff00 : (attachments != null ? 0x00ff00 : 0xffffff));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x + 2, y + 1 + i * Draw.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    public String toString() {
        String name = channel >= 0 && channel < channelNames.length ? channelNames[channel] : "";
        return "[" + name + "]" + (senderName.length() > 0 ? senderName + ": " : "") + text;
    }
}
