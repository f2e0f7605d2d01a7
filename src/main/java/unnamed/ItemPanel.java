package unnamed;

/** A view of the player's items (bag, equipment screen, shop) that redraws when they change. */
public interface ItemPanel {
    void refresh();
}
