/*
 * Runs a shop screen with a goods grid on top and two bag pages below, between which it paints a
 * name bar, a price bar and, on screens at least 320 pixels tall, the player's currency bar. The
 * vertical offsets in paintContent repeat those set in layout, so the bars fall into the gaps
 * layout leaves. Confirm and grid events go to handleAction, which opens a purchase dialog (id
 * 109) for goods or an item menu (id 108) for bag items. The dialog replies come back to
 * handleAction, which routes them to buyItem or sellItem. Those two adjust the player's currencies
 * locally, dispatch an Action and refresh `selected`, which drives the bars.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.Action;
import game.main.GameCanvas;
import game.main.GameListener;

/**
 * The listener interfaces all funnel into handleAction, onDismiss and refreshSelection, so grid
 * changes, dialog replies and game events share one selection state.
 */
public final class ShopScreen extends Screen implements ActionListener, ItemPanel, CommandListener2, GameListener {

    /**
     * Captured once at construction, so it stays bound to the session's player at that moment.
     */
    private Player player = GameContext.session.player;

    private int shopId;
    /**
     * Tab code 9997, 9998 or 9999 marks one of the special shops, which get their own titles and
     * no sell options in showItemMenu.
     */
    private short shopType;

    private ItemSlot[] goods;

    private ItemGrid goodsGrid;

    private ContactForm bagPanel;

    /**
     * Slot under the cursor in whichever panel has focus, or null; it is recomputed by
     * refreshSelection and read only by paintContent.
     */
    private ItemSlot selected = null;

    private int margin = 2;
    private int spacing = 2;

    /**
     * Every bar is one text line tall plus spacing.
     */
    private int rowHeight = Draw.lineHeight + spacing;

    private int cellSize = 20;

    public ShopScreen(int id, short tab, ItemSlot[] items) {
        super(107);
        // Each special tab code gets its own title; any other code falls back to the generic shop
        // title.
        titleLabel = tab == 9999 ? new Label("热门商品", GameContext.font) : (tab == 9998 ? new Label("银两购物区", GameContext.font) : (tab == 9997 ? new Label("水晶商城", GameContext.font) : new Label("商店", GameContext.font)));
        setCommands("确定", "返回");
        shopId = id;
        shopType = tab;
        goods = items;
        // layout must run after `goods` is set, because it hands the array to the goods grid.
        layout();
        setListener(this);
    }

    public void paint(Graphics g, int offsetX, int offsetY) {
        paintContent(g, offsetX, offsetY);
    }

