/*
 * Wraps an ItemGrid over the player's inventory as one titled page, starting at a given inventory
 * offset. layout clamps the grid's cell size to the page and centres it.
 */
package unnamed;

public final class ShopSlot extends Screen {

    public ItemGrid grid = null;

    public ShopSlot(String title, int pageOffset, int pageSize, int cols, int rows) {
        // A negative offsetX or padding means keep the grid's own value.
        this(title, pageOffset, cols, rows, -1, -1, (byte) 0);
    }

    public ShopSlot(String title, int pageOffset, int cols, int rows, int offsetX, int padding, byte filterMode) {
        super(131);
        grid = new ItemGrid(cols, rows);
        this.titleLabel = new Label(title, GameContext.font);
        grid.setItems(GameContext.session.player.inventory, pageOffset);
        if (offsetX >= 0) {
            grid.offsetX = offsetX;
        }
        if (padding >= 0) {
            grid.padding = padding;
        }
        relayout();
    }

    public ShopSlot(String title, int pageOffset, int pageSize, int cols, int rows, int filterMode) {
        super(131);
        grid = new ItemGrid(cols, rows);
        this.titleLabel = new Label(title, GameContext.font);
        ItemSlot[] source = GameContext.session.player.inventory;
        ItemSlot[] items;
        // An offset past the end of the inventory gives the grid no items at all.
        if (pageOffset >= source.length) {
            items = null;
        } else {
            // Mark each slot of the 32-slot page by its item's state
            int end = pageOffset + 32;
            for (int i = pageOffset; i < end && i < source.length; i++) {
                if (source[i] != null) {
                    Item item = source[i].item;
                    // A slot is marked only when its item is bound, locked or a quest item; empty
                    // slots are left untouched.
                    source[i].setMarked(item != null && (item.isBound() || item.isLocked() || item.isQuestItem()));
                }
            }
            items = source;
        }
        grid.setItems(items, pageOffset);
        relayout();
    }

    public void layout() {
        // Cell size is clamped to this page's width and height, while the centring below still
        // uses the unclamped preferred size.
        grid.setCellWidth(grid.getPreferredWidth() > getWidth() ? getWidth() : grid.getPreferredWidth());
        grid.setCellHeight(grid.getPreferredHeight() > getHeight() ? getHeight() : grid.getPreferredHeight());
        grid.x = (getWidth() - grid.getPreferredWidth()) / 2;
        grid.y = (getHeight() - grid.getPreferredHeight()) / 2;
        addWidget(grid);
    }

}
