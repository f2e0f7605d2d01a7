/*
 * Runs the player's equipment and bag screen, reused as four views picked by the screen id: 50
 * equips, unequips, compares, uses and discards items; 68 inserts an item reference into chat; 102
 * attaches an item to a gift mail; 169 repairs worn gear. Inventory indices 0–19 are the worn
 * slots shown by the equipment grid, and 20 upward are the bag cells, 32 per bag, so 20, 52 and 84
 * start the two bags and the pet bag. Pressing OK opens a ChoiceDialog whose id says what it is
 * for. When that dialog ends, handleCommand is called again with the dialog as source and routes
 * on its id. Building the layout pauses the world, and closing the screen resumes it. The status
 * line is rebuilt after focus or selection changes, when the screen is shown again, and on some
 * server messages.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.Action;
import game.main.GameCanvas;
import game.main.GameListener;
import game.main.MainMIDlet;

// Screen dùng chung cho các view `type 50/68/102/169`.
// Mỗi `type` đổi actions/behavior trong `handleCommand`.
public final class EquipmentScreen extends Screen implements CommandListener2, ItemPanel, ActionListener, GameListener {
    /**
     * The session player, read once at construction; every inventory read, equip call and
     * appearance write in this screen goes through this reference.
     */
    private Player gameState = null;
    /**
     * Grid of worn slots; its focused index is used directly as an inventory index and as the
     * target slot when equipping from the picker.
     */
    private EquipmentGrid equipList = null;
    /**
     * Holds the bag grids in a fixed order; getSelectedSlot turns its focused bag and cell into an
     * inventory index.
     */
    private ScrollPanel bagPanel = null;
    /**
     * Avatar preview kept hidden; its sprite is still replaced after an unequip and in refreshAll.
     */
    private AvatarView equipPanel = null;
    /**
     * Non-focusable line under the equipment grid that updateStatusText fills with the selected
     * item's name and count.
     */
    private ActionButton statusLabel = new ActionButton("");
    /**
     * Vertical spacing between rows, computed in layoutComponents and reused by drawScreen to
     * place the separator.
     */
    private int rowGap = 0;
    /**
     * This is computed once, at class load, from Draw.lineHeight.
     */
    private static int headerOffset = Draw.lineHeight + 2;
    /**
     * Index into the gift mail's itemSlots, itemCounts and equipment arrays, read by the dialog
     * 103 handler; nothing in this class assigns it, so it stays 0 unless set from outside.
     */
    public int slotIndex = 0;
    /** Set once the tutorial completion dialog (id 12) has closed. */
    private boolean needsReturn;
    /**
     * Slot chosen for discard, kept here because dialog 300 is opened with no refs and so cannot
     * return the slot itself.
     */
    private short pendingItem;
    /**
     * Options for the type 68 dialog (id 69); the refs built with them hold the slot for the first
     * two entries and null for the last, so choosing back returns no value.
     */
    private static String[] mainMenuLabels = new String[]{"Vào", "Xem", "Quay lại"};
    /**
     * Options for dialog 103, which is opened with null refs; its handler therefore reads the slot
     * again from the current selection.
     */
    private static String[] appendixMenuLabels = new String[]{"Thêm vào Phụ lục", "Quay lại"};

    /**
     * Builds a type 50 screen; only this constructor calls setCommandListener(this), the typed one
     * does not.
     */
    public EquipmentScreen() {
        this(50);
        setCommandListener(this);
    }

    /**
     * gameState must be set before layoutComponents runs, since the layout builds the preview from
     * the player's loader and the grid from the player.
     */
    public EquipmentScreen(int screenType) {
        super(screenType);
        gameState = GameContext.session.player;
        // Type 169 is the repair view.
        titleLabel = id == 169 ?
                new StyledText("Thiết bị sửa chữa", GameContext.titleFont) :
                new StyledText("Thiết bị", GameContext.titleFont);
        // Same color value that drawScreen fills before painting.
        backgroundColor = 2116168;
        layoutComponents();
        setSoftKeys("OK", "Quay lại");
    }

    // Screen layout: preview panel, equipment list, status label, bag panel.
    public final void layoutComponents() {
        // Adds up every fixed height on the screen; the rest is split into 12 gaps. Example:
        // height 320, header 20, font 14, headerOffset 14 gives 20+20+14+88+14+20+88 = 264, so
        // rowGap = 56/12 = 4 by integer division. A screen shorter than the sum gives a negative
        // gap.
        int yPos = 0;
        yPos += Screen.headerHeight;
        yPos += 20;
        yPos += GameContext.font.getHeight();
        yPos += 88;
        yPos += headerOffset;
        yPos += 20;
        yPos += 88;
        rowGap = (getHeight() - yPos) / 12;
        // Paired with resumeWorld in onScreenClosed when this screen closes; every call to
        // layoutComponents pauses once more.
        GameContext.pauseWorld();
        int baseY;
        // baseY is the bottom of the header, and both the preview and the equipment grid start one
        // gap below it.
        int panelY = (baseY = 0 + Screen.headerHeight) + rowGap;
        // Hidden character preview at the top.
        EffectSprite preview;
        (preview = new EffectSprite(gameState.getLoader())).setAnimated(false);
        equipPanel = new AvatarView(preview);
        equipPanel.setWidth(50);
        equipPanel.setHeight(66);
        equipPanel.x = (getWidth() - equipPanel.getWidth()) / 2;
        equipPanel.y = panelY;
        // The preview and the equipment grid share the same row, so with the preview hidden only
        // the grid shows there.
        equipPanel.visible = false;
        addWidget((Widget) equipPanel);
        // Equipment list, centered on the same row.
        equipList = new EquipmentGrid(gameState);
        // Sized to its preferred size and centered horizontally.
        equipList.setWidth(equipList.getPreferredWidth());
        equipList.setHeight(equipList.getPreferredHeight());
        equipList.x = (getWidth() - equipList.getWidth()) / 2;
        equipList.y = panelY;
        equipList.setActionListener(this);
        addWidget((Widget) equipList);
        int statusY;
        // The status line sits one gap below the bottom of the equipment grid.
        int textY = (statusY = panelY + equipList.getHeight()) + rowGap;
        statusLabel.x = 0;
        statusLabel.y = textY;
        // x is 0, so the width is the full screen width.
        statusLabel.setWidth(getWidth() - (statusLabel.x << 1));
        statusLabel.setHeight(Draw.lineHeight + 4);
        statusLabel.setFocusable(false);
        addWidget((Widget) statusLabel);
        int bagTop = textY + statusLabel.getHeight();
        bagPanel = new ScrollPanel();
        bagPanel.scrollable = false;
        bagPanel.setWidth(getWidth());
        // Height is chosen so the panel ends at getHeight() - 20 - 2*rowGap - bottomBarHeight;
        // drawScreen draws the separator at getHeight() - 20 - bottomBarHeight - rowGap, one gap
        // below the panel.
        bagPanel.setHeight(getHeight() - 20 - (rowGap << 1) - bagTop - Widget.bottomBarHeight);
        bagPanel.x = (getWidth() - bagPanel.getWidth()) / 2;
        bagPanel.y = bagTop;
        addWidget((Widget) bagPanel);
        // The numbers 20 and 52 are the first inventory slots of each bag, one bag index times 32
        // apart, which matches the arithmetic in getSelectedSlot and the 20–83 range scanned by
        // showItemPicker.
        ShopSlot bag1 = new ShopSlot("Túi 1", 20, 32, 8, 4);
        bagPanel.addItem((Widget) bag1);
        bag1.grid.setListener(this);
        ShopSlot bag2 = new ShopSlot("Túi 2", 52, 32, 8, 4);
        bagPanel.addItem((Widget) bag2);
        bag2.grid.setListener(this);
        // Types 102 and 68 also show the pet bag.
        if (id == 102 || id == 68) {
            // The pet bag is the third panel item, so getSelectedSlot maps it to 2*32 + 20 = 84
            // plus the cell index, which matches the 84 passed here.
            ShopSlot petBag = new ShopSlot("Vật nuôi", 84, 8, GameContext.maxPets, 1);
            bagPanel.addItem((Widget) petBag);
            petBag.grid.setListener(this);
        }
        // Items must be laid out before the first bag is selected, and the tutorial code below
        // reads that current item.
        bagPanel.layoutItems();
        bagPanel.setCurrentItem(0);
        // During the tutorial, preselect the bag slot the tutorial points to.
        if (GameContext.session.player.inTutorial) {
            ShopSlot currentBag = (ShopSlot) bagPanel.getCurrentItem();
            int tutorialSlot;
            // The slot found is an inventory index, so subtracting 20 gives the cell in the first
            // bag; for example slot 23 selects cell 3.
            if ((tutorialSlot = GameContext.session.player.findConsumableSlot()) != -1) {
                currentBag.grid.setSelectedIndex(tutorialSlot - 20);
                // The player's fire acts on that cell: the bag, not the worn slots, has the focus.
                setFocus((Widget) bagPanel);
                bagPanel.setActive(false);
            }
        }
        // Fills the status line for the focus set up above.
        updateStatusText();
    }

    public final void paint(Graphics g, int i, int i2) {
        drawScreen(g, i, i2);
    }

    public final void drawScreen(Graphics g, int i, int i2) {
        // Background first, then the widgets, then the separator; title and soft keys are painted
        // last so they appear over everything else.
        GameCanvas.fillBackground(g, 2116168);
        paintBackground(g);
        paintChildren(g, i, i2);
        Draw.drawSeparator(g, offsetY + 2, getHeight() - 20 - Widget.bottomBarHeight - rowGap);
        paintTitle(g);
        paintSoftKeys(g);
    }

    public final void onShow() {
        refreshOnShow();
    }

    /**
     * super.onShow runs first, then the status line is rebuilt so it matches the current selection
     * each time the screen returns.
     */
    public final void refreshOnShow() {
        super.onShow();
        updateStatusText();
    }

    /**
     * Menu for an occupied worn slot in the type 50 view, opened as dialog 60 so its choices go
     * through the same handler as the bag actions. Every option carries the same Short slot ref,
     * so the handler gets the slot whatever is chosen.
     */
    private void showSocketMenu(int slot, Item item) {
        Vector v;
        (v = new Vector()).addElement("Quay lại");
        Equipment equip;
        // Because && stops early, the cast to Equipment only runs for category 1 items; inlaying
        // is offered only for unbound items with at least one socket.
        if (item.category == 1 && !item.isBound() && (equip = (Equipment) item).socketCount > 0) {
            v.addElement("Khảm thạch");
        }
        v.addElement("Hủy bỏ");
        int size = v.size();
        Vector refs = new Vector();
        // One ref per option, so the index of the chosen label also finds the slot.
        for (int i = 0; i < size; i++) {
            refs.addElement((Object) new Short((short) slot));
        }
        Screen dialog;
        (dialog = new ChoiceDialog(60, item.getDescription(), v, refs, true)).setCommandListener(this);
        dialog.show();
    }

    /**
     * Lists bag items that fit the empty worn slot, scanning slots 20–83 (both bags, not the pet
     * bag). Each label reads "name   level" followed by "Cấp", and its ref is the Integer slot.
     * For example, fitting items at 25 and 60 give refs [25, 60, null], where the null belongs to
     * the appended back option. The result comes back as dialog 123.
     */
    private void showItemPicker(int equipSlot) {
        Vector labels = new Vector();
        Vector slotRefs = new Vector();

        for (int i = 20; i < 84; ++i) {
            ItemSlot slot;
            if ((slot = this.gameState.inventory[i]) != null && slot.item.isEquipment()) {
                Equipment equip = (Equipment) slot.item;
                Item item = equip;
                if (equip.fitsSlot(equipSlot)) {
                    labels.addElement(new StringBuffer().append(item.name).append("   ").append(item.requiredLevel).append("Cấp").toString());
                    slotRefs.addElement(new Integer(i));
                }
            }
        }

        // With nothing that fits, only a message is shown and no dialog opens.
        if (labels.isEmpty()) {
            GameCanvas.instance.showMessageDefault("Túi không có vật phẩm!");
        } else {
            labels.addElement("Quay lại");
            slotRefs.addElement(null);
            Screen dialog;
            (dialog = new ChoiceDialog(123, labels, slotRefs, true)).setCommandListener(this);
            dialog.show();
        }
    }

    /**
     * Turns the current focus into an inventory index. If the grid has focus, its index is
     * returned as it is; otherwise the result is bagIndex*32 + cell + 20, so cell 5 of the second
     * bag gives 32 + 5 + 20 = 57. The bag branch assumes the focused panel item is a ShopSlot.
     */
    private int getSelectedSlot() {
        EquipmentScreen screen = this;
        if (screen.getFocused() == screen.equipList) {
            return screen.equipList.getFocusedIndex();
        }
        int slot;
        return slot = (screen.bagPanel.getFocusedIndex() << 5) + ((ShopSlot) screen.bagPanel.getFocused()).grid.getSelectedIndex() + 20;
    }


    // Builds the action menu for the selected bag item.
    private void showItemActions() {
        EquipmentScreen screen = this;
        short slotId = (short) this.getSelectedSlot();
        ItemSlot slot;
        // An empty slot or empty cell opens no dialog.
        if ((slot = screen.gameState.getSlot(slotId)) != null && slot.item != null) {
            Vector menu;
            (menu = new Vector()).addElement("Quay lại");
            Vector itref = new Vector();
            Short slotRef = new Short(slotId);
            MenuItem description = null;
            Equipment equip;
            if (slot.item.isEquipment()) {
                menu.addElement("Thiết bị");
                // For an unworn, comparable item the dialog opens already showing the comparison
                // with the worn item in the same equipSlot, so the toggle entry offered is "Hủy so
                // sánh". Otherwise the item's own description is shown with "Thiết bị so sánh".
                // The case 60 handler switches between the two.
                if (!(equip = (Equipment) slot.item).isWorn() && !equip.isCompareBlocked()) {
                    description = GameContext.session.buildComparison(slotId, (short) equip.equipSlot);
                    menu.addElement("Hủy so sánh");
                } else {
                    description = equip.getDescription();
                    menu.addElement("Thiết bị so sánh");
                }
            }

            if (slot.item.category == 1 && !slot.item.isBound() && (equip = (Equipment) slot.item).socketCount > 0) {
                menu.addElement("Khảm thạch");
            }

            // Use is offered for usable items, for category 9 items not yet opened, and for every
            // category 11 item.
            if (slot.item.isUsable() || slot.item.category == 9 && !slot.item.isOpened() || slot.item.category == 11) {
                menu.addElement("Sử dụng");
            }

            if (slot.item.category == 8) {
                menu.addElement("Xác định mục");
            }

            menu.addElement("Huỷ");
            menu.addElement("Hoàn thành các mục");
            int i;
            for (i = 0; i < menu.size(); ++i) {
                itref.addElement(slotRef);
            }

            // Items with no comparison fall back to their own description.
            if (description == null) {
                description = slot.item.getDescription();
            }

            ChoiceDialog dialog = new ChoiceDialog(60, description, menu, itref, true, 1);
            Equipment item;
            if (slot.item.isEquipment() && !(item = (Equipment) slot.item).isWorn() && !item.isCompareBlocked()) {
                Player copy;
                // The preview comes from the player returned by copyPlayer, with the item applied
                // through useItemAt, and is shown next to the session player.
                EffectSprite preview = (copy = (Player) screen.gameState.copyPlayer()).useItemAt((Equipment) slot.item);
                dialog.setPreview(GameContext.session.player, preview);
            }

            dialog.setCommandListener(screen);
            dialog.show();
            // Runs after show: during the tutorial, the equip option is selected and navigation is
            // locked so the player can only confirm it.
            if (GameContext.session.player.inTutorial && slot.item.isTutorialItem()) {
                dialog.list.selectOption("Thiết bị");
                dialog.lockNavigation();
            }

        }
    }

    // Handles this screen's soft keys and the results of the dialogs it opens.
    public final void onCommand(Screen source, Widget w, int cmd) {
        handleCommand(source, w, cmd);
    }

    /**
     * Handles the screen's own keys first: cmd 0 or 8 for OK/fire and 9 for back, each returning
     * right away. Any other source is a dialog this screen opened, and the second switch routes it
     * by the dialog id.
     */
    public final void handleCommand(Screen source, Widget w, int cmd) {
        if (source == null) {
            return;
        }

        if (source == this) {
            switch (cmd) {
                case 0:
                case 8: {
                    // OK/fire: the action depends on the screen type.
                    EquipmentScreen screen = this;
                    // Fire does nothing while the bag panel has focus with its header selected.
                    if (!screen.bagPanel.isHeaderSelected() || !screen.bagPanel.isFocused()) {
                        if (screen.id == 102) {
                            short slotId = (short) screen.getSelectedSlot();
                            ItemSlot slot;
                            if ((slot = GameContext.session.player.getSlot(slotId)) != null && slot.item != null) {
                                // The player's weaponSlot cannot be attached to a gift mail, and
                                // neither can a locked item.
                                if (GameContext.session.player.weaponSlot == slotId) {
                                    GameCanvas.instance.showMessageDefault("không thể được thêm vào Phụ lục thú cưng!");
                                    return;
                                }

                                if (slot.item.isLocked()) {
                                    GameCanvas.instance.showMessageDefault("Bound mục không thể được thêm vào như là file đính kèm!");
                                    return;
                                }

                                Screen appendixDialog;
                                (appendixDialog = new ChoiceDialog(103, slot.item.getDescription(), appendixMenuLabels, null, true)).setCommandListener(screen);
                                appendixDialog.show();
                            }
                        } else if (screen.id == 68) {
                            int slotId;
                            ItemSlot slot;
                            // Type 68 opens dialog 69; the first two refs carry the slot, and the
                            // null third one matches the back label.
                            if ((slot = GameContext.session.player.getSlot((short) (slotId = screen.getSelectedSlot()))) != null && slot.item != null) {
                                Object[] refs = new Object[]{new Integer(slotId), new Integer(slotId), null};
                                Screen menuDialog;
                                (menuDialog = new ChoiceDialog(69, mainMenuLabels, refs, true)).setCommandListener(screen);
                                menuDialog.show();
                            }
                        } else if (screen.id == 169) {
                            int slotId;
                            ItemSlot slot;
                            // Only repairable items open dialog 170; the damaged text and repair
                            // cost are added only when durability is below its maximum.
                            if ((slot = GameContext.session.player.getSlot((short) (slotId = screen.getSelectedSlot()))) != null && slot.item != null && slot.item.isRepairable()) {
                                Equipment equip = (Equipment) slot.item;
                                RichText info = equip.getRepairInfo();
                                if (equip.maxDurability > equip.durability) {
                                    info.append("(Hỏng)");
                                    info.append("\nThời gian sửa chữa" + equip.getRepairCost() + "Tháng.");
                                    info.append("\nChắc chắn bạn muốn sửa chữa nó?");
                                } else {
                                    info.append("\nBạn không cần phải sửa chữa.");
                                }
                                String[] options = new String[]{"Quay lại", "Thiết bị sửa chữa"};
                                // Back carries a null ref, so the 170 handler stops before any
                                // repair is sent.
                                Object[] refs = new Object[]{null, new Integer(slotId)};
                                Screen repairDialog;
                                (repairDialog = new ChoiceDialog(170, info, options, refs, true)).setCommandListener(screen);
                                repairDialog.show();
                            }
                        } else if (screen.id == 50) {
                            // In type 50, an occupied worn slot (read with getQuickSlot) opens the
                            // socket menu; an empty one opens the picker of fitting bag items.
                            // With bag focus, the bag item's action menu opens.
                            if (screen.getFocused() == screen.equipList) {
                                int equipSlot;
                                ItemSlot slot;
                                if ((slot = screen.gameState.getQuickSlot((short) (equipSlot = screen.equipList.getFocusedIndex()))) != null && slot.item != null) {
                                    screen.showSocketMenu(equipSlot, slot.item);
                                    return;
                                }

                                screen.showItemPicker(equipSlot);
                            } else if (screen.getFocused() == screen.bagPanel) {
                                screen.showItemActions();
                            }
                        }
                    }
                    // The return keeps the screen's own command from reaching the dialog switch
                    // below.
                    return;
                }
                case 9: {
                    // Back: type 68 returns to the chat screen, the others close.
                    EquipmentScreen screen = this;

                    // Type 68 hands the display back to the chat screen and closes.
                    if (id == 68) {
                        MainMIDlet.display.setCurrent(QuestListScreen.chatScreen);
                        screen.close();
                    }

                    // Types 50, 102 and 169 simply close on back; any other id ignores the key.
                    if (screen.id == 50) {
                        screen.close();
                    }

                    if (screen.id == 102) {
                        screen.close();
                    }

                    if (screen.id == 169) {
                        screen.close();
                    }
                    return;
                }
                default:
                    break;
            }
        }

        switch (source.id) {
            // Result of the bind-on-equip confirmation: OK carries the Short slot and back carries
            // null, so only OK equips.
            case 1: {
                ChoiceDialog dialog = (ChoiceDialog) source;
                EquipmentScreen screen = this;
                dialog.onHide();
                String label = dialog.getSelectedText();
                Object value = dialog.getSelectedItem();
                if (label != null && !label.equals("Quay lại") && value != null) {
                    short slotId = ((Short) value).shortValue();
                    screen.gameState.equip(slotId, screen);
                }
                break;
            }
            // Result of both the bag action menu and the worn-slot socket menu; the chosen label
            // decides the action, and the Short ref is the slot the menu was built for.
            case 60: {
                ChoiceDialog dialog = (ChoiceDialog) source;
                EquipmentScreen screen = this;
                dialog.onHide();
                String label = dialog.getSelectedText();
                Object value = dialog.getSelectedItem();
                if (label != null && !label.equals("Quay lại") && value != null) {
                    short slotId = ((Short) value).shortValue();
                    if (label.equals("Thiết bị")) {
                        Equipment item;
                        // Items whose bindMode is not 1, or that are already locked, are equipped
                        // at once. Otherwise dialog 1 asks first, but only when checkRequirements
                        // passes.
                        if ((item = screen.gameState.getItemAt(slotId)).bindMode != 1 || item.isLocked()) {
                            screen.gameState.equip(slotId, screen);
                        } else {
                            // Items that bind on equip ask for confirmation first.
                            Equipment equip;
                            if ((equip = GameContext.session.player.getItemAt(slotId)) != null && GameContext.session.player.checkRequirements(equip, true)) {
                                RichText warning = new RichText("Sau khi cài đặt các thiết bị sẽ tự động khóa chắc chắn rằng bạn muốn trang bị cho nó?");
                                Screen confirmDialog;
                                (confirmDialog = new ChoiceDialog(1, warning, new String[]{"OK", "Quay lại"},
                                        new Object[]{new Short(slotId), null}, true)).setCommandListener(screen);
                                confirmDialog.show();
                            }
                        }
                    } else if (label.equals("Thiết bị so sánh")) {
                        ItemSlot slot;
                        if ((slot = screen.gameState.getSlot(slotId)) != null && slot.item != null && slot.item.isEquipment()) {
                            Equipment equip;
                            if (!(equip = (Equipment) slot.item).isWorn() && !equip.isCompareBlocked()) {
                                MenuItem comparison = GameContext.session.buildComparison(slotId, (short) equip.equipSlot);
                                dialog.addItem("Hủy so sánh", dialog.indexOf("Thiết bị so sánh"), comparison);
                                Player copy;
                                EffectSprite preview = (copy = (Player) screen.gameState.copyPlayer()).useItemAt(equip);
                                dialog.setPreview(GameContext.session.player, preview);
                                dialog.show();
                            } else {
                                GameCanvas.instance.showCompareOptions(equip, dialog);
                            }
                        }
                    } else if (label.equals("Huỷ")) {
                        // The count is read from the slot selected now: 1 asks to discard one
                        // right away; more than 1 saves the slot and asks between one and all
                        // through dialog 300; any other count does nothing.
                        short selected = (short) screen.getSelectedSlot();
                        ItemSlot slot;
                        if ((slot = screen.gameState.getSlot(selected)).count != 1) {
                            if (slot.count > 1) {
                                screen.pendingItem = slotId;
                                String[] options = new String[]{"Bỏ", "Bỏ tất cả", "Quay lại"};
                                Screen discardDialog;
                                (discardDialog = new ChoiceDialog(300, options, null, null, true)).setCommandListener(screen);
                                discardDialog.show();
                            }
                        } else {
                            // The byte passed to confirmDiscard is 1 for a single item and 2 for
                            // the whole stack, matching the "Bỏ" and "Bỏ tất cả" labels.
                            GameCanvas.instance.confirmDiscard(slotId, (byte) 1, screen);
                        }
                    } else if (label.equals("Bỏ")) {
                        GameCanvas.instance.confirmDiscard(slotId, (byte) 1, screen);
                    } else if (label.equals("Bỏ tất cả")) {
                        GameCanvas.instance.confirmDiscard(slotId, (byte) 2, screen);
                    } else if (label.equals("Hủy bỏ")) {
                        if (screen.gameState.inTutorial) {
                            GameCanvas.instance.showMessageDefault("Được trang bị để tìm hiểu hướng dẫn này, bạn không thể nhấc thiết bị!");
                        } else {
                            // Unequip: move the item into a free bag slot and reset its appearance part.
                            ItemSlot slot;
                            if ((slot = screen.gameState.getSlot(slotId)) != null) {
                                short freeSlot = -1;
                                if (slot.item.category == 1) {
                                    freeSlot = screen.gameState.findFreeBagSlot();
                                }

                                if (freeSlot != -1) {
                                    if (slot.item.category == 1) {
                                        ItemSlot equipped;
                                        // The local appearance update runs only for an occupied
                                        // worn slot (0–19); the move action below is sent whenever
                                        // a free slot was found.
                                        if (slotId >= 0 && slotId < 20 && ((equipped = screen.gameState.getSlot(slotId)) != null && equipped.item != null)) {
                                            short bagSlot;
                                            if ((bagSlot = screen.gameState.findFreeBagSlot()) == -1) {
                                                TextDialog fullDialog = new TextDialog("Túi đã đầy!");
                                                GameCanvas.instance.showWindow(fullDialog);
                                            } else {
                                                Equipment equip = (Equipment) equipped.item;
                                                Font loader = screen.gameState.getLook();
                                                // Reset the appearance part the item occupied.
                                                if (equip.partSlot == 6) {
                                                    int part;
                                                    // When the code read from field 15 is between 1 and
                                                    // 31, the current loader is reset in place;
                                                    // otherwise the loader is first replaced by the copy
                                                    // from copyInventory, and the same reset is applied
                                                    // to that copy.
                                                    if ((part = Font.partCode(screen.gameState.appearanceBits, (byte) 15)) > 0 && part < 32) {
                                                        Player.writeBitsAlt(screen.gameState.appearanceBits, 10, 0, 0);
                                                        loader.setPart(-1, 6);
                                                    } else {
                                                        loader = copyInventory(loader);
                                                        Player.writeBitsAlt(screen.gameState.appearanceBits, 10, 0, 0);
                                                        loader.setPart(-1, 6);
                                                    }
                                                } else if (equip.equipSlot == 5) {
                                                    int part = ItemType.defaultBodyCode(screen.gameState.faction, screen.gameState.gender);
                                                    loader.setPart(part, 5);
                                                    Player.writeBits(screen.gameState.appearanceBits, 5, part, 0);
                                                } else if (equip.equipSlot == 1 && equip.partSlot == 3) {
                                                    loader.setPart(screen.gameState.hairStyle, 3);
                                                    Player.writeBits(screen.gameState.appearanceBits, 3, screen.gameState.hairStyle, screen.gameState.hairColor);
                                                } else if (equip.equipSlot == 1 && equip.partSlot == 10) {
                                                    loader.setPart(-1, 10);
                                                    Player.writeBits(screen.gameState.appearanceBits, 10, 0, 0);
                                                } else if (equip.equipSlot == 9) {
                                                    byte part = ItemType.defaultWeaponCode(screen.gameState.faction);
                                                    Player.writeBits(screen.gameState.appearanceBits, 1, part, 0);
                                                } else if (equip.equipSlot == 6) {
                                                    byte part = ItemType.defaultOffhandCode(screen.gameState.faction);
                                                    Player.writeBits(screen.gameState.appearanceBits, 2, part, 0);
                                                } else if (equip.equipSlot == 3) {
                                                    Player.writeBits(screen.gameState.appearanceBits, 15, 0, 0);
                                                    // For equipSlot 3 the loader is rebuilt from the
                                                    // cleared appearanceBits instead of patched one part
                                                    // at a time.
                                                    loader = Font.fromBits(screen.gameState.appearanceBits);
                                                } else {
                                                    loader.setPart(-1, (int) equip.partSlot);
                                                    screen.gameState.applyItemEffect(equip);
                                                }

                                                // The new look is applied and stored on the player
                                                // before the item moves; then the worn slot is
                                                // cleared and the item is placed in the free bag
                                                // slot. The preview sprite is rebuilt last so it
                                                // reflects the final look.
                                                loader.apply();
                                                screen.gameState.setLoader(loader);
                                                screen.gameState.rebuild();
                                                screen.gameState.setSelectedIndex(-1);
                                                screen.gameState.setChanged(false);
                                                screen.gameState.snapshotState();
                                                screen.gameState.inventory[slotId] = null;
                                                screen.gameState.putSlot(bagSlot, equipped);
                                                screen.gameState.refreshView();
                                                EffectSprite sprite;
                                                (sprite = new EffectSprite(screen.gameState.getLoader())).setAnimated(false);
                                                screen.equipPanel.sprite = sprite;
                                            }
                                        }
                                    }

                                    Action action;
                                    // Move action from the worn slot to freeSlot, with mode 2; it
                                    // is sent after any local change, and the grid then reloads.
                                    GameContext.send(action = Action.moveItem(slotId, freeSlot, (byte) 2));
                                    screen.equipList.reload();
                                } else {
                                    GameCanvas.instance.showMessageDefault("Túi đã đầy!");
                                }
                            }
                        }
                    } else if (label.equals("Hủy so sánh")) {
                        ItemSlot slot;
                        if ((slot = screen.gameState.getSlot(slotId)) != null && slot.item != null) {
                            Equipment equip = (Equipment) slot.item;
                            // Reverses the comparison toggle: the "Thiết bị so sánh" entry and the
                            // plain description are put back, and the dialog is shown again.
                            dialog.addItem("Thiết bị so sánh", dialog.indexOf("Hủy so sánh"), equip.getDescription());
                            dialog.detach();
                            dialog.show();
                        }
                    } else if (label.equals("Sử dụng")) {
                        if (screen.gameState.inTutorial) {
                            GameCanvas.instance.showMessageDefault("Được trang bị để tìm hiểu hướng dẫn này, bạn không thể sử dụng các mục!");
                        } else {
                            GameCanvas.instance.useItem(slotId, (Widget) screen);
                        }
                    } else if (label.equals("Khảm thạch")) {
                        // This screen closes before the inlay dialog opens for the same slot.
                        screen.close();
                        GemDialog gemDialog;
                        (gemDialog = new GemDialog(slotId)).show();
                    } else if (label.equals("Xác định mục")) {
                        GameCanvas.identifyItem(slotId, screen);
                    } else if (label.equals("Hoàn thành các mục")) {
                        GameCanvas.instance.completeItems(slotId, (GameListener) screen);
                    }
                }
                break;
            }
            case 69: {
                // Result of the type 68 menu; a null ref means back and nothing happens.
                ChoiceDialog dialog = (ChoiceDialog) source;
                Screen screen = this;
                dialog.onHide();
                Object value;
                if ((value = dialog.getSelectedItem()) == null) {
                    break;
                }

                if (dialog.getSelectedText().equals("Vào")) {
                    // Inserts the slot's block reference into chat, hands the display to the chat
                    // screen, then closes this one.
                    ChatForm.insertBlockRef(((Integer) value).intValue());
                    MainMIDlet.display.setCurrent(QuestListScreen.chatScreen);
                    screen.close();
                } else if (dialog.getSelectedText().equals("Xem")) {
                    // Shows a read-only description with a single OK as dialog 20, which this
                    // handler does not route.
                    short slotId = ((Integer) value).shortValue();
                    ItemSlot slot;
                    if ((slot = GameContext.session.player.getSlot(slotId)) != null && slot.item != null) {
                        ChoiceDialog infoDialog = new ChoiceDialog(20, slot.item.getDescription(), new String[]{"OK"}, true);
                        GameCanvas.instance.showWindow(infoDialog);
                    }
                }
                break;
            }
            case 103: {
                // Result of the gift attachment dialog. The slot is read again from the current
                // selection, since the dialog had no refs. It is written into the gift slot at
                // slotIndex with a count of 1; for example, slotIndex 1 fills itemSlots[1],
                // itemCounts[1] and equipment[1].
                ChoiceDialog dialog = (ChoiceDialog) source;
                EquipmentScreen screen = this;
                dialog.onHide();
                String label;
                // Gift mail: attach the selected bag item to the current gift slot.
                if ((label = dialog.getSelectedText()) == null || label.equals("Quay lại")) {
                    break;
                }

                short slotId = (short) screen.getSelectedSlot();
                ItemSlot slot;
                if ((slot = GameContext.session.player.getSlot(slotId)) != null) {
                    // The icon is set only when the slot exists; the slot id, count and refresh
                    // below are written in either case.
                    GiftMailForm.setAttachImage(screen.slotIndex, slot.item.getIcon());
                }
                GiftMailForm.mail.itemSlots[screen.slotIndex] = slotId;
                GiftMailForm.mail.itemCounts[screen.slotIndex] = 1;
                GiftMailForm.refreshSlot(screen.slotIndex);
                // The equipment array is created on first use with three entries, one per gift
                // slot.
                if (GiftMailForm.mail.equipment == null) {
                    GiftMailForm.mail.equipment = new ItemSlot[3];
                }

                GiftMailForm.mail.equipment[screen.slotIndex] = slot;
                screen.close();
                break;
            }
            case 123: {
                // Result of the item picker: the ref is the bag slot and the target is the worn
                // slot focused in the grid; equipping happens only if checkRequirements passes.
                ChoiceDialog dialog = (ChoiceDialog) source;
                EquipmentScreen screen = this;
                dialog.onHide();
                String label = dialog.getSelectedText();
                Object value = dialog.getSelectedItem();
                if (label == null || value == null || label.equals("Quay lại")) {
                    break;
                }

                short bagSlot = ((Integer) value).shortValue();
                short equipSlot = (short) screen.equipList.getFocusedIndex();
                ItemSlot slot = screen.gameState.getSlot(bagSlot);
                Equipment equip;
                if (screen.gameState.checkRequirements(equip = (Equipment) slot.item, true)) {
                    screen.gameState.equipToSlot(equipSlot, bagSlot, screen);
                }
                break;
            }
            case 170: {
                // Result of the repair dialog. A cost of 0 or too little money stops with a
                // message; otherwise the repair action is bound to this screen and sent. For
                // example, cost 150 with 100 money shows the shortage message containing 150.
                ChoiceDialog dialog = (ChoiceDialog) source;
                EquipmentScreen screen = this;
                dialog.onHide();
                String label = dialog.getSelectedText();
                Object value = dialog.getSelectedItem();
                if (label == null || label.equals("Quay lại") || value == null) {
                    break;
                }

                short slotId = ((Integer) value).shortValue();
                if (label.equals("Thiết bị sửa chữa")) {
                    Equipment equip;
                    int cost;
                    if ((cost = (equip = (Equipment) screen.gameState.getItemAt(slotId)).getRepairCost()) == 0) {
                        GameCanvas.instance.showMessageDefault("Các thiết bị không cần sửa chữa.");
                        break;
                    }

                    if (screen.gameState.getMoney() < cost) {
                        GameCanvas.instance.showMessageDefault("Thiếu đồng" + cost + "Tháng.");
                        break;
                    }
                }

                Action action;
                GameContext.bindAction(action = Action.repair(slotId), screen);
                GameCanvas.instance.sendAction(true, action);
                break;
            }
            // Dialogs with these ids are only closed.
            case 193:
            case 202:
                source.close();
                break;
            case 300: {
                // Result of the one-or-all discard choice; the slot comes from pendingItem, which
                // was set when the dialog opened.
                ChoiceDialog dialog = (ChoiceDialog) source;
                EquipmentScreen screen = this;
                dialog.onHide();
                String label;
                if ((label = dialog.getSelectedText()).equals("Bỏ")) {
                    GameCanvas.instance.confirmDiscard(screen.pendingItem, (byte) 1, screen);
                } else if (label.equals("Bỏ tất cả")) {
                    GameCanvas.instance.confirmDiscard(screen.pendingItem, (byte) 2, screen);
                } else if (label.equals("Quay lại")) {
                    break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns a freshly loaded "a_p_10" look with parts 0–12 copied from src; the unequip code
     * uses it to rebuild the look before resetting a part.
     */
    public static Font copyInventory(Font src) {
        Font dst = new Font("a_p_10");
        dst.load();

        for (int i = 0; i < 13; i++) {
            dst.setPart(src.getPart(i), i);
        }

        return dst;
    }

    public final void onDismiss(Screen dlg) {
        onScreenClosed(dlg);
    }

    /**
     * Closing this screen during the tutorial, before a skill is active, only shows a hint with
     * the class weapon hint and returns, so resumeWorld and onHide are both skipped. Any other
     * close of this screen resumes the world paused in layoutComponents.
     */
    public final void onScreenClosed(Screen dlg) {
        if (dlg == this) {
            // While the tutorial runs and no skill is active yet, closing this screen only shows
            // the hint and skips GameContext.closeAll().
            if (gameState.inTutorial && !gameState.hasActiveSkill()) {
                GameCanvas.instance.showMessageDefault(new StringBuffer().append("Thiết bị sau khi hướng dẫn học tập, để thoát ra giao diện!").append(gameState.getClassWeaponHint()).toString());
                return;
            }

            GameContext.resumeWorld();
        }

        // Dialog 12 is the tutorial-complete dialog opened by refreshAll; it receives onHide here
        // and again below.
        if (dlg.id == 12) {
            dlg.onHide();
            needsReturn = true;
        }

        dlg.onHide();
    }

    public final void handleEvent(Action message) {
        onMessage(message);
    }

    /**
     * Message types 10, 60, 62 and 87 only rebuild the status line; 88 reloads the worn-equipment
     * grid; all other types are ignored.
     */
    public final void onMessage(Action message) {
        switch (message.type) {
            case 10:
            case 60:
            case 62:
            case 87:
                updateStatusText();
                return;
            case 88:
                equipList.reload();
                break;
            default:
                break;
        }
    }

    public final void onItemChanged(Widget widget) {
        onSelectionChanged(widget);
    }

    /**
     * Any selection change in the grid or a bag rebuilds the status line.
     */
    public final void onSelectionChanged(Widget widget) {
        updateStatusText();
    }

    /**
     * Picks the item from the focus: the grid's index in the inventory, or the selected cell of
     * the current bag unless the bag header is selected. An empty slot clears the label. Otherwise
     * the grid shows just the name and a bag shows "name x count", for example "Potion x 3"; a
     * card item with a template shows its pet's name instead.
     */
    private void updateStatusText() {
        EquipmentScreen screen = this;
        ItemSlot item = null;
        if (screen.getFocused() == screen.equipList) {
            item = screen.gameState.inventory[screen.equipList.getFocusedIndex()];
        } else if (screen.getFocused() == screen.bagPanel && !screen.bagPanel.isHeaderSelected()) {
            ShopSlot bag = (ShopSlot) screen.bagPanel.getCurrentItem();
            item = (ItemSlot) bag.grid.getItem(bag.grid.getSelectedIndex());
        }

        if (item == null || item.item == null) {
            screen.statusLabel.setText("");
            return;
        }

        Item i = item.item;
        if (equipList.isFocused()) {
            screen.statusLabel.setText(i.name);
        } else if (bagPanel.isFocused()) {
            if (bagPanel.isHeaderSelected()) {
                screen.statusLabel.setText("");
            } else if (i.hasTemplate()) {
                screen.statusLabel.setText(new StringBuffer().append(((CardItem) i).pet.name).append(" x ").append(item.count).toString());
            } else {
                screen.statusLabel.setText(new StringBuffer().append(i.name).append(" x ").append(item.count).toString());
            }
        }
    }

    public final void refresh() {
        refreshAll();
    }

    /**
     * Rebuilds the preview sprite from the player's current loader, reloads the grid and the
     * status line, then checks whether the tutorial is done.
     */
    public final void refreshAll() {
        EffectSprite sprite;
        (sprite = new EffectSprite(gameState.getLoader())).setAnimated(false);
        AvatarView panel;
        (panel = this.equipPanel).sprite = sprite;
        this.equipList.reload();
        this.updateStatusText();
        // When the tutorial's skill is active, shows the completion dialog as id 12 and clears
        // inTutorial, so this runs only once; the hint is hidden and the tutorial is marked as
        // shown.
        if (gameState.inTutorial && gameState.hasActiveSkill()) {
            Screen dialog;
            (dialog = new TextDialog("Thiết bị được hoàn thành, khả năng cải thiện rất nhiều. Bây giờ bấm phím quay lại để thoát khỏi")).id = 12;
            dialog.setCommandListener(this);
            dialog.show();
            gameState.inTutorial = false;
            GameCanvas.instance.hideHint();
            Player.markTutorialShown();
        }

    }

    /**
     * Returns the panel that holds the bag grids.
     */
    public final ScrollPanel getBagList() {
        return this.bagPanel;
    }
}
