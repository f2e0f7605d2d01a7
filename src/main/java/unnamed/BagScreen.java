/*
 * Shows one character's bag and equipment screen: a header with avatar, level, HP, MP and
 * experience bars, three equipment slot buttons, a line naming the selected bag item, and a
 * two-tab bag grid. Confirming on a filled slot or bag cell opens a ChoiceDialog with id 1000,
 * whose choice comes back through handleCommand. Equip and unequip change the hero, inventory and
 * header avatar locally before sending an Action through GameCanvas. Use only sends an Action,
 * bound to this screen, and onResult takes the reply. Bag cells map to inventory codes 20 to 83,
 * and slot buttons map to equipment indices 0 to 2 through their position among the screen's
 * children.
 */
package unnamed;

import game.main.Action;
import game.main.GameCanvas;
import game.main.GameListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen is its own command and action listener, and it also listens to the menu dialog it
 * opens and to both bag grids.
 */
public final class BagScreen extends Screen implements ActionListener, CommandListener2, GameListener {

    /**
     * The character whose stats and equipment are shown; onResult may replace it with another
     * object of the same id that takes over the current equipment array.
     */
    private ChannelGroup hero = null;

    private AvatarView headerBar = null;

    private ContactForm bagList = null;
    private ActionButton descLabel = null;

    /**
     * Index k of slotButtons, slotNames, slotIcons and hero.equipment all describe the same slot,
     * which items tag as equipSlot 20 + k.
     */
    private ActionButton[] slotButtons = new ActionButton[3];
    private String[]slotNames = new String[]{"Đặc biệt", "Phụ kiện", "Nhẫn"};
    private Label[]slotIcons = new Label[slotNames.length];

    /**
     * Vertical gap between rows; it is doubled below the header.
     */
    private int padding = 6;

    public BagScreen(ChannelGroup hs) {
        super(126);

        hero = hs;

        title = hero.name;

        backgroundColor = 0x204A48;

        setSoftKeys("OK", "Quay lại");

        // hero must be assigned first, because layout reads its appearance and equipment.
        initLayout();

        setCommandListener(this);
        setActionListener(this);
    }

