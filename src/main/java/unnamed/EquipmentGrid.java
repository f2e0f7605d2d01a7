/*
 * Builds a 16-button equipment panel and keeps its icons in step with the player's inventory.
 * layout places three rows of four buttons, with each row split into two pairs by a three-slot
 * gap, then a fourth row of four beneath the middle, and it ends by calling refreshIcons. A
 * button's position in the widget list indexes both SLOT_LABELS and the inventory array, so the
 * widget order must stay fixed.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import game.main.GameCanvas;

public final class EquipmentGrid extends Screen {
    private Player equipment;
    private int slotWidth = 20;
    private int slotHeight = 20;
    private static String[] SLOT_LABELS;
    private int gapX = 2;
    private int gapY = 2;
    /**
     * Initializers run in declaration order, so this sees slotWidth 20 and gapX 2 and equals 66,
     * which is three slot steps left empty in the middle of each row.
     */
    private int rowOffset = (slotWidth + gapX) * 3;

    static {
        String[] labels = new String[16];
        labels[0] = "Tìm";
        labels[1] = "Đầu";
        labels[2] = "Quân sự";
        labels[3] = "骑";
        labels[4] = "Vai";
        labels[5] = "Ngực";
        labels[6] = "C\u00f4\u0309 tay";
        labels[7] = "Đai lưng";
        labels[8] = "Quay lại";
        labels[9] = "Chân";
        labels[10] = "Dark";
        labels[11] = "Thời gian";
        labels[12] = "Nhẫn";
        labels[13] = "Biểu tượng";
        labels[14] = "Nhẫn";
        labels[15] = "Biểu tượng";
        SLOT_LABELS = labels;
    }

    public EquipmentGrid(Player equipment) {
        super(128);
        this.equipment = equipment;
        layout();
    }

    public final void layout() {
        // The widgets are cleared first so that repeated layout calls do not stack duplicate
        // buttons.
        clearWidgets();
        int y = gapY;
        int index = 0;

        // Build 3x4 grid of equipment slots
        for (int row = 0; row < 3; row++) {
            int x = gapX;
            for (int col = 0; col < 4; col++) {
                ActionButton btn = new ActionButton(new Label(SLOT_LABELS[index], GameContext.font));
                btn.x = x;
                btn.y = y;
                btn.setWidth(slotWidth);
                btn.setHeight(slotHeight);
                btn.focusColor = 2790023;
                // focusColor is set just above, so normalColors receives 2790023 while focusColors
                // takes the normalColor the button started with.
                btn.focusColors = new int[]{btn.normalColor};
                btn.normalColors = new int[]{btn.focusColor};
                addWidget(btn);
                // Row trace: x runs 2, 24, then 24+66+22 = 112, then 134, so the two pairs span
                // 2–44 and 112–154.
                if (col == 1) {
                    x += rowOffset;
                }
                x += slotWidth + gapX;
                index++;
            }
            y += slotHeight + gapY;
        }

        // Add last row of buttons (indices 12-15)
        int x = gapX + slotWidth + gapX + slotWidth / 2;
        // x starts at 2+20+2+10 = 34, which puts the buttons at 34, 56, 78 and 100 on y 68, just
        // below the third row; index continues at 12.
        for (int col = 0; col < 4; col++) {
            ActionButton btn = new ActionButton(new Label(SLOT_LABELS[index], GameContext.font));
            btn.x = x;
            btn.y = y;
            btn.setWidth(slotWidth);
            btn.setHeight(slotHeight);
            btn.focusColor = 2790023;
            btn.focusColors = new int[]{btn.normalColor};
            btn.normalColors = new int[]{btn.focusColor};
            addWidget(btn);
            x += slotWidth + gapX;
            index++;
        }

        refreshIcons();
    }

    public final void refreshIcons() {
        for (int i = 0; i < widgetCount(); i++) {
            ActionButton btn = (ActionButton) getWidget(i);
            // Widget i shows inventory slot i, so inventory needs at least widgetCount() entries;
            // an empty slot clears any old image.
            if (equipment.inventory[i] != null) {
                btn.images = new Image[] { equipment.inventory[i].item.getImage() };
            } else {
                btn.images = null;
            }
        }
        GameCanvas.refreshEquipFlags();
    }

    public final ItemSlot getSelectedItem() {
        int focused = getFocusedIndex();
        return equipment.getQuickSlot((short) focused);
    }

    public final int getGridWidth() {
        // 2 + 22*7 = 156, which spans both pairs and the gap between them.
        return gapX + (gapX + slotWidth) * 7;
    }

    public final int getGridHeight() {
        // Shift binds looser than +, so this is 2 + (22 << 2) = 90, the height of four rows.
        return gapY + (gapY + slotHeight << 2);
    }

    public final boolean isFirst() {
        return focusIndex < 4;
    }

    public final boolean isLast() {
        return focusIndex >= 12;
    }

    public final void handleCommand(int action) {
        // Adding widgets.size() before % keeps the index non-negative, because Java's % takes the
        // sign of the dividend. Up from 1 gives (1-4+16)%16 = 13, and Right from 15 gives 0. Other
        // codes go to Screen.
        switch (action) {
            case 50:  // 2 = Up
            case 1002:
                // Move up (go to previous row: -4 with wrapping)
                setFocus((focusIndex - 4 + widgets.size()) % widgets.size());
                scrollToFocus(focusIndex);
                break;

            case 52:  // 4 = Left
            case 1000:
                // Move left (-1 with wrapping)
                setFocus((focusIndex - 1 + widgets.size()) % widgets.size());
                scrollToFocus(focusIndex);
                break;

            case 54:  // 6 = Right
            case 1001:
                // Move right (+1 with wrapping)
                setFocus((focusIndex + 1 + widgets.size()) % widgets.size());
                scrollToFocus(focusIndex);
                break;

            case 56:  // 8 = Down
            case 1003:
                // Move down (go to next row: +4 with wrapping)
                setFocus((focusIndex + 4 + widgets.size()) % widgets.size());
                scrollToFocus(focusIndex);
                break;

            default:
                super.handleCommand(action);
        }
    }

    public final void onFocusGained() {
        scrollToFocus(focusIndex);
    }

    public final void onFocusLost() {
        scrollToFocus(focusIndex);
    }

    /** Same as refreshIcons. */
    public final void reload() {
        refreshIcons();
    }


    public final int getPreferredWidth() {
        return getGridWidth();
    }

    public final int getPreferredHeight() {
        return getGridHeight();
    }
}