    public void paintContent(Graphics g, int offsetX, int offsetY) {
        GameCanvas.fillBackground(g, 2116168);
        int x = Screen.margin + margin;
        int y = topInset + spacing;
        paintBackground(g);
        y += spacing;
        // Skips past the goods grid so that y lands on the gap layout reserved for the name bar.
        y += (goodsGrid.getHeight() + spacing);
        g.setColor(995619);
        g.fillRect(x, y, getWidth() - (x << 1), rowHeight);
        g.setColor(1993044);
        g.drawRect(x, y, getWidth() - (x << 1), rowHeight);
        g.setColor(14996142);
        // An empty slot or a zero count leaves the name bar blank.
        if (selected != null && selected.item != null && selected.count > 0) {
            // Goods show only the name; bag items add the stack count, e.g. "name x 3".
            if (getFocused() == goodsGrid) {
                g.drawString(selected.item.name, getWidth() / 2, y + (rowHeight - Draw.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
            } else if (getFocused() == bagPanel) {
                g.drawString(selected.item.name + " x " + selected.count, getWidth() / 2, y + (rowHeight - Draw.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Price bar of the selected item
        int yy = y + rowHeight + spacing;
        Item tItem = null;
        if (selected != null && selected.item != null) {
            tItem = selected.item;
        }
        int ty = yy;
        int tx = x;
        Graphics tg = g;
        ShopScreen tscreen = this;
        // With nothing selected, all four prices show as 0 rather than the bar being hidden.
        int gold = tItem != null ? tItem.goldPrice : 0;
        int silver = tItem != null ? tItem.silverPrice : 0;
        int copper = tItem != null ? tItem.copperPrice : 0;
        int contribution = tItem != null ? tItem.contribPrice : 0;
        tg.setColor(995619);
        tg.fillRect(tx, ty, tscreen.getWidth() - (tx << 1), tscreen.rowHeight);
        tg.setColor(1993044);
        tg.drawRect(tx, ty, tscreen.getWidth() - (tx << 1), tscreen.rowHeight);
        // Four columns at quarters of GameCanvas.mode: each icon at column start + 8, its number
        // at + 16 + icon width.
        tg.drawImage(GameContext.goldIcon, 8, ty + (tscreen.rowHeight - GameContext.goldIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        Draw.drawNumber(tg, GameContext.digitsImage, gold, 16 + GameContext.goldIcon.getWidth(), ty + (tscreen.rowHeight - GameContext.goldIcon.getWidth()) / 2, Graphics.TOP | Graphics.LEFT, false);
        tg.drawImage(GameContext.silverIcon, GameCanvas.mode / 4 + 8, ty + (tscreen.rowHeight - GameContext.silverIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        Draw.drawNumber(tg, GameContext.digitsImage, silver, GameCanvas.mode / 4 + 16 + GameContext.silverIcon.getWidth(), ty + (tscreen.rowHeight - GameContext.silverIcon.getWidth()) / 2, Graphics.TOP | Graphics.LEFT, false);
        tg.drawImage(GameContext.copperIcon, (GameCanvas.mode << 1) / 4 + 8, ty + (tscreen.rowHeight - GameContext.copperIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        Draw.drawNumber(tg, GameContext.digitsImage, copper, (GameCanvas.mode << 1) / 4 + 16 + GameContext.copperIcon.getWidth(), ty + (tscreen.rowHeight - GameContext.copperIcon.getWidth()) / 2, Graphics.TOP | Graphics.LEFT, false);
        tg.drawImage(GameContext.contributionIcon, GameCanvas.mode * 3 / 4 + 8, ty + (tscreen.rowHeight - GameContext.contributionIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        Draw.drawNumber(tg, GameContext.digitsImage, contribution, GameCanvas.mode * 3 / 4 + 16 + GameContext.contributionIcon.getWidth(), ty + (tscreen.rowHeight - GameContext.contributionIcon.getWidth()) / 2, Graphics.TOP | Graphics.LEFT, false);
        // Skips the price bar and the whole bag panel, so y reaches the strip layout left below
        // the bag for the currency bar.
        y = yy + rowHeight + spacing;
        y += (bagPanel.getHeight() + spacing);
        // On shorter screens the currency bar is not drawn, although layout still subtracts a row
        // for it from the bag height.
        if (getHeight() >= 320) {
            // Player's currency bar
            int tyy = y;
            int txx = x;
            Graphics txg = g;
            ShopScreen txscreen = this;
            txg.setColor(995619);
            txg.fillRect(txx, tyy, txscreen.getWidth() - (txx << 1), txscreen.rowHeight);
            txg.setColor(1993044);
            txg.drawRect(txx, tyy, txscreen.getWidth() - (txx << 1), txscreen.rowHeight);
            txg.setColor(16043827);
            txg.drawImage(GameContext.goldIcon, 8, tyy + (txscreen.rowHeight - GameContext.goldIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            // The gold, silver, copper and contribution columns show the player's skinText,
            // hairText, faceText and contribLabel, the same fields buyItem checks through
            // getSkinCode, getHairCode, getFaceCode and getContribution.
            txscreen.player.skinText.paint(txg, 16 + GameContext.goldIcon.getWidth(), tyy + (txscreen.rowHeight - txscreen.player.skinText.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            txg.drawImage(GameContext.silverIcon, GameCanvas.mode / 4 + 8, tyy + (txscreen.rowHeight - GameContext.silverIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            txscreen.player.hairText.paint(txg, GameCanvas.mode / 4 + 16 + GameContext.silverIcon.getWidth(), tyy + (txscreen.rowHeight - txscreen.player.hairText.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            txg.drawImage(GameContext.copperIcon, GameCanvas.mode / 2 + 8, tyy + (txscreen.rowHeight - GameContext.copperIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            txscreen.player.faceText.paint(txg, GameCanvas.mode / 2 + 16 + GameContext.copperIcon.getWidth(), tyy + (txscreen.rowHeight - txscreen.player.faceText.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            txg.drawImage(GameContext.contributionIcon, GameCanvas.mode * 3 / 4 + 8, tyy + (txscreen.rowHeight - GameContext.contributionIcon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            txscreen.player.contribLabel.paint(txg, GameCanvas.mode * 3 / 4 + 16 + GameContext.contributionIcon.getWidth(), tyy + (txscreen.rowHeight - txscreen.player.contribLabel.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        // Widgets and footer are painted after the bars, so they draw on top of them.
        paintWidgets(g, offsetX, offsetY);
        paintFooter(g);
    }

    /**
     * Reads the cursor from the focused panel; in the bag panel it goes through the selected
     * page's own grid, and an empty bag panel leaves `selected` null.
     */
    private void refreshSelection() {
        ItemSlot current = null;
        if (getFocused() == goodsGrid) {
            current = (ItemSlot) goodsGrid.getItem(goodsGrid.getSelectedIndex());
        } else if (getFocused() == bagPanel && !bagPanel.isEmpty()) {
            ShopSlot slot = (ShopSlot) bagPanel.getSelectedWidget();
            current = (ItemSlot) slot.grid.getItem(slot.grid.getSelectedIndex());
        }
        selected = current;
    }

    public void onCommand(Screen screen, Widget widget, int command) {
        handleAction(screen, widget, command);
    }

    public void handleAction(Screen screen, Widget widget, int command) {
        if (screen == this) {
            switch (command) {
                // Commands 0 and 8 both act as confirm on the focused panel; command 9 leaves the
                // shop.
                case 0:
                case 8:
                    ItemSlot slot;
                    if (getFocused() == goodsGrid) {
                        slot = (ItemSlot) goodsGrid.getItem(goodsGrid.getSelectedIndex());
                        if (slot != null && slot.item != null) {
                            ItemSlot slot2 = slot;
                            ShopScreen shopScreen2 = this;
                            Item item2 = slot2.item;
                            Vector labels = new Vector();
                            Vector items = new Vector();
                            labels.addElement("返回");
                            MenuItem compareItem;
                            // Items for sale get a single buy option and start in comparison mode
                            // when neither enhanced nor socketed, so the toggle label offered is
                            // the one that cancels the comparison. Other items offer buy one, plus
                            // buy ten only when the stack limit exceeds 10.
                            if (item2.isForSale()) {
                                labels.addElement("购买");
                                if (!item2.isEnhanced() && !item2.isSocketed()) {
                                    labels.addElement("取消比较");
                                    compareItem = shopScreen2.resolveCompare((Equipment) item2);
                                } else {
                                    labels.addElement("装备比较");
                                    compareItem = item2.toMenuItem();
                                }
                            } else {
                                labels.addElement("买一个");
                                if (item2.maxStack > 10) {
                                    labels.addElement("买十个");
                                }
                                compareItem = item2.toMenuItem();
                            }
                            // Each label maps to the same slot, so getSelectedItem returns the
                            // slot whichever option is picked.
                            for (int i = 0; i < labels.size(); i++) {
                                items.addElement(slot2);
                            }
                            ChoiceDialog purchaseDialog = new ChoiceDialog(109, compareItem, labels, items, true);
                            if (item2.canCompare()) {
                                // The preview equips the item on a copy of the player, so the
                                // dialog can show the effect without changing the real player.
                                Player playerCopy = (Player) GameContext.session.player.copyPlayer();
                                EffectSprite playerPreview = playerCopy.useItemAt((Equipment) item2);
                                purchaseDialog.showPlayerEffect(GameContext.session.player, playerPreview);
                            }
                            purchaseDialog.setListener((CommandListener2) shopScreen2);
                            purchaseDialog.show();
                        }
                        return;
                    }
                    // The cursor used here is the selected page grid's getSelected, not
                    // refreshSelection's index lookup.
                    if (getFocused() == bagPanel && !bagPanel.isEmpty()) {
                        slot = (ItemSlot) ((ShopSlot) bagPanel.getSelectedWidget()).grid.getSelected();
                        if (slot != null && slot.item != null) {
                            showItemMenu(slot);
                        }
                    }
                    return;
                case 9:
                    useStarterKit();
                    return;
                default:
                    return;
            }
        }
        // Reached for replies from child dialogs: 108 is the bag item menu and 109 the purchase
        // dialog.
        switch (screen.id) {
            case 108: {
                ChoiceDialog dialog = (ChoiceDialog) screen;
                String selectedText = dialog.getSelectedText();
                Object selectedItem = dialog.getSelectedItem();
                // A null choice, a null slot or the back label only closes the dialog.
                if (selectedText == null || selectedItem == null || selectedText.equals("返回")) {
                    dialog.close();
                    return;
                }
                ItemSlot selectedSlot = (ItemSlot) selectedItem;
                Item item = selectedSlot.item;
                // Sell one and plain sell both fall through to a single-unit sale below; sell all
                // passes the slot's full count.
                if (!selectedText.equals("卖一个") && !selectedText.equals("卖出")) {
                    if (selectedText.equals("卖全部")) {
                        sellItem(item, selectedSlot.count);
                        dialog.close();
                        return;
                    } else if (selectedText.equals("装备")) {
                        // Equip and use act on the bag cursor at reply time, converted to an
                        // inventory index by computeSlotIndex.
                        short index = computeSlotIndex();
                        player.useItemAt(index, this);
                        dialog.close();
                        return;
                    } else if (selectedText.equals("使用")) {
                        short index = computeSlotIndex();
                        GameCanvas.instance.useItem(index, (Widget) this);
                        dialog.close();
                    }
                    return;
                }
                sellItem(item, (byte) 1);
                dialog.close();
                return;
            }
            case 109: {
                ChoiceDialog purchaseDialog = (ChoiceDialog) screen;
                String purchaseText = purchaseDialog.getSelectedText();
                Object selectedItem = purchaseDialog.getSelectedItem();
                if (purchaseText == null || selectedItem == null || purchaseText.equals("返回")) {
                    purchaseDialog.close();
                    return;
                }
                ItemSlot purchaseSlot = (ItemSlot) selectedItem;
                Item item = purchaseSlot.item;
                // Buy and buy one fall through to a one-unit purchase below. The compare toggles
                // swap the dialog content and leave it open, while every other option closes it.
                if (!purchaseText.equals("购买") && !purchaseText.equals("买一个")) {
                    if (purchaseText.equals("买十个")) {
                        buyItem(item, (byte) 10);
                        purchaseDialog.close();
                        return;
                    } else if (purchaseText.equals("装备比较")) {
                        compareOnListPage(purchaseDialog, (Equipment) item);
                    } else if (purchaseText.equals("取消比较")) {
                        showEquipOnListPage(purchaseDialog, (Equipment) item);
                    }
                    return;
                }
                buyItem(item, (byte) 1);
                purchaseDialog.close();
                return;
            }
            default:
        }
    }

    /**
     * Opens the context menu for an item in the bag panel: sell options
     * (outside the special shops), equip for equipment and use for usable items.
     */
    private void showItemMenu(ItemSlot slot) {
        Item selectedItem = slot.item;
        MenuItem header = selectedItem.toMenuItem();
        Vector labels = new Vector();
        Vector items = new Vector();
        labels.addElement("返回");
        // Sell actions only outside special shops
        boolean isNormalShop = (shopType != 9997) && (shopType != 9998) && (shopType != 9999);
        if (isNormalShop) {
            // A stack larger than one offers sell one and sell all; a single item gets one plain
            // sell option.
            if (slot.count > 1) {
                labels.addElement("卖一个");
                labels.addElement("卖全部");
            } else {
                labels.addElement("卖出");
            }
        }
        // Context-sensitive use/equip option
        if (selectedItem.category == 1) {
            labels.addElement("装备");
        }
        if (slot.item.category == 2 || slot.item.category == 9 || slot.item.category == 11) {
            labels.addElement("使用");
        }
        for (int i = 0; i < labels.size(); i++) {
            items.addElement(slot);
        }
        Screen menu = new ChoiceDialog(108, header, labels, items, true);
        menu.setCommandListener((CommandListener2) this);
        menu.show();
    }

    /**
     * Ignored while the game is busy. The checks run in order and only the first failure is
     * reported: free slots, then gold, silver, copper and contribution, each price multiplied by
     * count. Example: count 10 with silverPrice 5 needs getHairCode() of at least 50.
     */
    private void buyItem(Item item, byte count) {
        if (GameContext.isBusy()) {
            return;
        }
        boolean canAfford = true;

        if (player.countFreeSlots() <= 0) {
            GameCanvas.instance.showMessageDefault("背包没有空位！不能购买.");
            canAfford = false;
        } else if (player.getSkinCode() < item.goldPrice * count) {
            GameCanvas.instance.showMessageDefault("你的元宝不够！");
            canAfford = false;
        } else if (player.getHairCode() < item.silverPrice * count) {
            GameCanvas.instance.showMessageDefault("你的银两不够！");
            canAfford = false;
        } else if (player.getFaceCode() < item.copperPrice * count) {
            GameCanvas.instance.showMessageDefault("你的铜板不够！");
            canAfford = false;
        } else if (player.getContribution() < item.contribPrice * count) {
            GameCanvas.instance.showMessageDefault("你的贡献值不够！不能购买.");
            canAfford = false;
        }

        if (canAfford) {
            ItemSlot slot = new ItemSlot(item, count);
            // A negative index means the bag could not take the slot even though free slots were
            // counted, and then nothing is charged.
            short slotIndex = GameContext.session.player.addItemToBag(slot);
            if (slotIndex < 0) {
                GameCanvas.instance.showMessageDefault("背包已满，请先整理背包！");
            } else {
                // The currencies are deducted locally before the dispatch, so the bars update at
                // once; the dispatched action carries the shop tab, item id, count, bag index and
                // shop id cut to a byte.
                GameContext.session.player.setSkinCode(GameContext.session.player.getSkinCode() - slot.item.goldPrice * count);
                GameContext.session.player.setHairCode(GameContext.session.player.getHairCode() - slot.item.silverPrice * count);
                GameContext.session.player.setFaceCode(GameContext.session.player.getFaceCode() - slot.item.copperPrice * count);
                GameContext.session.player.setContribution(GameContext.session.player.getContribution() - slot.item.contribPrice * count);
                refreshSelection();
                Action action;
                GameContext.dispatch(action = Action.shopBuy(shopType, item.id, count, slotIndex, (byte) shopId));
            }
        }
    }

    /**
     * With something already in the item's equip slot, the header compares the two items; with
     * that slot empty, it describes only the new item.
     */
    private MenuItem resolveCompare(Equipment item) {
        ItemSlot currentSlot = player.getSlot((short) item.equipSlot);
        MenuItem menuItem = currentSlot != null && currentSlot.item != null
                ? GameContext.session.buildMenuItem((Equipment) currentSlot.item, item, (short) item.equipSlot)
                : GameContext.session.buildMenuItem(item, (short) item.equipSlot);

        return menuItem;
    }

    /**
     * Replaces the cancel-compare entry with the compare entry and shows the plain item header,
     * switching the dialog out of comparison mode.
     */
    private void showEquipOnListPage(ChoiceDialog win, Equipment item) {
        MenuItem menuItem = item.toMenuItem();
        win.addItem("装备比较", win.indexOf("取消比较"), menuItem);
        win.detach();
    }

    /**
     * The reverse toggle: for an item that is neither enhanced nor socketed it shows the
     * comparison header and the preview on a copied player, otherwise it passes the item to
     * showCompareOptions.
     */
    private void compareOnListPage(ChoiceDialog win, Equipment item) {
        if (!item.isEnhanced() && !item.isSocketed()) {
            MenuItem menuItem = resolveCompare(item);
            win.addItem("取消比较", win.indexOf("装备比较"), menuItem);
            EffectSprite equipEffect = ((Player) GameContext.session.player.copyPlayer()).useItemAt(item);

            win.showPlayerEffect(GameContext.session.player, equipEffect);
            return;
        }
        GameCanvas.instance.showCompareOptions(item, win);
    }

    /**
     * Ignored while the game is busy; items without bit 0 of flags set are refused with a message.
     */
    private void sellItem(Item item, byte count) {
        if (GameContext.isBusy()) {
            return;
        }
        if ((item.flags & 1) == 0) {
            GameCanvas.instance.showMessageDefault("此物品不可卖！");
            return;
        }
        // The bag cursor decides which inventory slot is consumed, so the menu that called this
        // must still point at the chosen slot.
        short slotIndex = computeSlotIndex();
        GameContext.session.player.consumeSlot(slotIndex, count);
        ItemSlot slot = new ItemSlot(item, count);
        // Sales credit the same four price fields that buyItem charges, multiplied by count.
        GameContext.session.player.setSkinCode(GameContext.session.player.getSkinCode() + slot.item.goldPrice * count);
        GameContext.session.player.setHairCode(GameContext.session.player.getHairCode() + slot.item.silverPrice * count);
        GameContext.session.player.setFaceCode(GameContext.session.player.getFaceCode() + slot.item.copperPrice * count);
        GameContext.session.player.setContribution(GameContext.session.player.getContribution() + slot.item.contribPrice * count);
        refreshSelection();

        Action action;
        GameContext.dispatch(action = Action.shopSell(shopType, (byte) shopId, item.id, slotIndex, count));
    }

    // Inventory index of the selected bag slot: bag pages start at 20, 32 slots each
    private short computeSlotIndex() {
        // Example: second page (row 1), cell 5 gives 20 + 32 + 5 = 57, which matches the page
        // offsets 20 and 52 given to the two bag pages in layout.
        return (short) (20 + (bagPanel.getSelectedRow() << 5) + ((ShopSlot) bagPanel.getSelectedWidget()).grid.getSelectedIndex());
    }

    public void onDismiss(Screen screen) {
        closeChild(screen);
    }

    public void closeChild(Screen screen) {
        screen.close();
    }

    public void layout() {
        margin = 2;
        int row = topInset + spacing;
        int yy = row + spacing;
        // 8 columns by 4 rows of 20-pixel cells; the height is four cells plus padding between and
        // around them.
        goodsGrid = new ItemGrid(cellSize, cellSize, 8, 4);
        goodsGrid.setCellWidth(goodsGrid.getPreferredWidth());
        goodsGrid.setCellHeight(((cellSize + goodsGrid.padding) << 2) + goodsGrid.padding);
        goodsGrid.x = (getWidth() - goodsGrid.getWidth()) / 2;
        goodsGrid.y = yy;
        goodsGrid.attach(this);
        goodsGrid.setItems(goods, 0);
        addWidget(goodsGrid);
        // Reserves two bar rows and four spacings under the goods grid, which paintContent fills
        // with the name bar and the price bar.
        yy += goodsGrid.getHeight() + (spacing << 2) + (rowHeight << 1);
        bagPanel = new ContactForm();
        bagPanel.scrollable = false;
        bagPanel.setWidth(getWidth());
        // The bag panel takes what is left above the softkey image after one more bar row and two
        // spacings for the currency bar.
        bagPanel.setHeight(getHeight() - GameContext.softkeyImage.getHeight() - yy - rowHeight - (spacing << 1));
        bagPanel.x = (getWidth() - bagPanel.getWidth()) / 2;
        bagPanel.y = yy;
        // Each page shows 32 inventory slots in an 8 by 4 grid, starting at 20 and 52, and each
        // grid reports to this screen.
        ShopSlot left = new ShopSlot("背包1", 20, 32, 8, 4);
        bagPanel.addWidget((Widget) left);
        left.grid.attach(this);
        ShopSlot right = new ShopSlot("背包2", 52, 32, 8, 4);
        bagPanel.addWidget((Widget) right);
        right.grid.attach(this);
        addWidget((Widget) bagPanel);
    }

    public void refresh() {
        refreshSelection();
    }

    /**
     * Clears the title and releases the screen from GameContext.
     */
    public void onExit() {
        title = null;
        GameContext.releaseScreen();
    }

    public void onHide() {
    }

    /**
     * Any game event only resyncs the selection; the bars read player fields directly when
     * painting.
     */
    public void handleEvent(Action action) {
        onRefresh(action);
    }

    public void onRefresh(Action action) {
        refreshSelection();
    }

    public void onItemChanged(Widget widget) {
        onChildChanged(widget);
    }

    public void onChildChanged(Widget widget) {
        refreshSelection();
    }

    /** Same as goBack. */
    private void useStarterKit() {
        goBack();
    }
}
