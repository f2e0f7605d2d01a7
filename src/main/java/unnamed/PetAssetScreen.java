/*
 * Builds a read-only sheet of a pet's values: each row is a label and its value separated by a
 * tab, all filled once in the constructor, so the figures are those of the moment the screen
 * opened. Selecting a row does nothing, and back() closes the screen.
 */
package unnamed;

/** A pet's sheet ("T\u00e0i s\u1ea3n" in the pet list): grade, level, life, experience, attributes, fatigue, carry level, power. */
public final class PetAssetScreen extends ListScreen {
    public PetAssetScreen(ChannelGroup pet) {
        super(238, pet.name);
        setSoftKeys(null, "Quay l\u1ea1i");
        String[] r = {
            "C\u1ea5p\t" + pet.level, "Ph\u1ea9m ch\u1ea5t\t" + ChannelGroup.describeGrade(pet.grade),
            "HP\t" + pet.hp + "/" + pet.maxHp, "MP\t" + pet.mp + "/" + pet.maxMp,
            "Kinh nghi\u1ec7m\t" + pet.exp + "/" + pet.maxExp,
            "L\u1ef1c\t" + pet.strength, "Tr\u00ed\t" + pet.intelligence, "Nhanh\t" + pet.agility, "Th\u1ec3\t" + pet.physique,
            "T\u1ed1c \u0111\u1ed9\t" + pet.speed, "M\u1ec7t m\u1ecfi\t" + pet.tiredness,
            "C\u1ea5p mang theo\t" + pet.rating, "S\u1ee9c m\u1ea1nh\t" + pet.power()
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
