package unnamed;

import game.main.Action;
import game.main.GameCanvas;
import game.main.GameListener;

/**
 * Sets a gem into the equipment at a slot ("Kh\u1ea3m th\u1ea1ch" in EquipmentScreen): lists the bag
 * items that are not equipment, pet cards or consumables (the gems and materials); fire asks
 * (dialog 253) and sends Action.inlayGem(equipment slot, gem slot). The reply closes the dialog.
 */
public final class GemDialog extends ListScreen implements GameListener {
    private short slot;

    public GemDialog(short slot) {
        super(236, "Kh\u1ea3m th\u1ea1ch");
        this.slot = slot;
        Item target = GameContext.session.player.getItemInSlot(slot);
        footer = target == null ? null : target.name;
        listItems(20, 84);
    }

    protected boolean accept(Item item) {
        return item.category != 1 && item.category != 4 && !item.isConsumable();
    }

    protected void select(int i) {
        confirm(253, "Kh\u1ea3m " + rows.elementAt(i) + " v\u00e0o " + footer + "?");
    }

    protected void confirmed(int id) {
        if (selected < rows.size()) {
            Action a = Action.inlayGem(slot, slots[selected]);
            GameContext.bindAction(a, this);
            GameCanvas.instance.sendAction(true, a);
        }
    }

    public void handleEvent(Action action) {
        close();
    }

    protected void back() {
        close();
    }
}
