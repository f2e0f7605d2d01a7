package unnamed;

import game.main.Action;
import game.main.GameCanvas;
import game.main.GameListener;

/**
 * Feeds or enhances a pet that is not in battle ("T\u0103ng c\u01b0\u1eddng" in the pet list): lists the
 * consumable bag items; fire asks (dialog 251) and sends Action.petEnhance(pet slot, bag slot). The
 * reply refreshes the list.
 */
public final class PetEnhanceScreen extends ListScreen implements GameListener {
    private ChannelGroup pet;

    public PetEnhanceScreen(ChannelGroup pet) {
        super(239, "T\u0103ng c\u01b0\u1eddng: " + pet.name);
        this.pet = pet;
        handleEvent(null);
    }

    protected boolean accept(Item item) {
        return item.isConsumable();
    }

    protected void select(int i) {
        confirm(251, "D\u00f9ng " + rows.elementAt(i) + " cho " + pet.name + "?");
    }

    protected void confirmed(int id) {
        if (selected < rows.size()) {
            Action a = Action.petEnhance(GameContext.session.player.findSlot(pet.id), slots[selected]);
            GameContext.bindAction(a, this);
            GameCanvas.instance.sendAction(true, a);
        }
    }

    /** The reply (or the start) refreshes the items and the pet's values. */
    public void handleEvent(Action action) {
        ChannelGroup fed = GameContext.session.player.findMountById(pet.id);
        pet = fed != null ? fed : pet;
        listItems(20, 84);
        footer = "C\u1ea5p " + pet.level + "  HP " + pet.hp + "/" + pet.maxHp;
    }

    protected void back() {
        close();
    }
}
