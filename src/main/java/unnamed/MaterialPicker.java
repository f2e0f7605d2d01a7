package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.Action;
import game.main.GameCanvas;
import game.main.GameListener;

/**
 * The player's bag: two pages "T\u00fai 1" (slots 20-51) and "T\u00fai 2" (52-83) in a scroll panel,
 * the chosen item's name and count above them. Opened from the game menu "T\u00fai" (no arguments,
 * with the starter-kit hint of GameCanvas.useStarterKit), fire offers "S\u1eed d\u1ee5ng" / "B\u1ecf" /
 * "B\u1ecf t\u1ea5t c\u1ea3" (dialog 255). With id 166 (guild "T\u1eb7ng v\u1eadt li\u1ec7u") fire offers the
 * item's whole stack as a donation (Action.donate(0, 0, 0, slot, count)) whose reply goes to the
 * owner.
 */
public final class MaterialPicker extends Screen implements CommandListener2, ActionListener {
    /** The starter kit is used up; the right soft key just leaves. */
    public boolean finished = false;
    private ScrollPanel panel;
    private CommandListener2 owner;

    public MaterialPicker() {
        this(244, null);
    }

    public MaterialPicker(int id, CommandListener2 owner) {
        super(id);
        this.owner = owner;
        title = id == 166 ? "T\u1eb7ng v\u1eadt li\u1ec7u" : "T\u00fai";
        backgroundColor = 0x204A48;
        setSoftKeys("OK", "Quay l\u1ea1i");
        int top = headerHeight + lineHeight + 6;
        panel = new ScrollPanel();
        panel.x = 0;
        panel.y = top;
        panel.setWidth(width);
        panel.setHeight(height - top - Widget.bottomBarHeight - 2);
        for (int page = 0; page < 2; page++) {
            ShopSlot slot = new ShopSlot("T\u00fai " + (page + 1), 20 + 32 * page, 32, 8, 4, 2);
            panel.addWidget(slot);
            slot.grid.setListener(this);
        }
        addWidget(panel);
        panel.layout();
        panel.select(0);
        setCommandListener(this);
    }

    public ScrollPanel getPanel() {
        return panel;
    }

    /** Inventory index of the chosen cell, or -1. */
    private short selectedSlot() {
        ShopSlot page = (ShopSlot) panel.getFocused();
        int i = page == null ? -1 : page.grid.getSelectedIndex();
        return (short) (i < 0 ? -1 : 20 + 32 * panel.getFocusedIndex() + i);
    }

    public void paint(Graphics g, int ox, int oy) {
        paintBackground(g);
        g.setFont(Screen.textFont());
        g.setColor(highlightColor);
        g.drawString(title, x + width / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
        ItemSlot e = GameContext.session.player.getSlot(selectedSlot());
        g.setColor(textColor);
        g.drawString(e == null || e.item == null ? "" : e.item.name + " x" + e.count, x + margin, y + headerHeight + 2, Graphics.TOP | Graphics.LEFT);
        paintChildren(g, ox, oy);
        paintSoftKeys(g);
    }

    public void onCommand(Screen screen, Widget widget, int command) {
        if (screen == this) {
            if (command == 9) {
                close();
                return;
            }
            short slot = selectedSlot();
            ItemSlot e = GameContext.session.player.getSlot(slot);
            if (e == null || e.item == null) {
                return;
            }
            ChoiceDialog d = id == 166
                    ? new ChoiceDialog(255, "T\u1eb7ng " + e.item.name + " x" + e.count + "?", new String[] { "T\u1eb7ng", "Quay l\u1ea1i" }, true)
                    : new ChoiceDialog(255, e.item.name, new String[] { "S\u1eed d\u1ee5ng", "B\u1ecf", "B\u1ecf t\u1ea5t c\u1ea3", "Quay l\u1ea1i" }, true);
            d.setCommandListener(this);
            d.show();
            return;
        }
        screen.close();
        if (screen.id != 255) {
            // the starter-kit hint (193) is gone: the bag takes the keys again
            panel.setActive(true);
            return;
        }
        String s = ((ChoiceDialog) screen).getSelectedText();
        short slot = selectedSlot();
        ItemSlot e = GameContext.session.player.getSlot(slot);
        if (command != 0 || s == null || e == null) {
            return;
        }
        if (s.equals("T\u1eb7ng")) {
            Action a = Action.donate(0, 0, 0, slot, e.count);
            if (owner instanceof GameListener) {
                GameContext.bindAction(a, (GameListener) owner);
            }
            GameCanvas.instance.sendAction(true, a);
            close();
        } else if (s.equals("S\u1eed d\u1ee5ng")) {
            GameCanvas.instance.useItem(slot, this);
        } else if (s.equals("B\u1ecf")) {
            GameCanvas.instance.confirmDiscard(slot, (byte) 1, this);
        } else if (s.equals("B\u1ecf t\u1ea5t c\u1ea3")) {
            GameCanvas.instance.confirmDiscard(slot, (byte) 2, this);
        }
    }

    public void onDismiss(Screen screen) {
        screen.close();
        if (screen != this) {
            panel.setActive(true);
        }
    }

    public void onItemChanged(Widget widget) {
    }
}
