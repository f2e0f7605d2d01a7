package unnamed;

/** Told when the selection or focus inside a widget (list, grid, screen) moves. */
public interface ActionListener {
    void onItemChanged(Widget widget);
}
