package unnamed;

import game.main.Action;
import game.main.GameCanvas;
import game.main.GameListener;

/**
 * Refining gold equipment ("n\u1ed9i h\u00f3a", level 10 and up): lists the worn and bagged equipment;
 * fire asks (dialog 254) and sends Action.refine(slot). The server refuses what is not gold; the
 * reply refreshes the list.
 */
public final class InventoryScreen extends ListScreen implements GameListener {
    public InventoryScreen() {
        super(234, "N\u1ed9i h\u00f3a");
        handleEvent(null);
    }

    protected boolean accept(Item item) {
        return item.category == 1;
    }

    protected void select(int i) {
        confirm(254, "N\u1ed9i h\u00f3a " + rows.elementAt(i) + "?");
    }

    protected void confirmed(int id) {
        if (selected < rows.size()) {
            Action a = Action.refine(slots[selected]);
            GameContext.bindAction(a, this);
            GameCanvas.instance.sendAction(true, a);
        }
    }

    public void handleEvent(Action action) {
        listItems(0, 84);
    }

    protected void back() {
        close();
    }
}