    /**
     * Stacks the rows downward from just below the screen header, using curY. The add order
     * matters: headerBar becomes child 0 and the slot buttons children 1 to 3, which handleCommand
     * turns into equipment indices with getFocusedIndex() - 1.
     */
    public final void initLayout() {
        int curY = 0;

        curY = Screen.headerHeight + padding;

        // The avatar is reset and its animation stopped, so the header shows a still pose.
        EffectSprite _headerView = new EffectSprite(ResourceLoader.loadAvatar(hero.appearance));
        _headerView.getModel().reset();
        _headerView.setAnimating(false);

        headerBar = new AvatarView(_headerView);
        headerBar.showBorder = false;
        headerBar.x = margin;
        headerBar.y = curY;

        // Width is a quarter of the screen but at least 60: a 320 px screen gives 80, and a 176 px
        // one gives 44, raised to 60.
        int _leftWidth = getWidth() / 4;
        if (_leftWidth > 60) {
            headerBar.setWidth(_leftWidth);
        }
        else {
            headerBar.setWidth(60);
        }
        headerBar.setHeight(60);

        add(headerBar);

        curY += headerBar.getHeight() + (padding << 1);

        // 3 slots : Dac biet(20), Phu kien(21), Nhan(22)
        for (int k = 0; k < slotButtons.length; k ++) {
            slotIcons[k] = new Label(slotNames[k], GameContext.font);
            slotButtons[k] = new ActionButton();

            // A filled slot layers the item icon over the frame; an empty slot shows only the
            // frame, and paint writes the slot name over it.
            if (hero.equipment[k] != null) {
                slotButtons[k].images = new Image[] { GameContext.slotFrame, hero.equipment[k].item.getIcon() };
            }
            else {
                slotButtons[k].images = new Image[] { GameContext.slotFrame };
            }

            slotButtons[k].y = curY;
            slotButtons[k].setWidth(GameContext.slotFrame.getWidth() + 2);
            slotButtons[k].setHeight(GameContext.slotFrame.getHeight() + 2);
            slotButtons[k].colors = new int[] { 0x204A48 };
            slotButtons[k].focusColors = new int[] { 0xfffd };
            // All three buttons share id 17, so the handlers tell them apart by focused index, not
            // by id.
            slotButtons[k].id = 17;
            add(slotButtons[k]);
        }
        // The buttons sit near one third, one half and two thirds of the width. With 240 px and a
        // 24 px frame, x is 66, 106 and 146, and each button is 26 px wide.
        slotButtons[0].x = getWidth() / 3 - GameContext.slotFrame.getWidth() / 2 - 2;
        slotButtons[1].x = getWidth() / 2 - GameContext.slotFrame.getWidth() / 2 - 2;
        slotButtons[2].x = (getWidth() << 1) / 3 - GameContext.slotFrame.getWidth() / 2 - 2;

        curY += slotButtons[0].getHeight();

        descLabel = new ActionButton("");
        // Not focusable, so navigation skips it; paint fills in its text.
        descLabel.setFocusable(false);
        descLabel.x = 2;
        descLabel.y = curY;
        descLabel.setWidth(getWidth() - (descLabel.x << 1));
        descLabel.setHeight(Draw.lineHeight + 4);

        add(descLabel);

        curY += descLabel.getHeight() + padding;

        bagList = new ContactForm();
        bagList.scrollBarVisible = false;
        bagList.id = 23;
        bagList.setWidth(getWidth());
        // The list takes all height left above the bottom bar, less one padding.
        bagList.setHeight(getHeight() - curY - Widget.bottomBarHeight - padding);
        bagList.x = (getWidth() - bagList.getWidth()) / 2;
        bagList.y = curY;

        // Two tabs of 32 cells each. The 20 and 52 equal the first inventory code getItemCode
        // yields for tab 0 and tab 1.
        ShopSlot _sSlot = new ShopSlot("Túi 1", 20, 32, 8, 4, 2);
        bagList.add((Widget) _sSlot);

        // Grid selection events come back to this screen.
        _sSlot.grid.setListener(this);

        _sSlot = new ShopSlot("Túi 2", 52, 32, 8, 4, 2);
        bagList.add((Widget) _sSlot);

        _sSlot.grid.setListener(this);

        add((Widget) bagList);

        bagList.layout();
        // Selecting the first tab lets paint and getItemCode cast bagList's focused child to
        // ShopSlot.
        bagList.select(0);
    }

