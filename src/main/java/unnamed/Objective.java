package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A quest requirement or goal. type: 1 reach a level (required = level), 2 talk / text goal
 * (targetId = NPC id), 3 defeat monsters (targetId = monster id), 7 collect items
 * (targetId = item id, required = count). done is the server's state for goals it tracks.
 *
 * Byte layout (Objective.read): byte type; short targetId; short required; short current;
 * byte done(0/1); UTF text.
 */
public class Objective {
    public byte type;
    public short targetId;
    public short required;
    public short current;
    public boolean done;
    public String text = "";

    public static Objective read(DataInputStream in) throws IOException {
        Objective o = new Objective();
        o.type = in.readByte();
        o.targetId = in.readShort();
        o.required = in.readShort();
        o.current = in.readShort();
        o.done = in.readByte() != 0;
        o.text = in.readUTF();
        return o;
    }

    public final boolean isDone() {
        Player p = GameContext.session == null ? null : GameContext.session.player;
        switch (this.type) {
            case 1:
                return p != null && p.level >= this.required;
            case 7:
                return this.done || p != null && p.countItemsById(this.targetId) >= this.required;
            default:
                return this.done || this.required > 0 && this.current >= this.required;
        }
    }

    /** Items wanted: the required count when this is an item goal for itemId, else -1. */
    public final int getValue(int itemId) {
        return this.type == 7 && this.targetId == itemId ? this.required : -1;
    }

    public final byte getType(short id) {
        return this.targetId == id ? this.type : -1;
    }

    public final String getText(short id) {
        return this.targetId == id ? this.text : null;
    }

    public final String getDescription() {
        return this.text + (this.isDone() ? " (xong)\n" : "\n");
    }

    public final String getItemDescription() {
        Player p = GameContext.session == null ? null : GameContext.session.player;
        int have = p == null ? 0 : Math.min(this.required, p.countItemsById(this.targetId));
        return this.text + " " + have + "/" + this.required + "\n";
    }
}
