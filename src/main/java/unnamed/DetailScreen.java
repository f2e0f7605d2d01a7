/*
 * Shows a player's look and equipment: a still avatar preview, the equipment grid, a row with the
 * focused item's name and a framed box with its description. The constructor prepares the player's
 * look before buildLayout copies it into the preview sprite. buildLayout pauses the game world and
 * onHide resumes it. The grid reports focus changes through onItemChanged, which refreshes the
 * description, while paint redraws the name row from the grid's current selection on every frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.GameCanvas;

public final class DetailScreen extends Screen implements ActionListener, CommandListener2 {

    private Player owner = null;
    private AvatarView infoPanel = null;
    private DescriptionBox nameLabel = null;
    private EquipmentGrid equipGrid = null;
    private int rowHeight = Draw.lineHeight + 1;
    private int padding = 2;
    private int margin = 2;

    public DetailScreen(Player player) {
        super(50);
        this.title = player.name;
        this.backgroundColor = 0x204a48;
        this.owner = player;
        // The look must be set and reset here, before buildLayout builds the preview sprite from
        // it.
        this.owner.setLook(Font.get(player.modelId));
        this.owner.resetAnimation();
        this.owner.setDirection(-1);
        this.owner.setMoving(false);
        setSoftKeys("", "Quay lại");      // "Quay lại"
        buildLayout();
        setCommandListener(this);
    }

    public final void buildLayout() {
        GameContext.pauseWorld();
        int y = this.topInset;
        y += Screen.headerHeight;
        // y now marks the grid's top; the avatar sits 3 pixels lower, since padding * 3 / 2 is 3
        // with padding 2.
        y += padding << 1; // padding intro toolbar space

        // setup info panel
        EffectSprite effectSprite = new EffectSprite(owner.getLook());
        effectSprite.setAnimating(false);
        infoPanel = new AvatarView(effectSprite);
        infoPanel.setWidth(50);
        infoPanel.setHeight(66);
        infoPanel.x = (getWidth() - infoPanel.getWidth()) / 2;
        infoPanel.y = y + padding * 3 / 2;
        infoPanel.showBorder = false;
        add(infoPanel);

        // setup equipment grid
        equipGrid = new EquipmentGrid(owner);
        equipGrid.setWidth(equipGrid.getGridWidth());
        equipGrid.setHeight(equipGrid.getGridHeight());
        equipGrid.x = (getWidth() - equipGrid.getWidth()) / 2;
        equipGrid.y = y;
        equipGrid.setActionListener(this);
        add(equipGrid);

        // setup name label
        y += equipGrid.getHeight() + padding;
        // Skips the name row; the box is then placed 4 pixels further in on each side to leave
        // room for its frame.
        y += rowHeight + padding;
        nameLabel = new DescriptionBox(0, 0);
        nameLabel.x = inset + margin + 2 + 2;
        nameLabel.y = y + 2 + 2;
        nameLabel.setWidth(getWidth() - nameLabel.x * 2);
        // The box reaches down to the bottom bar, less padding.
        nameLabel.setHeight(getHeight() - nameLabel.y - Widget.bottomBarHeight - padding);
        add(nameLabel);

        ItemSlot it = equipGrid.getSelectedItem();
        if (it != null && it.item != null) {
            nameLabel.setText(it.item.getDescription());
        } else {
            nameLabel.setText("");
        }

    }

    public final void paint(Graphics g, int w, int h2) {
        GameCanvas.fillBackground(g, 0x204a48);
        int x = inset + margin;
        int y = this.topInset;
        GameCanvas.fillBackground(g, 0x204a48);

        y += Screen.headerHeight;

        paintTitle(g);

        y += padding << 1; // padding intro toolbar space

        // These offsets repeat buildLayout's so the name row lands between grid and box; a change
        // to one must be made to both.
        y += equipGrid.getHeight() + padding;
        // draw name frame
        g.setColor(0x0f3123);
        g.fillRect(x, y, getWidth() - (x << 1), rowHeight);
        g.setColor(0x1e6954);
        g.drawRect(x, y, getWidth() - (x << 1), rowHeight);
        g.setColor(0xe4d2ae);
        ItemSlot s = equipGrid.getSelectedItem();
        if (s != null && s.item != null) {
            // Anchor 17 is HCENTER | TOP, centring the name on the screen.
            g.drawString(s.item.name, getWidth() / 2, y + 1, 17);
        }

        Draw.drawFrame(g, nameLabel.x - 4, nameLabel.y - 4, nameLabel.getWidth() + 4 + 4, nameLabel.getHeight() + 4 + 4, Draw.frameColor);

        paintSoftKeys(g);
        // Children are painted last, over the frame and soft keys.
        paintChildren(g, w, h2);

    }

    public final void onHide() {
        super.onHide();
        // Pairs with the pauseWorld call in buildLayout.
        GameContext.resumeWorld();
    }

    public final void onCommand(Screen resultScreen, Widget resultWidget, int result) {
        onChildResult(resultScreen, resultWidget, result);
    }

    public final void onChildResult(Screen resultScreen, Widget resultWidget, int result) {
        if (resultScreen == this && result == 9) {
            cancel();
        }
    }

    public final void onDismiss(Screen screen) {
        screen.close();
    }

    public final void onItemChanged(Widget src) {
        // the grid hands over its focused slot button
        if (src == equipGrid || src.owner == equipGrid) {
            // The grid's listener is attached in buildLayout before nameLabel is created, so
            // events in that window are ignored.
            if (nameLabel == null)
                return;
            ItemSlot s = equipGrid.getSelectedItem();
            if (s != null && s.item != null) {
                nameLabel.setText(s.item.getDescription());
            } else {
                nameLabel.setText("");
            }
        }
    }

    /** Same as goBack. */
    public final void cancel() {
        goBack();
    }
}