    /**
     * Draws in a fixed order: background, header panel, title, stat rows, children and soft keys.
     * It then updates the description and writes names on empty slots. Anchors 20 and 0x14 are
     * TOP|LEFT in MIDP Graphics.
     */
    public final void paint(Graphics g, int x, int y) {
        super.paintBackground(g);

        int curY = 0;

        curY = Screen.headerHeight + padding;

        g.setColor(0x2A9287);
        g.fillRect(2, curY, getWidth() - 4, headerBar.getHeight());

        super.paintTitle(g);

        g.drawImage(GameContext.levelIcon, headerBar.getWidth(), 
                    curY + 5, 20);

        Draw.drawText(g, 0, 0xE4D2AE, String.valueOf(hero.level), headerBar.getWidth() + GameContext.levelIcon.getWidth(), 
               curY - 4 + 5, 20);

        // Each stat row sits below the taller of the level icon and a text line. For example, with
        // lineHeight 14, a 12 px level icon and 10 px HP and MP icons, the HP row is at curY+17,
        // MP at curY+32 and EXP at curY+47.
        g.drawImage(GameContext.hpIcon, headerBar.getWidth(), 
                    curY + 3 + (GameContext.levelIcon.getHeight() > Draw.lineHeight ? GameContext.levelIcon.getHeight() : Draw.lineHeight), 20);

        // The bar is 80 px wide and filled by percent, so HP 45 of 150 gives 30. The numbers start
        // 83 px from the bar's left, 3 px past its end.
        Draw.drawBar(g, headerBar.getWidth() + (GameContext.expIcon.getWidth() + 3), 
               curY + 3 + (GameContext.levelIcon.getHeight() > Draw.lineHeight ? GameContext.levelIcon.getHeight() : Draw.lineHeight), 80, 6, 0xff0000, 0x172820, 0, hero.hp * 100 / hero.maxHp);

        BagScreen.drawBar(g, GameContext.digitsImage, hero.hp, hero.maxHp, headerBar.getWidth() + (GameContext.expIcon.getWidth() + 3) + 83, curY + 3 + (GameContext.levelIcon.getHeight() > Draw.lineHeight ? GameContext.levelIcon.getHeight() : Draw.lineHeight));

        g.drawImage(GameContext.mpIcon, headerBar.getWidth(), 
                    curY + 8 + GameContext.hpIcon.getHeight() + (GameContext.levelIcon.getHeight() > Draw.lineHeight ? GameContext.levelIcon.getHeight() : Draw.lineHeight), 20);

        Draw.drawBar(g, headerBar.getWidth() + (GameContext.expIcon.getWidth() + 3), 
               curY + 8 + GameContext.hpIcon.getHeight() + (GameContext.levelIcon.getHeight() > Draw.lineHeight ? GameContext.levelIcon.getHeight() : Draw.lineHeight), 80, 6, 0x229294, 0x172820, 0, hero.mp * 100 / hero.maxMp);

        BagScreen.drawBar(g, GameContext.digitsImage, hero.mp, hero.maxMp, headerBar.getWidth() + (GameContext.expIcon.getWidth() + 3) + 83, curY + 8 + GameContext.hpIcon.getHeight() + (GameContext.levelIcon.getHeight() > Draw.lineHeight ? GameContext.levelIcon.getHeight() : Draw.lineHeight));

        g.drawImage(GameContext.expIcon, headerBar.getWidth(), 
                    curY + 13 + (GameContext.mpIcon.getHeight() + (GameContext.hpIcon.getHeight() + (GameContext.levelIcon.getHeight()> Draw.lineHeight ? GameContext.levelIcon.getHeight(): Draw.lineHeight))), 20);

        Draw.drawBar(g, headerBar.getWidth() + (GameContext.expIcon.getWidth() + 3), 
               curY + 13 + (GameContext.mpIcon.getHeight() + (GameContext.hpIcon.getHeight() + (GameContext.levelIcon.getHeight()> Draw.lineHeight ? GameContext.levelIcon.getHeight(): Draw.lineHeight))), 80, 6, 0xffffff, 0x172820, 0, hero.exp * 100 / hero.maxExp);

        BagScreen.drawBar(g, GameContext.digitsImage, hero.exp, hero.maxExp, headerBar.getWidth() + (GameContext.expIcon.getWidth() + 3) + 83, curY + 13 + (GameContext.mpIcon.getHeight() + (GameContext.hpIcon.getHeight() + (GameContext.levelIcon.getHeight()> Draw.lineHeight ? GameContext.levelIcon.getHeight(): Draw.lineHeight))));

        super.paintChildren(g, x, y);
        super.paintSoftKeys(g);

        // The text is set after the children were painted, so a change shows on the next repaint.
        // The text is cleared when the list is unfocused or busy.
        if (bagList.isFocused() && !bagList.isBusy()) {
            ShopSlot _sSlot = (ShopSlot) bagList.getFocused();
            ItemSlot _item = (ItemSlot) _sSlot.grid.getSelected();

            // An unavailable cell counts as empty, so no name is shown for it.
            if (_item == null || !_item.isAvailable()) {
                _item = null;
            }

            if (_item != null && _item.item != null) {
                descLabel.setText(_item.item.name + " * " + _item.count);
            }
            else {
                descLabel.setText("");
            }
        }
        else {
            descLabel.setText("");
        }

        // Only empty slots get their name, centred on the button by anchor 0x03, which is
        // HCENTER|VCENTER.
        for (int k = 0; k < 3; k ++) {
            if (hero.equipment[k] == null) {
                slotIcons[k].paint(g, slotButtons[k].x + (slotButtons[k].getWidth() >> 1), 
                               slotButtons[k].y + (slotButtons[k].getHeight() >> 1), 0x03);
            }
        }
    }

    /**
     * Writes v, a separator glyph, then t in the digit-strip font, left to right from lX, lY.
     */
    private static void drawBar(Graphics g, Image img, int v, int t, int lX, int lY) {
        Draw.drawNumber(g, GameContext.digitsImage, v, lX, lY, 0x14);

        // The digit strip holds 13 equal glyphs. With a 130 px image each is 10 px, so for v = 45
        // the separator sits at lX + 20 and t starts at lX + 30. The width comes from img while
        // drawing uses GameContext.digitsImage, so callers pass that same image.
        int reqWidth = img.getWidth() / 13;

        Draw.drawSeparator(g, GameContext.digitsImage, lX + reqWidth * Draw.digitCount(v), lY, 0x14);

        Draw.drawNumber(g, GameContext.digitsImage, t, lX + reqWidth * Draw.digitCount(v) + reqWidth, lY, 0x14);
    }

