package unnamed;

import game.main.Action;
import game.main.GameCanvas;

/**
 * Attribute and fate points ("T\u00e0i s\u1ea3n"). Page 0 spreads the spare attribute points
 * (Player.skillPoints) over force, physique, wisdom and agility; page 1 ("Giai \u0111o\u1ea1n")
 * spreads the fate points over the combat values. Row 0 switches the page, left/right take a point
 * away or add one, the left soft key saves (Action.addPoints) and back drops what is not saved.
 */
public final class AssetScreen extends ListScreen {
    /** The page switch that GameMenuScreen moves to page 1 (focusIndex(1)). */
    public final class Pages {
        public void focusIndex(int p) {
            page(p);
            selected = 1;
        }
    }

    public final Pages attributeList = new Pages();
    private static final String[][] NAMES = {
        { "L\u1ef1c", "Th\u1ec3", "Tr\u00ed", "Nhanh" },
        { "C\u00f4ng k\u00edch", "Ph\u00f2ng ng\u1ef1", "Ch\u00ednh x\u00e1c", "N\u00e9 tr\u00e1nh", "Ch\u00ed m\u1ea1ng" } };
    private int page;
    private short[] add = new short[5];

    public AssetScreen() {
        super(233, "T\u00e0i s\u1ea3n");
        setSoftKeys("L\u01b0u", "Quay l\u1ea1i");
        page(0);
        selected = 1;
    }

    private void page(int p) {
        page = p;
        add = new short[5];
        refresh();
    }

    private int[] values() {
        Player p = GameContext.session.player;
        return page == 0 ? new int[] { p.baseForce, p.basePhysique, p.baseWisdom, p.baseAgility }
                : new int[] { p.attack, p.defense, p.hit, p.dodge, p.crit };
    }

    private int pointsLeft() {
        Player p = GameContext.session.player;
        int left = page == 0 ? p.skillPoints : p.fatePoints;
        for (int i = 0; i < add.length; i++) {
            left -= add[i];
        }
        return left;
    }

    private void refresh() {
        int[] v = values();
        rows.removeAllElements();
        rows.addElement("< " + (page == 0 ? "Thu\u1ed9c t\u00ednh" : "Giai \u0111o\u1ea1n") + " >");
        for (int i = 0; i < v.length; i++) {
            rows.addElement(NAMES[page][i] + "\t" + v[i] + (add[i] > 0 ? " +" + add[i] : ""));
        }
        footer = "\u0110i\u1ec3m c\u00f2n l\u1ea1i: " + pointsLeft();
    }

    protected void change(int i, int step) {
        if (i == 0) {
            page(1 - page);
            return;
        }
        if (step > 0 && pointsLeft() > 0) {
            add[i - 1]++;
        } else if (step < 0 && add[i - 1] > 0) {
            add[i - 1]--;
        }
        refresh();
    }

    protected void select(int i) {
        change(i, 1);
    }

    public void onCommand(Screen screen, Widget widget, int command) {
        if (screen == this && command == 8) {
            save();
        } else {
            super.onCommand(screen, widget, command);
        }
    }

    /** Sends the points added on this page and applies them to the player. */
    private void save() {
        Player p = GameContext.session.player;
        int sum = 0;
        for (int i = 0; i < add.length; i++) {
            sum += add[i];
        }
        if (sum == 0) {
            GameCanvas.instance.showMessageDefault("Ch\u01b0a ph\u00e2n ph\u1ed1i \u0111i\u1ec3m n\u00e0o!");
            return;
        }
        GameCanvas.instance.sendAction(true, Action.addPoints((byte) page, add));
        if (page == 0) {
            p.baseForce += add[0];
            p.basePhysique += add[1];
            p.baseWisdom += add[2];
            p.baseAgility += add[3];
            p.skillPoints -= sum;
        } else {
            p.attack += add[0];
            p.defense += add[1];
            p.hit += add[2];
            p.dodge += add[3];
            p.crit += add[4];
            p.fatePoints -= sum;
        }
        // the level's point notice (page 0) or fate-point notice (page 1) is done: not shown again
        // (checkNotices tests deviceNoticeSeen and talentNoticeSeen for them)
        if (page == 0 && p.pointNoticeShown) {
            p.pointNoticeShown = false;
            Player.markDeviceNoticeShown();
        } else if (page == 1 && p.phaseNoticeShown) {
            p.phaseNoticeShown = false;
            GameContext.talentNoticeSeen = true;
            GameContext.save();
        }
        page(page);
        GameContext.showNotice("Ph\u00e2n ph\u1ed1i \u0111i\u1ec3m th\u00e0nh c\u00f4ng!");
    }

    protected void back() {
        close();
        // left unsaved during its guide: its notice is set again (checkNotices), to lead him back here
        if (GameContext.session.player.isGuiding()) {
            GameContext.session.player.checkNotices();
        }
    }
}
