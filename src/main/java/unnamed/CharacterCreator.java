package unnamed;

import game.main.Action;
import game.main.GameCanvas;
import game.main.MainMIDlet;

/**
 * New character ("Nh\u00e2n v\u1eadt m\u1edbi" in CharacterSelectScreen dialog 2): the name (fire opens
 * an input box), gender, faction, hair style and hair colour (left/right change them), and
 * "T\u1ea1o nh\u00e2n v\u1eadt", which checks the name and sends Action.createCharacter with the
 * character select screen as the listener; its reply (type 5 or 19) reloads the seats and closes
 * this screen.
 */
public final class CharacterCreator extends ListScreen {
    public static final int LOOKS = 3, MAX_NAME = 12;
    private CharacterSelectScreen owner;
    public String name = "";
    public byte gender, faction = 1, hairStyle, hairColor;
    /** Why the last submit() was refused, or null. */
    public String error;
    private AvatarView preview;

    public CharacterCreator(CharacterSelectScreen owner) {
        super(230, "Nh\u00e2n v\u1eadt m\u1edbi");
        this.owner = owner;
        refresh();
    }

    private void refresh() {
        rows.removeAllElements();
        rows.addElement("T\u00ean\t" + (name.length() == 0 ? "(nh\u1ea5n OK)" : name));
        rows.addElement("Gi\u1edbi t\u00ednh\t< " + (gender == 0 ? "Nam" : "N\u1eef") + " >");
        rows.addElement("Ph\u00e1i\t< " + GameContext.factionName(faction) + " >");
        rows.addElement("Ki\u1ec3u t\u00f3c\t< " + (hairStyle + 1) + " >");
        rows.addElement("M\u00e0u t\u00f3c\t< " + (hairColor + 1) + " >");
        rows.addElement("T\u1ea1o nh\u00e2n v\u1eadt");
        refreshPreview();
    }

    /** The chosen look on a stand-in player: default body, weapon and off-hand of the faction, the hair. */
    private void refreshPreview() {
        if (preview != null) {
            removeWidget(preview);
            preview = null;
        }
        try {
            Player p = new Player();
            p.name = name;
            p.faction = faction;
            p.gender = gender;
            p.hairStyle = hairStyle;
            p.hairColor = hairColor;
            p.appearanceBits = new byte[11];
            Player.writeBits(p.appearanceBits, 5, ItemType.defaultBodyCode(faction, gender), 0);
            Player.writeBits(p.appearanceBits, 3, hairStyle, hairColor);
            Player.writeBits(p.appearanceBits, 1, ItemType.defaultWeaponCode(faction), 0);
            Player.writeBits(p.appearanceBits, 2, ItemType.defaultOffhandCode(faction), 0);
            p.rebuildLook();
            preview = new AvatarView(p);
            preview.x = (width - preview.getWidth()) / 2;
            preview.y = headerHeight + margin + 7 * (lineHeight + 4);
            addWidget(preview);
        } catch (RuntimeException e) {
            preview = null;
        }
    }

    protected void change(int i, int step) {
        if (i == 1) {
            gender = (byte) (1 - gender);
        } else if (i == 2) {
            // Faction 0 is "none"; the choice runs over 1 .. factionNames.length - 1.
            int n = GameContext.factionNames.length - 1;
            faction = (byte) ((faction - 1 + step + n) % n + 1);
        } else if (i == 3) {
            hairStyle = (byte) ((hairStyle + step + LOOKS) % LOOKS);
        } else if (i == 4) {
            hairColor = (byte) ((hairColor + step + LOOKS) % LOOKS);
        }
        refresh();
    }

    protected void select(int i) {
        if (i == 0) {
            GameCanvas.instance.dialog = InputBox.open(this, "T\u00ean nh\u00e2n v\u1eadt", "Nh\u1eadp t\u00ean (t\u1ed1i \u0111a " + MAX_NAME + " k\u00fd t\u1ef1)", name, MAX_NAME, 0);
            MainMIDlet.display.setCurrent(GameCanvas.instance.dialog);
        } else if (i == 5) {
            submit();
        } else {
            change(i, 1);
        }
    }

    /**
     * Checks the name (not empty, at most MAX_NAME characters) and sends the create request; returns
     * it, or null when refused (the reason is in error and shown).
     */
    public Action submit() {
        String n = name == null ? "" : name.trim();
        error = n.length() == 0 ? "T\u00ean nh\u00e2n v\u1eadt kh\u00f4ng \u0111\u01b0\u1ee3c \u0111\u1ec3 tr\u1ed1ng!"
                : n.length() > MAX_NAME ? "T\u00ean nh\u00e2n v\u1eadt t\u1ed1i \u0111a " + MAX_NAME + " k\u00fd t\u1ef1!" : null;
        if (error != null) {
            GameCanvas.instance.showMessageDefault(error);
            return null;
        }
        Action a = Action.createCharacter(n, gender, faction, hairStyle, hairColor);
        GameContext.bindAction(a, owner);
        GameCanvas.instance.sendAction(true, a);
        return a;
    }

    public void onCommand(Screen screen, Widget widget, int command) {
        if (command == 4 || command == 5) {
            MainMIDlet.display.setCurrent(GameCanvas.instance);
            if (command == 4 && InputBox.getText() != null) {
                name = InputBox.getText().trim();
                refresh();
            }
            return;
        }
        super.onCommand(screen, widget, command);
    }

    protected void back() {
        close();
    }
}