    // bag index: 32 cells per tab, starting at 20
    private int getItemCode() {
        // Every bagList child is cast to ShopSlot. For example, tab 1 and cell 5 give 32 + 5 + 20
        // = 57; the last cell of tab 1 gives 83.
        ShopSlot _ss = (ShopSlot) bagList.getFocused();

        return (bagList.getFocusedIndex() << 5) + _ss.grid.getSelectedIndex() + 20;
    }

    public final void onCommand(Screen sc, Widget w, int cmd) {
        handleCommand(sc, w, cmd);
    }

    /**
     * Two switches run on every call. The first handles commands from this screen: 0 and 8 open
     * the item menu and 9 goes back. The second reacts to the menu dialog, matched by its id 1000.
     */
    public final void handleCommand(Screen sc, Widget w, int cmd) {
        if (sc == this) {
            switch (cmd) {
                case 0:
                case 8:
                    Widget focused = getFocused();

                    if (focused == null) {
                        break;
                    }

                    String[] uopt = null;
                    ItemSlot _params = null;

                    switch (focused.id) {
                        case 17: // nút ô trang bị
                            int curIdx = getFocusedIndex();

                            // Slot buttons are children 1 to 3, so focused index 2 reads
                            // equipment[1]. Only a filled slot offers the remove option.
                            _params = hero.equipment[curIdx - 1];

                            if (_params != null) {
                                uopt = new String[] { "Hủy bỏ", "Quay lại" };
                            }
                            break;

                        case 23: // list
                            if (!bagList.isBusy()) {
                                // The option depends on the item: category 1 gets equip,
                                // consumable or usable items get use, and anything else leaves
                                // uopt null.
                                int idx = getItemCode();
                                ItemSlot _item = GameContext.session.player.getSlot((short) idx);

                                if (_item != null && _item.isAvailable()) {
                                    _params = _item;

                                    if (_item.item.category == 1) {
                                        uopt = new String[] { "Thiết bị", "Quay lại" };
                                    }
                                    else if (_item.item.isConsumable() || _item.item.isUsable()) {
                                        uopt = new String[] { "Sử dụng", "Quay lại" };
                                    }
                                }
                            }
                            break;
                    }

                    // An empty slot, or an empty or unavailable cell, opens no dialog.
                    if (_params == null) {
                        break;
                    }

                    // popup menu
                    ChoiceDialog dlg = new ChoiceDialog(1000, 
                                                        _params.item.getDescription(), uopt, null, true);

                    // The dialog reports back to handleCommand with sc set to itself, which the
                    // second switch picks up.
                    dlg.setCommandListener(this);

                    dlg.show();

                    break;

                case 9:
                    goBack();

                    break;
            }
        }

        switch (sc.id) {
            case 1000: // popup menu
                ChoiceDialog dlg = (ChoiceDialog) sc;
                // The dialog is closed before its choice is read.
                dlg.close();

                String s = dlg.getSelectedOption();

                // Choosing back, or nothing, does nothing.
                if (s != null && !s.equals("Quay lại")) {
                    if (s.equals("Thiết bị")) {
                        // The bag code is read again from the current focus, not kept from when
                        // the menu opened.
                        int idx = getItemCode();
                        ItemSlot _item = GameContext.session.player.getSlot((short) idx);

                        if (_item != null) {
                            Equipment items = (Equipment) _item.item;
                            int curBelongID = ResourceLoader.getBelongId(hero.appearance, (byte) 0);
                            boolean meetsRequirements = false;

                            // Requirements are checked in the order level, strength, intelligence,
                            // agility and physique; only the first unmet one is reported.
                            if (hero.level < items.requiredLevel) {
                                GameCanvas.instance.showMessageDefault("Cấp đạt " + items.requiredLevel
                                        + "trang bị cho các mục, mức độ hiện tại của bạn là" + hero.level);
                            }
                            else if (hero.strength < items.requiredForce) {
                                GameCanvas.instance.showMessageDefault("Sức mạnh" + items.requiredForce
                                        + "Để trang bị cho các mục, sức mạnh của bạn bây giờ" + hero.strength);
                            }
                            else if (hero.intelligence < items.requiredWisdom) {
                                GameCanvas.instance.showMessageDefault("\u667a\u529b\u8fbe\u5230" + items.requiredWisdom
                                        + "trang bị cho các mục, Trí tuệ của bạn" + hero.intelligence);
                            }
                            else if (hero.agility < items.requiredAgility) {
                                GameCanvas.instance.showMessageDefault("Nhanh nhẹn " + items.requiredAgility
                                        + "Để trang bị cho các mục, nhanh nhẹn của bạn" + hero.agility);
                            }
                            else if (hero.physique < items.requiredPhysique) {
                                GameCanvas.instance.showMessageDefault("Vật lý đạt" + items.requiredPhysique
                                        + "Để trang bị cho các mục, cơ thể của bạn bây giờ" + hero.physique);
                            }
                            else {
                                meetsRequirements = true;
                            }

                            if (meetsRequirements) {
                                // Only slot-20 items must also match the belong id of the hero's
                                // appearance. Other slots skip this check, and a failed match
                                // shows the unsuitable-for-pets message.
                                if (curBelongID == items.belongId || items.equipSlot != 20) {
                                    int oldItemID = -1;
                                    ItemSlot oldItems = null;

                                    // Keeps the item being replaced (equipSlot 20, 21, 22 map to
                                    // equipment 0, 1, 2) so its id can go into the Action and it
                                    // can return to the bag.
                                    switch (items.equipSlot) {
                                        case 20:
                                            oldItems = hero.equipment[0];
                                            break;

                                        case 21:
                                            oldItems = hero.equipment[1];
                                            break;

                                        case 22:
                                            oldItems = hero.equipment[2];
                                            break;
                                    }

                                    if (oldItems != null) {
                                        oldItemID = oldItems.item.id;
                                    }

                                    hero.equip(_item);

                                    switch (items.equipSlot) {
                                        case 20:
                                            slotButtons[0].images = new Image[] { GameContext.slotFrame, hero.equipment[0].item.getIcon() };

                                            break;

                                        case 21:
                                            slotButtons[1].images = new Image[] { GameContext.slotFrame, hero.equipment[1].item.getIcon() };

                                            break;

                                        case 22:
                                            slotButtons[2].images = new Image[] { GameContext.slotFrame, hero.equipment[2].item.getIcon() };

                                            break;
                                    }

                                    // Swap: the old item, or null when the slot was empty, takes
                                    // the bag cell the new item came from.
                                    GameContext.session.player.inventory[idx] = oldItems;

                                    ChannelGroup.setAppearancePart(hero.appearance, items.partSlot, items.modelCode, items.modelLevel);
                                    // The header takes the alternate model code when the player
                                    // uses the alternate model.
                                    int headerHP = (GameContext.session.player.usesAltModel()) ? items.altModelCode: items.modelCode;
                                    headerBar.sprite.getModel().setPart(headerHP, 
                                                       items.partSlot);

                                    headerBar.sprite.getModel().refresh();

                                    // The header model is copied onto the hero only when the hero
                                    // is the player's current pet.
                                    if (GameContext.session.player.pet != null && hero.id == GameContext.session.player.pet.id) {
                                        hero.setModel(headerBar.sprite.getModel());

                                        hero.refreshAppearance();
                                    }

                                    GameCanvas.refreshHeroFlags();

                                    // Carries the hero id, the old item id (-1 if the slot was
                                    // empty), the slot, the new item id and the bag code it came
                                    // from.
                                    Action act = Action.createEquip(hero.id, 
                                                            oldItemID, (short) items.equipSlot, 
                                                            items.id, (short) idx);

                                    GameCanvas.instance.sendAction(false, act);
                                }
                                else {
                                    GameCanvas.instance.showMessageDefault("thiết bị này không thích hợp cho các vật nuôi!");
                                }
                            }
                        }
                    }
                    else if (s.equals("Hủy bỏ")) {
                        // Removing needs a free bag slot; when there is none, the break leaves the
                        // dialog handling.
                        short slot = GameContext.session.player.findFreeSlot();

                        if (slot == -1) {
                            GameCanvas.instance.showMessageDefault("Túi đã đầy!");

                            break;
                        }

                        int curIdx = getFocusedIndex();
                        Equipment backItem = null;

                        // Focused index 1 to 3 maps to equipment 0 to 2; any other focus leaves
                        // backItem null, and nothing changes.
                        if (curIdx > 0 && curIdx <= 3) {
                            backItem = (Equipment) hero.equipment[curIdx - 1].item;
                        }

                        if (backItem != null) {
                            // Part slots 11 and 13 fall back to model 1; every other part slot
                            // falls back to model 0.
                            switch (backItem.partSlot) {
                                case 11:
                                case 13:
                                    ChannelGroup.setAppearancePart(hero.appearance, backItem.partSlot, 1, 0);
                                    break;

                                default:
                                    ChannelGroup.setAppearancePart(hero.appearance, backItem.partSlot, 0, 0);
                                    break;
                            }

                            GameContext.session.player.inventory[slot] = hero.equipment[curIdx - 1];
                            hero.equipment[curIdx - 1] = null;
                            slotButtons[curIdx - 1].images = new Image[] { GameContext.slotFrame };

                            // Unlike equipping, which patches one part of the current model,
                            // removing rebuilds the header avatar from the updated appearance.
                            EffectSprite _headerView = new EffectSprite(ResourceLoader.loadAvatar(hero.appearance));
                            _headerView.getModel().reset();
                            _headerView.setAnimating(false);

                            headerBar.sprite = _headerView;

                            if (GameContext.session.player.pet != null && hero.id == GameContext.session.player.pet.id) {
                                hero.setModel(headerBar.sprite.getModel());

                                hero.refreshAppearance();
                            }

                            GameCanvas.refreshHeroFlags();

                            // A new item id of -1 marks a removal, and slot is the bag code that
                            // now holds the item.
                            Action act = Action.createEquip(hero.id, 
                                                    backItem.id, (short) backItem.equipSlot, -1, (short) slot);
                            GameCanvas.instance.sendAction(false, act);
                        }
                    }
                    else if (s.equals("Sử dụng")) {
                        int idx = getItemCode();
                        Entity backItem = GameContext.session.player.getConsumable((short) idx);

                        if (backItem != null) {
                            int err;

                            // A non-zero check result is shown as a message, and nothing is sent.
                            if ((err = hero.checkUse(backItem)) != 0) {
                                GameCanvas.instance.showMessageDefault(ChannelGroup.getErrorMessage(err, 
                                                                                                                                          hero, backItem));

                                return;
                            }

                            Action _acttk = Action.createUseItem(hero.id, (short) idx, 0);
                            // The action is bound to this screen before it is sent with true, so
                            // the reply can reach this listener.
                            GameContext.bindAction(_acttk, this);

                            GameCanvas.instance.sendAction(true, _acttk);
                        }
                    }
                }
                break;
        }
    }

