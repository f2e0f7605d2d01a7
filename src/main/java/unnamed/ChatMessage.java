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
            // "\eNN" (NN the hex index of GameContext.emojis) draws as that emoticon
            int cx = x + 2, from = 0;
            for (int k = lines[i].indexOf("\\e"); k >= 0; k = lines[i].indexOf("\\e", k + 1)) {
                Emoji e = emoji(lines[i], k);
                if (e != null) {
                    g.drawString(lines[i].substring(from, k), cx, y + 1 + i * Draw.lineHeight, Graphics.TOP | Graphics.LEFT);
                    cx += Draw.font.substringWidth(lines[i], from, k - from);
                    g.drawImage(e.image, cx, y + 1 + i * Draw.lineHeight, Graphics.TOP | Graphics.LEFT);
                    cx += e.image.getWidth();
                    from = k + 4;
                }
            }
            g.drawString(lines[i].substring(from), cx, y + 1 + i * Draw.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The emoticon of the "\eNN" at k in s, or null. */
    private static Emoji emoji(String s, int k) {
        try {
            int n = k + 4 <= s.length() ? Integer.parseInt(s.substring(k + 2, k + 4), 16) : -1;
            return n >= 0 && n < GameContext.emojis.length ? GameContext.emojis[n] : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String toString() {
        String name = channel >= 0 && channel < channelNames.length ? channelNames[channel] : "";
        return "[" + name + "]" + (senderName.length() > 0 ? senderName + ": " : "") + text;
    }
}
