/*
 * Reads one quest record from a binary stream and turns it into formatted text and a list row.
 * read fills every field in stream order. buildDetailText, buildProgressText and buildSummaryText
 * assemble MenuItem text from the intro, the objective text and a shared reward block. isAvailable
 * checks the player's level and the requirement objectives. isCompleted checks the objectives and
 * stores its result in `completed`, which draw reads to pick the status label, so draw only shows
 * fresh status after isCompleted (or isComplete, or buildProgressText) has run. draw paints a
 * three-cell row: level, a title that scrolls while focused, and status.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import game.main.Action;

public final class QuestInfo implements ListEntry {

    public short questId;
    /** The quest this one links to (the reader's formerly unused short); Player.hasSkillId matches it. */
    public int linkId;
    public String title;
    /**
     * Compared with the player's level in isAvailable and printed in the left cell of draw.
     */
    private byte minLevel;
    private String intro;
    public String content;
    public byte kind;
    public String name;
    public String location;
    private String summary;
    private int exp;
    private short gold;
    private short coin;
    /**
     * Stays null when the stream's count is zero or negative; buildRewardText tests null, not
     * length.
     */
    private ItemSlot[] rewards = null;
    public ItemSlot[] optionalRewards = null;
    /**
     * Prerequisites: every entry must report isDone for isAvailable to pass; null means the level
     * is the only check.
     */
    private Objective[] requirements;
    /**
     * Null when the stream carries no objectives; isCompleted then reports done, and the objective
     * lookups return -1 or null.
     */
    public Objective[] objectives;
    public Action[] actions;
    public short timeLimit;
    public byte repeatable;
    public short[] itemIds = null;
    public byte[] itemKinds = null;
    public String[] itemNames = null;
    /**
     * Holds the last result of isCompleted and is set nowhere else; draw reads it without
     * rechecking.
     */
    public boolean completed = false;
    public byte maxSlots = 8;
    /**
     * Computed once from Draw.lineHeight when the object is built: cw is the level cell width, cw2
     * the status cell width and ch the cell height. With lineHeight 12 they are 14, 26 and 14.
     */
    private int cw = Draw.lineHeight + 2, cw2 = (Draw.lineHeight << 1) + 2, ch = Draw.lineHeight + 2;
    /**
     * scrollIndex only stores what setIndex is given; scrollOffset is the title's horizontal pixel
     * shift, advanced by draw.
     */
    private int scrollIndex = 0, scrollOffset = 0;

    private QuestInfo(short pQid) {
        questId = pQid;
    }

    /**
     * Fields are read in the exact order the stream carries them, so any change must match that
     * layout byte for byte.
     * Item layouts (big-endian, UTF = writeUTF) read by ItemSlot.read / Objective.read:
     *   ItemSlot: Item, then byte count.
     *   Item: int id; byte category; byte subType; UTF name; short iconId; short requiredLevel;
     *     byte maxStack; int flags; byte quality; int goldPrice; int silverPrice; int copperPrice;
     *     int contribPrice; long expireTime; UTF info; then by category:
     *     1 (Equipment): byte equipSlot; byte partSlot; short modelCode; short altModelCode;
     *       byte modelLevel; byte weaponType; byte weaponKind; byte bindMode; int bindFlags;
     *       short requiredForce, requiredWisdom, requiredAgility, requiredPhysique;
     *       short durability, maxDurability; byte socketCount; byte enhanceLevel; short power;
     *       int belongId.
     *     2 (Entity): byte traits; byte effectCode; short value; int durationSeconds;
     *       short interval; short maxUses.
     *     4, 9, 11 (CardItem): byte cardType; byte hasPet; [pet: ChannelGroup.read];
     *       byte n; n x { int itemId; byte count }.
     *   Objective: byte type; short targetId; short required; short current; byte done; UTF text.
     */
    public static QuestInfo read(DataInputStream in) throws IOException {
        // The leading short becomes questId through the private constructor.
        QuestInfo quest = new QuestInfo(in.readShort());
        quest.title = in.readUTF();
        quest.minLevel = in.readByte();
        quest.intro = in.readUTF();
        quest.content = in.readUTF();
        quest.kind = in.readByte();
        quest.timeLimit = in.readShort();
        quest.repeatable = in.readByte();
        quest.exp = in.readInt();
        quest.gold = in.readShort();
        quest.coin = in.readShort();
        // unused field in the stream
        quest.linkId = in.readShort();
        quest.name = in.readUTF();
        quest.location = in.readUTF();
        quest.summary = in.readUTF();
        // Each section count is a signed byte; a zero or negative count reads nothing further for
        // that section and leaves its array null.
        byte count = in.readByte();
        if (count > 0) {
            quest.rewards = new ItemSlot[count];

            for (int i = 0; i < count; i++) {
                quest.rewards[i] = ItemSlot.read(in);
            }
        }

        count = in.readByte();
        if (count > 0) {
            quest.optionalRewards = new ItemSlot[count];

            for (int i = 0; i < count; i++) {
                quest.optionalRewards[i] = ItemSlot.read(in);
            }
        }

        count = in.readByte();
        if (count > 0) {
            quest.requirements = new Objective[count];

            for (int i = 0; i < count; i++) {
                quest.requirements[i] = Objective.read(in);
            }
        }

        count = in.readByte();
        if (count > 0) {
            quest.objectives = new Objective[count];

            for (int i = 0; i < count; i++) {
                quest.objectives[i] = Objective.read(in);
            }
        }

        // The three parallel arrays share one index: entry i is the short, byte and UTF read
        // together for item i.
        count = in.readByte();
        if (count > 0) {
            quest.itemIds = new short[count];
            quest.itemKinds = new byte[count];
            quest.itemNames = new String[count];

            for (int i = 0; i < count; i++) {
                quest.itemIds[i] = in.readShort();
                quest.itemKinds[i] = in.readByte();
                quest.itemNames[i] = in.readUTF();
            }
        }
        return quest;
    }

    /**
     * Headers and bodies go on separate lines. The objective section is dropped when
     * buildObjectiveText gives null or an empty string, but the reward section always appears,
     * since buildRewardText falls back to "Không".
     */
    public final MenuItem buildDetailText() {
        MenuItem s = new MenuItem();
        s.appendStyled("Trình bày:", 0, 16776960);
        s.append("\n");
        s.append(this.intro);
        String objectiveText;
        if ((objectiveText = this.buildObjectiveText()) != null && objectiveText.length() > 0) {
            s.append("\n");
            s.appendStyled("Mục tiêu:", 0, 16776960);
            s.append("\n");
            s.append(objectiveText);
        }
        s.append("\n");
        s.appendStyled("Giải thưởng:", 0, 16776960);
        s.append("\n");
        s.appendText(this.buildRewardText());
        s.append("\n");
        s.appendStyled("Nội dung:", 0, 16776960);
        s.append("\n");
        // content gets a trailing newline as the last line of the text.
        s.append(content + ("\n"));
        return s;
    }

    /**
     * Unlike buildDetailText, the reward block sits inside the objective check, so a quest without
     * type 2 or 7 objectives shows only its intro here.
     */
    public final MenuItem buildProgressText() {
        MenuItem s = new MenuItem();
        s.appendColored("Trình bày:", 16776960);
        s.append(this.intro);
        String objectiveText;
        if ((objectiveText = this.buildObjectiveText()) != null && objectiveText.length() > 0) {
            s.appendChar('\n');
            s.appendColored("Mục tiêu:", 16776960);
            s.append(objectiveText);
            // Calls isCompleted, which also refreshes `completed` for draw.
            if (this.isCompleted()) {
                s.append(" (");
                s.appendColored("Hoàn thành", 65280);
                s.append(")");
            } else {
                s.append(" (");
                s.appendColored("Chưa xong", 16711680);
                s.append(")");
            }
            s.append("\n");
            s.appendColored("Giải thưởng:", 16776960);
            s.append("\n");
            s.appendText(this.buildRewardText());
        }
        return s;
    }

    /**
     * summary is first turned into a string through a StringBuffer; the reward block follows on
     * its own line.
     */
    public final MenuItem buildSummaryText() {
        MenuItem s = new MenuItem(new StringBuffer().append("").append(summary).toString());
        s.appendChar('\n');
        s.appendColored("Giải thưởng:", 16776960);
        s.appendChar('\n');
        s.appendText(this.buildRewardText());
        return s;
    }

    /**
     * Builds the shared reward block: gold and copper with icons, then experience, then item
     * lines. Each item line is a name followed by its count and "A", so a slot of count 3 ends in
     * "3A".
     */
    private MenuItem buildRewardText() {
        MenuItem s = new MenuItem();
        if (gold > 0) {
            s.append(GameContext.goldIcon);
            s.append(new StringBuffer().append(" ").append(gold).append(" ").toString());
        }

        if (coin > 0) {
            s.append(GameContext.copperIcon);
            s.append(new StringBuffer().append(" ").append(coin).append(" ").toString());
        }

        if (exp > 0) {
            // No space goes between the label and the number, so exp 150 gives "Kinh nghiệm150 ".
            s.append(new StringBuffer().append("Kinh nghiệm").append(exp).append(" ").toString());
        }

        if (rewards != null) {
            // The item header moves to a new line only when currency or experience text came
            // before it.
            if (s.getLength() > 0) {
                s.appendChar('\n');
            }

            s.appendColored("Phần thưởng mục:", 16776960);

            for (int i = 0; i < rewards.length; i++) {
                s.appendChar('\n');
                s.append(rewards[i].item.getName());
                s.append(new StringBuffer().append(rewards[i].count).append("A").toString());
            }
        }

        if (optionalRewards != null) {
            s.appendChar('\n');
            s.appendColored("Tùy chọn các mục:", 16776960);

            for (int i = 0; i < optionalRewards.length; i++) {
                s.append("\n");
                s.append(optionalRewards[i].item.getName());
                s.append(new StringBuffer().append(optionalRewards[i].count).append("A").toString());
            }
        }

        // partCount of 0 means nothing at all was appended, so the block reads "Không" instead of
        // being empty.
        if (s.partCount == 0) {
            s.append("Không");
        }
        return s;
    }

    /**
     * Fails first on level (minLevel 10 against player level 9 gives false), then on the first
     * requirement not done.
     */
    public final boolean isAvailable() {
        if (this.minLevel > GameContext.session.player.level) {
            return false;
        } else {
            if (this.requirements == null) {
                return true;
            } else {
                // Stops at the first unfinished requirement; all must be done to return true.
                for (int i = 0; i < this.requirements.length; i++) {
                    if (!this.requirements[i].isDone()) {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    /** Same as isCompleted. */
    public final boolean isComplete() {
        return isCompleted();
    }

    /**
     * Both results are written to `completed` before returning, so any caller refreshes draw's
     * status.
     */
    public final boolean isCompleted() {
        if (this.objectives == null) {
            this.completed = true;
            return true;
        } else {
            for (int i = 0; i < this.objectives.length; i++) {
                if (!this.objectives[i].isDone()) {
                    this.completed = false;
                    return false;
                }
            }
            this.completed = true;
            return true;
        }
    }

    public final int getHeight() {
        return getRowHeight();
    }

    /**
     * Row height is four pixels over the line height; getHeight returns the same value.
     */
    public final int getRowHeight() {
        return Draw.lineHeight + 4;
    }

    /**
     * Stores the index only; scrolling in draw uses scrollOffset, not this value.
     */
    public final void setIndex(int index) {
        this.scrollIndex = index;
    }

    public final int getIndex() {
        return this.scrollIndex;
    }

    /**
     * Lays out the cells left to right with 2-pixel gaps; pWidth is reused as the title cell width
     * once the level cell is drawn.
     */
    public final void draw(Graphics g, int pX, int pY, int pWidth, boolean pFocused) {
        g.setColor(1061412);
        g.drawRect(pX, pY, cw, ch);
        g.setColor(2324309);
        g.drawRect(pX + 1, pY, cw - 2, ch - 1);
        g.setColor(2920584);
        g.fillRect(pX + 2, pY + 1, cw - 3, ch - 2);
        g.setColor(15061424);
        g.drawString(new StringBuffer().append("").append(minLevel).toString(), pX + cw / 2, pY + 1, 17);
        pX += cw + 2;
        // Takes the two fixed cells and both gaps off the row width; with row 200 and lineHeight
        // 12 the title cell is 200 - 14 - 26 - 4 = 156.
        pWidth = pWidth - cw - cw2 - 4;
        g.setColor(995619);
        g.drawRect(pX, pY, pWidth, ch);
        g.setColor(2455125);
        g.drawRect(pX + 1, pY, pWidth - 2, ch - 1);
        if (!pFocused) {
            g.setColor(995619);
        } else {
            g.setColor(2790023);
        }
        g.fillRect(pX + 3, pY + 2, pWidth - 5, ch - 4);
        // The current clip is saved so the title can be clipped to its cell and the clip restored
        // before the status cell is drawn.
        int x = g.getClipX();
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        g.clipRect(pX + 4, pY + 2, pWidth - 6, ch);
        g.setColor(16777215);
        int strWidth = Draw.stringWidth(title);
        // scroll the title when it is focused and too wide for the cell
        if (pFocused && strWidth > pWidth - 9) {
            // Moves one pixel per draw call, so scroll speed follows the frame rate.
            this.scrollOffset++;
            if (this.scrollOffset >= strWidth) {
                // When the whole title has passed the left edge, it restarts from the right side
                // of the visible width (pWidth - 9). With a 156-pixel cell, the offset runs up to
                // the title width and then resets to -147.
                this.scrollOffset = -(pWidth - 9);
            }
        } else {
            this.scrollOffset = 0;
        }
        // Anchor 20 is TOP|LEFT in the lcdui Graphics constants; the 17 used for the level and
        // status text is TOP|HCENTER.
        g.drawString(title, pX + 4 - this.scrollOffset, pY + 2, 20);
        g.setClip(x, y, w, h);
        pX += pWidth + 2;
        g.setColor(4076587);
        g.drawRect(pX, pY, cw2, ch);
        g.setColor(7955744);
        g.drawRect(pX + 1, pY, cw2 - 2, ch - 1);
        g.setColor(3483919);
        g.fillRect(pX + 2, pY + 1, cw2 - 3, ch - 2);
        g.setColor(16240467);
        // Uses the cached flag, not a fresh isCompleted call.
        if (completed) {
            g.drawString("Hoàn thành", pX + cw2 / 2, pY + 1, 17);
        } else {
            g.drawString("Chưa xong", pX + cw2 / 2, pY + 1, 17);
        }
    }

    /**
     * Returns the first value from objectives in order that is greater than zero; zero counts as
     * no match, and -1 means no objective matched.
     */
    public final int getObjectiveValue(int kind) {
        if (this.objectives == null) {
            return -1;
        } else {
            for (int i = 0; i < this.objectives.length; i++) {
                int value;
                if ((value = this.objectives[i].getValue(kind)) > 0) {
                    return value;
                }
            }
            return -1;
        }
    }

    /**
     * Same first-positive search as getObjectiveValue, by objective id, returning the type or -1.
     */
    public final byte getObjectiveType(short objId) {
        if (this.objectives == null) {
            return -1;
        } else {
            for (int i = 0; i < this.objectives.length; i++) {
                byte value;
                if ((value = this.objectives[i].getType(objId)) > 0) {
                    return value;
                }
            }
            return -1;
        }
    }

    /**
     * Returns the first non-null text that any objective gives for objId, or null.
     */
    public final String getObjectiveText(short objId) {
        if (this.objectives == null) {
            return null;
        } else {
            for (int i = 0; i < this.objectives.length; i++) {
                String s;
                if ((s = this.objectives[i].getText(objId)) != null) {
                    return s;
                }
            }
            return null;
        }
    }

    /**
     * Returns null when there are no objectives, and an empty string when none are of type 2 or 7;
     * callers treat both as absent.
     */
    private String buildObjectiveText() {
        if (this.objectives == null) {
            return null;
        } else {
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < this.objectives.length; i++) {
                Objective obj;
                if ((obj = this.objectives[i]) != null) {
                    // Only types 2 and 7 add text, through different describers; null entries and
                    // other types are skipped, and the pieces are joined with no separator.
                    if (obj.type == 2) {
                        sb.append(obj.getDescription());
                    } else if (obj.type == 7) {
                        sb.append(obj.getItemDescription());
                    }
                }
            }

            return sb.toString();
        }
    }
}
