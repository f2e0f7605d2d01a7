package unnamed;

import java.util.Vector;

/** A pet's skills ("K\u1ef9 n\u0103ng" in the pet list): name, level and MP cost; fire shows the description. */
public final class PetSkillScreen extends ListScreen {
    private Vector skills;

    public PetSkillScreen(ChannelGroup pet) {
        super(240, "K\u1ef9 n\u0103ng: " + pet.name);
        setSoftKeys("Xem", "Quay l\u1ea1i");
        skills = pet.getSkills();
        for (int i = 0; skills != null && i < skills.size(); i++) {
            Channel c = (Channel) skills.elementAt(i);
            rows.addElement(c.name + " (C\u1ea5p " + c.level + ")\tMP " + c.mpCost);
        }
    }

    protected void select(int i) {
        TextDialog d = new TextDialog(((Channel) skills.elementAt(i)).getDescription());
        d.setCommandListener(this);
        d.show();
    }

    protected void back() {
        close();
    }
}
