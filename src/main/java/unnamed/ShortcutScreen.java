/*
 * Lists the five battle shortcuts of one unit and lets the player rebind each one through a choice
 * dialog. The constructor picks the unit and fills the rows through refresh. select builds the
 * dialog with this screen as its listener, so the answer comes back in onCommand. onCommand writes
 * both halves of the shortcut into the unit's shortcuts array, sends them to the server and
 * rebuilds the rows.
 */
package unnamed;

import java.util.Vector;

import game.main.Action;
import game.main.GameCanvas;

/**
 * Battle shortcuts 1-5 of the player (kind 0) or of the active pet (kind 1). Fire on a key opens
 * dialog 250 with "Tr\u1ed1ng", the unit's skills and (player only) the usable bag items; the choice
 * is stored in Actor.shortcuts ([0] kind 1 skill / 2 item, [1] skill id / item id) and sent with
 * Action.setShortcut.
 */
public final class ShortcutScreen extends ListScreen {
    private byte kind;
    /**
     * The player or its pet, fixed at construction; every read and write of shortcuts goes through
     * it.
     */
    private Actor unit;

    public ShortcutScreen(byte kind) {
        super(235, kind == 0 ? "Ph\u00edm t\u1eaft chi\u1ebfn \u0111\u1ea5u" : "K\u1ef9 n\u0103ng pet ph\u00edm t\u1eaft");
        this.kind = kind;
        Player p = GameContext.session.player;
        unit = kind == 0 ? (Actor) p : (Actor) p.pet;
        refresh();
    }

    /**
     * Builds the label for one row. Type 1 looks up the unit's skill and type 2 the player's item;
     * any other type, such as 0 after clearing, gives the fixed empty label. A lookup that finds
     * nothing shows "?".
     */
    private String nameOf(int type, int id) {
        if (type == 1) {
            Channel skill = unit.getSkill((short) id);
            return skill == null ? "?" : skill.name;
        }
        if (type == 2) {
            ItemSlot e = GameContext.session.player.itemAt(id);
            return e == null ? "?" : e.item.name;
        }
        return "Tr\u1ed1ng";
    }

    /**
     * Rebuilds all five rows from scratch, so calling it after each change keeps the rows in step
     * with shortcuts.
     */
    private void refresh() {
        rows.removeAllElements();
        for (int i = 0; i < 5; i++) {
            rows.addElement("Ph\u00edm " + (i + 1) + "\t" + nameOf(unit.shortcuts[0][i], unit.shortcuts[1][i]));
        }
    }

    protected void select(int i) {
        Vector names = new Vector();
        Vector values = new Vector();
        names.addElement("Tr\u1ed1ng");
        values.addElement(new Integer(0));
        Vector skills = unit.getSkills();
        for (int k = 0; skills != null && k < skills.size(); k++) {
            Channel c = (Channel) skills.elementAt(k);
            names.addElement(c.name);
            // Each choice value packs type and id into one int, with the type in the upper 16
            // bits: skill id 101 becomes 1 << 16 | 101 = 65637.
            values.addElement(new Integer(1 << 16 | c.id & 0xffff));
        }
        if (kind == 0) {
            for (short s = 20; s < 84; s++) {
                ItemSlot e = GameContext.session.player.getSlot(s);
                if (e != null && e.item.isConsumable()) {
                    names.addElement(e.item.name + " x" + e.count);
                    values.addElement(new Integer(2 << 16 | e.item.id));
                }
            }
        }
        names.addElement("Quay l\u1ea1i");
        // A null value marks the back row, which onCommand ignores.
        values.addElement(null);
        String[] labels = new String[names.size()];
        Object[] vals = new Object[names.size()];
        names.copyInto(labels);
        values.copyInto(vals);
        ChoiceDialog dialog = new ChoiceDialog(250, labels, vals, true);
        dialog.setCommandListener(this);
        dialog.show();
    }

    public void onCommand(Screen screen, Widget widget, int command) {
        if (screen.id != 250) {
            super.onCommand(screen, widget, command);
            return;
        }
        ChoiceDialog dialog = (ChoiceDialog) screen;
        dialog.close();
        Object v = dialog.getSelectedItem();
        // A key is bound only for command 0 or 8 with a non-null value; anything else just closes
        // the dialog.
        if (v == null || command != 0 && command != 8) {
            return;
        }
        int code = ((Integer) v).intValue();
        // Unpacks the value built in select: 65637 >> 16 = 1 (skill) and (short) 65637 = 101. The
        // empty choice 0 gives type 0 and id 0.
        unit.shortcuts[0][selected] = (short) (code >> 16);
        unit.shortcuts[1][selected] = (short) code;
        GameCanvas.instance.sendAction(false, Action.setShortcut(kind, (byte) selected, (byte) (code >> 16), (short) code));
        refresh();
    }

    protected void back() {
        close();
    }
}
