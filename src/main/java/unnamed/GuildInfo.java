/*
 * Holds one guild's record as decoded from the game's binary stream. readBrief reads a short form
 * for list rows, and readFull reads a full form with keyed points and named entries. As a
 * ListEntry, the record draws itself as one row of name, rank and score, and it keeps the y
 * position the list assigns. mergeFrom folds a later partial update into an existing record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import game.main.GameCanvas;

public final class GuildInfo implements ListEntry {
    public static String[] NAMES = new String[] {
        "Không có", "Tổng số băng đảng", "帮派标志", "Phái đại chùy",
        "Phái đơn kiếm", "Phái huyền cầm", "Phái song kiếm", "Phái thích khách",
        "Pet kỹ năng", "Đền thờ", "cửa hàng", "Inn/Tavern",
        "Cửa hàng vũ khí", "Cửa hàng giáp", "Cửa hàng tạp hoá", "Cửa hàng vật liệu",
        "Hang động"
    };

    public int id;
    public String name;
    public byte rank;
    public short memberCount;
    public short pageNo;
    public int score;
    private byte titleIndex;
    public int fund;
    public String leaderName;
    public short leaderLevel;
    public int contribution;
    public int weeklyScore;
    public int totalScore;
    public String motto;
    public String description;
    public byte status;
    public byte pointCount;
    public byte[] keys;
    public byte[] values;
    public byte entryCount;
    public int[] entryIds;
    public String[] entryNames;
    public int[] entryValues;
    private int yPos = 0;

    public GuildInfo() {
    }

    private GuildInfo(int id) {
        this.id = id;
    }

    /**
     * Fields are read in wire order, and the unassigned readByte calls discard bytes to keep
     * alignment; moving any read shifts every later field. Brief rows send score before the page
     * and member counts, unlike readFull.
     */
    public static GuildInfo readBrief(DataInputStream dis) throws IOException {
        GuildInfo info = new GuildInfo(dis.readInt());
        info.name = dis.readUTF();
        info.leaderName = dis.readUTF();
        dis.readByte();
        info.rank = dis.readByte();
        info.score = dis.readInt();
        info.pageNo = dis.readShort();
        info.memberCount = dis.readShort();
        info.description = dis.readUTF();
        return info;
    }

    public static GuildInfo readFull(DataInputStream dis) throws IOException {
        GuildInfo info = new GuildInfo(dis.readInt());
        info.name = dis.readUTF();
        info.rank = dis.readByte();
        info.memberCount = dis.readShort();
        info.pageNo = dis.readShort();
        info.score = dis.readInt();
        // titleIndex is set only here, so records from readBrief keep 0 for getTitle.
        info.titleIndex = dis.readByte();
        dis.readByte();
        info.fund = dis.readInt();
        info.leaderName = dis.readUTF();
        info.leaderLevel = dis.readShort();
        info.contribution = dis.readInt();
        info.weeklyScore = dis.readInt();
        info.totalScore = dis.readInt();
        info.motto = dis.readUTF();
        info.description = dis.readUTF();
        info.status = dis.readByte();
        dis.readByte();
        info.pointCount = dis.readByte();

        // When the count is ≤ 0 the arrays stay null; getValueByKey then returns 0.
        if (info.pointCount > 0) {
            info.keys = new byte[info.pointCount];
            info.values = new byte[info.pointCount];
            for (int i = 0; i < info.pointCount; i++) {
                info.keys[i] = dis.readByte();
                info.values[i] = dis.readByte();
            }
        }

        // The points rule applies here too: a count of zero or below leaves all three entry arrays
        // null, and mergeFrom checks entryCount before touching them.
        info.entryCount = dis.readByte();
        if (info.entryCount > 0) {
            info.entryIds = new int[info.entryCount];
            info.entryNames = new String[info.entryCount];
            info.entryValues = new int[info.entryCount];
            for (int i = 0; i < info.entryCount; i++) {
                info.entryIds[i] = dis.readInt();
                info.entryNames[i] = dis.readUTF();
                info.entryValues[i] = dis.readInt();
            }
        }

        return info;
    }

    public final byte getValueByKey(byte key) {
        // This linear scan returns the first matching key, so later pairs with a duplicate key are
        // never seen, and a stored 0 cannot be told from an absent key.
        for (int i = 0; keys != null && i < keys.length; i++) {
            if (keys[i] == key) {
                return values[i];
            }
        }
        return 0;
    }

    public final int getHeight() {
        return Draw.lineHeight;
    }

    public final int getY() {
        return yPos;
    }

    public final void draw(Graphics g, int x, int y, int availWidth, boolean selected) {
        g.setColor(16776960);
        g.drawString(name, x + 4, y, Graphics.LEFT | Graphics.TOP);
        // Rank and score are centered at 5/8 and 7/8 of GameCanvas.mode; with a mode of 240 they
        // land at x 150 and 210.
        g.drawString("" + rank, GameCanvas.mode * 5 / 8, y, Graphics.HCENTER | Graphics.TOP);
        g.drawString("" + score, GameCanvas.mode * 7 / 8, y, Graphics.HCENTER | Graphics.TOP);
    }

    public final void setY(int y) {
        yPos = y;
    }

    public final void mergeFrom(GuildInfo other) {
        if (other == null) {
            return;
        }

        // These three totals are copied whenever other is non-null, even when it carries no
        // entries.
        contribution = other.contribution;
        weeklyScore = other.weeklyScore;
        totalScore = other.totalScore;

        if (other.entryCount <= 0) {
            return;
        }

        // Only the first entry of other is merged: a matching id updates its value in place,
        // otherwise the entry is appended.
        int id = other.entryIds[0];
        String name = other.entryNames[0];
        int value = other.entryValues[0];
        boolean notFound = true;

        if (entryCount > 0) {
            for (int i = 0; i < entryCount; i++) {
                if (entryIds[i] == id) {
                    notFound = false;
                    entryValues[i] = value;
                    break;
                }
            }
        }

        // Each parallel array grows by one and takes the new entry at the old count. With
        // entryCount 2 and a new id 7, all three arrays become length 3 and entryCount becomes 3.
        // The arraycopy guards let the arrays start out null.
        if (notFound) {
            // Expand arrays
            int[] newIds = new int[entryCount + 1];
            if (entryCount > 0) {
                System.arraycopy(entryIds, 0, newIds, 0, entryCount);
            }
            newIds[entryCount] = id;
            entryIds = newIds;

            String[] newNames = new String[entryCount + 1];
            if (entryCount > 0) {
                System.arraycopy(entryNames, 0, newNames, 0, entryCount);
            }
            newNames[entryCount] = name;
            entryNames = newNames;

            int[] newValues = new int[entryCount + 1];
            if (entryCount > 0) {
                System.arraycopy(entryValues, 0, newValues, 0, entryCount);
            }
            newValues[entryCount] = value;
            entryValues = newValues;

            entryCount++;
        }
    }

    public final String getTitle() {
        return GameContext.getTitleName((int) titleIndex);
    }
}