    public final void onDismiss(Screen sc) {
        onShow(sc);
    }

    /**
     * Closes whichever screen reports. Only for this screen does it resume the world and mark
     * every filled cell of both tabs (codes 20 to 83) available again.
     */
    public final void onShow(Screen sc) {
        sc.close();

        if (sc == this) {
            GameContext.resumeWorld();

            for (int k = 20; k < 84; k ++) {
                ItemSlot _item = GameContext.session.player.getSlot((short) k);

                if (_item != null && _item.item != null) {
                    _item.setAvailable(true);
                }
            }
        }
    }

    public final void handleEvent(Action act) {
        onResult(act);
    }

    public final void onResult(Action act) {
        // the reply put the fed pet into its slot anew: the header shows its values
        ChannelGroup fed = GameContext.session.player.findMountById(hero.id);
        // If no match is found, the current hero stays.
        if (fed != null) {
            // The found object takes the equipment array that this screen has been changing.
            fed.equipment = hero.equipment;
            hero = fed;
        }
    }

    public final void onItemChanged(Widget w) {
        // do nothing
    }

    public final void handleKey(int key) {
        Widget w = getFocused();

        // On the slot row, keys 1000 and 52 reach the base handler as 1002, and keys 1001 and 54
        // reach it as 1003.
        if (w.id == 17) {
            switch (key) {
                case 1000:
                case 52:
                    key = 1002;

                    break;

                case 1001:
                case 54:
                    key = 1003;

                    break;
            }
        }

        super.handleKey(key);
    }
}
