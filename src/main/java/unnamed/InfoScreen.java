/*
 * Builds a read-only character sheet from the session player once, in the constructor, as label
 * and value rows. The values are copied into strings at that moment, so they do not change while
 * the screen stays open. Fire does nothing and back closes the screen.
 */
package unnamed;

/** The player's character sheet (GameCanvas.openInfoScreen): level, life, experience, attributes, combat values, money, guild. */
public final class InfoScreen extends ListScreen {
    public InfoScreen() {
        super(242, "Th\u00f4ng tin nh\u00e2n v\u1eadt");
        setSoftKeys(null, "Quay l\u1ea1i");
        Player p = GameContext.session.player;
        // Each row is a label and its value joined by a tab. An absent or empty guild name shows
        // as "-".
        String[] r = {
            "T\u00ean\t" + p.name, "C\u1ea5p\t" + p.level, "Ph\u00e1i\t" + GameContext.factionName(p.faction),
            "HP\t" + p.hp + "/" + p.maxHp, "MP\t" + p.mp + "/" + p.maxMp,
            "Kinh nghi\u1ec7m\t" + p.experience + "/" + p.experienceCap,
            "L\u1ef1c\t" + p.baseForce, "Th\u1ec3\t" + p.basePhysique, "Tr\u00ed\t" + p.baseWisdom, "Nhanh\t" + p.baseAgility,
            "C\u00f4ng k\u00edch\t" + p.attack, "Ph\u00f2ng ng\u1ef1\t" + p.defense, "Ch\u00ednh x\u00e1c\t" + p.hit,
            "N\u00e9 tr\u00e1nh\t" + p.dodge, "Ch\u00ed m\u1ea1ng\t" + p.crit,
            "Ti\u1ec1n\t" + p.gold, "Danh v\u1ecdng\t" + p.reputation, "Vinh d\u1ef1\t" + p.honor,
            "Bang h\u1ed9i\t" + (p.guildName == null || p.guildName.length() == 0 ? "-" : p.guildName)
        };
        for (int i = 0; i < r.length; i++) {
            rows.addElement(r[i]);
        }
    }

    protected void select(int i) {
    }

    protected void back() {
        close();
    }
}
