package game.main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import unnamed.GameContext;
import unnamed.ContactMenuScreen;
import unnamed.ChoiceDialog;
import unnamed.TitleScreen;
import unnamed.QuestInfo;
import unnamed.Navigator;
import unnamed.Screen;
import unnamed.MenuItem;
import unnamed.EquipmentScreen;
import unnamed.GameMenuScreen;
import unnamed.Widget;
import unnamed.Player;
import unnamed.Message;
import unnamed.CommandListener2;
import unnamed.Label;
import unnamed.ContactForm;
import unnamed.ShopSlot;
import unnamed.SkillSlot;
import unnamed.ItemSlot;
import unnamed.InputBox;
import unnamed.Actor2;
import unnamed.Key;
import unnamed.PopupWindow;
import unnamed.Callback;

/**
 * Main game canvas and the command listener for its menus and dialogs. The static instance is what
 * the static helpers here use to show dialogs and send actions.
 */
public final class GameCanvas extends Canvas implements CommandListener2, Runnable, GameListener {

    public static GameCanvas instance = null;
    private Vector items = new Vector();
    public static int mode = 0;
    public static int canvasHeight = 0;
    public static int centerX = 0;
    public static int centerY = 0;
    private static int frameCount2 = 0;
    private static int flags = 0;
    private static int[] colorBuffer = new int[1];
    private static byte lastDirection = -1;
    private int scrollOffset = 0;
    private static int[] cachedIndices;
    public static Callback assets;
    public TitleScreen menu = null;
    private static int cellSize;
    private static byte cursorY;
    public static BattleScreen battle;
    public InputBox dialog = null;
    private boolean busy = false;

    /**
     * Checks run in order: level, then the two costs in guildCosts[4]. The first one that fails
     * shows its message and stops. The name prompt opens only when all three pass.
     */
    private void showCreateGuildDialog(ChoiceDialog choice) {
        if (GameContext.session.player.level < GameContext.guildMinLevel) {
            String content = "C\u1ea5p \u0111\u1ed9 kh\u00f4ng \u0111\u1ee7" + GameContext.guildMinLevel + "C\u1ea5p c\u00f3 th\u1ec3 t\u1ea1o ra m\u1ed9t b\u0103ng \u0111\u1ea3ng.";
            this.showDialog(content, (byte) 0);
            return;
        }
        // Column 0 is only compared here. The dialog text says that amount is not charged.
        if (GameContext.session.player.getSkinCode() < GameContext.guildCosts[4][0]) {
            String content = "Ti\u1ec1n kh\u00f4ng \u0111\u1ee7! C\u1ea7n th\u00e0nh l\u1eadp ng\u00e2n qu\u1ef9 b\u0103ng \u0111\u1ea3ng" + GameContext.guildCosts[4][0] + "(Kh\u00f4ng t\u00ednh ph\u00ed).";
            this.showDialog(content, (byte) 0);
            return;
        }
        // Column 2 is the amount the dialog text says will be deducted.
        if (GameContext.session.player.getFaceCode() < GameContext.guildCosts[4][2]) {
            String content = "Ti\u1ec1n kh\u00f4ng \u0111\u1ee7! \u0110\u1ed3ng b\u0103ng \u0111\u1ea3ng c\u1ea7n \u0111\u1ec3 thi\u1ebft l\u1eadp" + GameContext.guildCosts[4][2] + "(S\u1ebd \u0111\u01b0\u1ee3c kh\u1ea5u tr\u1eeb.)";
            this.showDialog(content, (byte) 0);
            return;
        }
        String prompt = "C\u1ea7n th\u00e0nh l\u1eadp ng\u00e2n qu\u1ef9 b\u0103ng \u0111\u1ea3ng" + GameContext.guildCosts[4][0] + "(Kh\u00f4ng t\u00ednh ph\u00ed),";
        prompt = prompt + "Chi ti\u00eau \u0111\u1ed3ng" + GameContext.guildCosts[4][2] + "(S\u1ebd \u0111\u01b0\u1ee3c kh\u1ea5u tr\u1eeb.)";
        this.dialog = InputBox.create(choice, "Th\u00e0nh l\u1eadp c\u00e1c b\u0103ng \u0111\u1ea3ng", "Xin vui l\u00f2ng nh\u1eadp m\u1ed9t t\u00ean b\u0103ng \u0111\u1ea3ng", null, "C\u1ea7n \u0111\u1ec3 thi\u1ebft l\u1eadp b\u0103ng \u0111\u1ea3ng" + GameContext.guildCosts[4][2] + "\u0110\u1ed3ng.", 10, 0);
        MainMIDlet.display.setCurrent(instance.dialog);
    }

    /**
     * Only an exact "OK" sends the action. A null or any other selection does nothing. The send
     * does not wait for a reply.
     */
    private static void handleConfirmResult(ChoiceDialog choice) {
        choice.reset();
        String label;
        if ((label = choice.getSelectedText()) != null && label.equals("OK")) {
            Action action = Action.create(GameContext.session.player.selfId, (byte) -1);
            instance.sendAction(false, action);
        }
    }

    /**
     * The player's own id opens the menu locally with no server round trip, after resetting mode
     * to the map default. Any other id sends a request and blocks until the message queue is idle.
     */
    public final void showPetById(int id) {
        if (id == GameContext.session.player.selfId) {
            GameContext.session.player.mode = GameContext.tileMap.defaultMode;
            this.showPetMenu(GameContext.session.player);
            return;
        }
        Action action2;
        GameContext.dispatchAction(action2 = Action.viewPlayer(id), this);
        instance.sendAction(true, action2);
    }

    private void showPetMenu(Player player) {
        String[] labels = new String[]{"Xem chi ti\u1ebft", "Xem trang thi\u1ebft b\u1ecb", "Xem K\u1ef9 n\u0103ng", "Xem Th\u00fa nu\u00f4i", "Quay l\u1ea1i"};
        // The four view entries carry the player. "Back" carries null, so the handler can tell it
        // apart by its object.
        Object[] objects = new Object[]{player, player, player, player, null};
        Screen choiceDialog = new ChoiceDialog(74, labels, objects, true);
        choiceDialog.attach(this);
        choiceDialog.show();
    }

    private void showRepairMenu() {
        String[] labels = new String[]{"s\u1eeda ch\u1eefa thi\u1ebft b\u1ecb", "S\u1eeda ch\u1eefa thi\u1ebft b\u1ecb t\u1ea5t c\u1ea3",
            "s\u1eeda ch\u1eefa Thi\u1ebft b\u1ecb Pet", "Quay l\u1ea1i"};
        Screen choiceDialog = new ChoiceDialog(188, labels, null, true);
        choiceDialog.attach(this);
        choiceDialog.show();
    }

    /**
     * Ids that are neither an equip slot nor a second-page slot are silently ignored.
     */
    public final void useItemById(short id, GameListener listener) {
        if (Player.isEquipSlot(id)) {
            Action action;
            GameContext.dispatchAction(action = Action.ofKind((byte) 1), listener);
            this.sendAction(true, action);
        } else if (Player.isSecondPageSlot(id)) {
            Action action2;
            GameContext.dispatchAction(action2 = Action.ofKind((byte) 2), listener);
            this.sendAction(true, action2);
        }
    }

    /**
     * A missing slot or an empty slot returns with no message. Only a missing matching skill is
     * reported to the user.
     */
    public static void authenticateItem(short id, GameListener listener) {
        ItemSlot entry;
        if ((entry = GameContext.session.player.getItemAt(id)) == null || entry.item == null) {
            return;
        }
        byte skillId = entry.item.skillId;
        short slot;
        if ((slot = GameContext.session.player.findSkillById(skillId)) == -1) {
            instance.showDialog("Kh\u00f4ng c\u00f3 k\u00fd hi\u1ec7u nh\u1eadn d\u1ea1ng t\u01b0\u01a1ng \u1ee9ng, kh\u00f4ng th\u1ec3 th\u1ef1c hi\u1ec7n x\u00e1c th\u1ef1c!", (byte) 0);
            return;
        }
        Action action;
        GameContext.dispatchAction(action = Action.authenticate(id, slot), listener);
        instance.sendAction(false, action);
    }

    /**
     * The fixed labels are handled first and act at once. Any other label builds a per-actor menu
     * whose entries depend on the safe zone, team and party state.
     */
    public final void showFriendMenu(ChoiceDialog choice) {
        choice.reset();
        Object obj;
        if ((obj = choice.getSelectedItem()) == null) {
            return;
        }
        String label = choice.getSelectedText();
        Vector labels = new Vector();
        Vector objects = new Vector();
        Actor2 actor = (Actor2) obj;
        Player player = GameContext.session.player;
        if (label.equals("tho\u00e1t kh\u1ecfi nh\u00f3m")) {
            Action leaveAction2;
            // Leaving waits for the reply only while in a group. Otherwise the same action is
            // flushed without waiting.
            if (player.isInGroup()) {
                leaveAction2 = Action.ofIds(player.id, player.selfId);
                this.sendAction(true, leaveAction2);
                return;
            }

            leaveAction2 = Action.ofIds(player.id, player.selfId);
            this.sendAction(false, leaveAction2);
            return;
        }
        if (label.equals("D\u01b0\u0300ng \u0111i theo")) {
            this.sendAction(true, Action.follow(actor.id, (byte) 0));
            return;
        }
        if (label.equals("B\u0103\u0301t \u0111\u00e2\u0300u theo")) {
            this.sendAction(true, Action.follow(actor.id, (byte) 1));
            return;
        }
        if (label.equals("H\u1ee7y b\u1ecf")) {
            Action cancelAction2 = Action.cancel(GameContext.session.player.hairId);
            this.sendAction(true, cancelAction2);
            return;
        }
        if (actor.hasShop()) {
            labels.addElement("Xem gian h\u00e0ng");
            objects.addElement(actor);
        }

        labels.addElement("Th\u00eam b\u1ea1n b\u00e8");
        objects.addElement(actor);
        labels.addElement("danh s\u00e1ch \u0111en");
        objects.addElement(actor);

        // The help invite needs a group of at least two, no pending invite on the actor, and a
        // non-safe zone.
        if (player.hasGroup() && player.memberCount >= 2 && actor.pendingInvite <= 0 && !GameContext.tileMap.isSafeZone()) {
            labels.addElement("L\u1eddi m\u1eddi \u0111\u1ec3 \u0111\u01b0\u1ee3c gi\u00fap \u0111\u1ee1");
            objects.addElement(actor);
        }

        // In a safe zone only shop, friend, blacklist, details, chat and back are offered.
        if (!GameContext.tileMap.isSafeZone()) {
            if (!actor.isAllied()) {
                if (player.inTeam()) {
                    if (player.isLeader()) {
                        labels.addElement("M\u1eddi v\u00e0o \u0111\u1ed9i");
                        objects.addElement(actor);
                        labels.addElement("PK");
                        objects.addElement(actor);
                        labels.addElement("T\u1ec9 th\u00ed");
                        objects.addElement(actor);
                    } else if (!player.isInGroup()) {
                        labels.addElement("PK");
                        objects.addElement(actor);
                        labels.addElement("T\u1ec9 th\u00ed");
                        objects.addElement(actor);
                    }
                } else {
                    labels.addElement("M\u1eddi v\u00e0o \u0111\u1ed9i");
                    objects.addElement(actor);
                    labels.addElement("Nh\u1eadp nh\u00f3m");
                    objects.addElement(actor);
                    labels.addElement("PK");
                    objects.addElement(actor);
                    labels.addElement("T\u1ec9 th\u00ed");
                    objects.addElement(actor);

                }
            } else if (player.inTeam()) {
                if (player.isMember(actor)) {
                    if (player.isLeader()) {
                        labels.addElement("\u0110u\u1ed5i ra kh\u1ecfi \u0111\u1ed9i");
                        objects.addElement(actor);
                    }
                } else {
                    if (player.isLeader() && actor.isInMyParty() || player.isLeader() && !actor.isInMyParty() && !actor.isEnemy() || actor.isInMyParty() && (!player.isLeader() && !player.isInGroup())
                            || !player.isLeader() && !player.isInGroup() && !actor.isInMyParty() && !actor.isEnemy()) {
                        labels.addElement("PK");
                        objects.addElement(actor);
                        labels.addElement("T\u1ec9 th\u00ed");
                        objects.addElement(actor);
                    }
                }
            } else {
                if (actor.isInMyParty() || !actor.isInMyParty() && !actor.isEnemy()) {
                    labels.addElement("PK");
                    objects.addElement(actor);
                    labels.addElement("T\u1ec9 th\u00ed");
                    objects.addElement(actor);

                }
                if (actor.isInMyParty()) {
                    labels.addElement("Nh\u1eadp nh\u00f3m");
                    objects.addElement(actor);
                }
            }
        }
        labels.addElement("Xem chi ti\u1ebft");
        objects.addElement(actor);
        labels.addElement("Chat ri\u00eang");
        objects.addElement(actor);

        // Unlike the pet menu, "Back" here carries the actor, not null.
        labels.addElement("Quay l\u1ea1i");
        objects.addElement(actor);

        // labels and objects always grow in pairs, so index i in both arrays refers to the same
        // entry.
        int count;
        String[] labelArray = new String[count = labels.size()];
        Object[] objectArray = new Object[count];
        for (int i = 0; i < count; ++i) {
            labelArray[i] = (String) labels.elementAt(i);
            objectArray[i] = objects.elementAt(i);
        }
        Screen choiceDialog = new ChoiceDialog(54, labelArray, objectArray, true);
        choiceDialog.attach(this);
        choiceDialog.show();
    }

    private void showEquipmentList(ChoiceDialog choice) {
        choice.reset();
        Object obj;
        if ((obj = choice.getSelectedItem()) == null) {
            return;
        }
        QuestInfo info;
        // When a quest has optional rewards, the player picks one from a menu. When it has none,
        // the quest is sent straight away with -1 as the second id.
        if ((info = (QuestInfo) obj).optionalRewards != null) {
            int count;
            // One extra slot holds "Back". For example, 3 rewards give 4 entries, and entry 3
            // carries a null object.
            MenuItem[] menuItems = new MenuItem[(count = info.optionalRewards.length) + 1];
            Object[] objects = new Object[count + 1];
            for (int i = 0; i < count; ++i) {
                menuItems[i] = new MenuItem();
                menuItems[i].setIcon(info.optionalRewards[i].item.getIcon());
                menuItems[i].setText(info.optionalRewards[i].count + "C\u00e1i");
                // Each reward entry carries {questId, item} for the handler of dialog 75.
                objects[i] = new Object[]{new Integer(info.questId), info.optionalRewards[i].item};
            }

            menuItems[count] = new MenuItem("Quay l\u1ea1i");
            objects[count] = null;
            this.showWindow((Screen) new ChoiceDialog(75, menuItems, objects, true));
            return;
        }
        Action action = Action.ofIds(info.questId, -1);
        this.sendAction(true, action);
    }

    /**
     * When flag is true, the call blocks and handles incoming messages until the context is idle.
     * When false, it flushes and returns at once.
     */
    public final void sendAction(boolean flag, Action action) {
        this.sendActions(flag, new Action[]{action});
    }

    private void sendActions(boolean flag, Action[] actions) {
        // Saves before the actions are queued, so the send happens after any pending save.
        this.saveIfNeeded(true);
        if (actions != null) {
            for (int i = 0; i < actions.length; ++i) {
                Action action = actions[i];
                GameContext.submitAction(action);
            }
        }
        // The timer is reset for every send, even when actions is null.
        GameCanvas.resetTimer();
        if (flag) {
            while (!GameContext.isIdle()) {
                Message message;
                Navigator.handleMessage(message = GameContext.receive(true));
            }
            return;
        }
        GameContext.flush();
    }

    /**
     * The three tabs are created lazily and cached on the player. Tab order is 0, 1, 2, and tab 0
     * is selected.
     */
    public final void showContactMenu() {
        Player player = GameContext.session.player;
        ContactForm form;
        (form = new ContactForm()).scrollable = true;
        form.title = new Label("Li\u00ean h\u1ec7 ", GameContext.labelColor);
        form.x = 59;
        form.id = 67;
        if (player.monsterMap == null) {
            player.monsterMap = new ContactMenuScreen((byte) 0);
        }
        form.addWidget((Widget) GameContext.session.player.monsterMap);
        if (player.itemMap == null) {
            player.itemMap = new ContactMenuScreen((byte) 1);
        }
        form.addWidget((Widget) player.itemMap);
        if (player.npcMap == null) {
            player.npcMap = new ContactMenuScreen((byte) 2);
        }
        form.addWidget((Widget) player.npcMap);
        form.attach(this);
        form.select(0);
        form.layout(true);
        form.show();
    }

    public final void showSkillMenu(byte kind, Vector skills) {
        this.buildSkillForm(kind, skills, null);
    }

    /**
     * Three tabs (3, 2, 1, in that order) each load the same skills vector. A non-null hint is set
     * on every tab.
     */
    private void buildSkillForm(byte kind, Vector skills, String hint) {
        ContactForm form;
        (form = new ContactForm()).scrollable = true;
        form.title = new Label("K\u1ef9 n\u0103ng", GameContext.labelColor);
        form.id = 49;
        Widget skillSlot = new SkillSlot((byte) 3, kind);

        Widget skillSlot2 = skillSlot;
        ((SkillSlot) skillSlot).load(skills);
        if (hint != null) {
            skillSlot2.hint = hint;
        }

        form.addWidget(skillSlot2);
        skillSlot = new SkillSlot((byte) 2, kind);
        skillSlot2 = skillSlot;
        ((SkillSlot) skillSlot).load(skills);
        if (hint != null) {
            skillSlot2.hint = hint;
        }
        form.addWidget(skillSlot2);
        skillSlot = new SkillSlot((byte) 1, kind);
        skillSlot2 = skillSlot;
        ((SkillSlot) skillSlot).load(skills);
        if (hint != null) {
            skillSlot2.hint = hint;
        }
        form.addWidget(skillSlot2);
        form.select(0);
        form.layout(true);
        this.showWindow(form);
    }

    public final void showMenuScreen() {
        this.showWindow(GameContext.menuScreen);
    }

    public static boolean hasNoPendingRequest() {
        if (GameContext.pendingRequest == null) {
            return true;
        }
        return false;
    }

    /**
     * A null screen is ignored. Every other screen is reset and then saved, with its own blocking
     * flag.
     */
    public final void onWindowClosed(Screen screen) {
        if (screen == null) {
            return;
        }
        switch (screen.id) {
            // Contact list: release the lazily built tabs
            case 67:
                // monsterMap is left cached, so only the other two tabs are rebuilt on the next
                // showContactMenu.
                if (GameContext.session.player.itemMap != null) {
                    GameContext.session.player.itemMap.release();
                    GameContext.session.player.itemMap = null;
                }
                if (GameContext.session.player.npcMap != null) {
                    GameContext.session.player.npcMap.release();
                    GameContext.session.player.npcMap = null;
                }
                break;
            default:
                break;
        }
        screen.reset();
        this.saveIfNeeded(screen.blocking);
    }

    public final PopupWindow showPopup() {
        PopupWindow popup;
        (popup = new PopupWindow()).attach(this);
        popup.show();
        return popup;
    }

    private PopupWindow showPopupAt(int x, int y, int width, int height) {
        PopupWindow popup;
        (popup = new PopupWindow(x, y, width, 8)).attach(this);
        popup.show();
        return popup;
    }

    /**
     * Priority is equipment page, then second or third page, then bag, then social. With none of
     * these the default menu is shown.
     */
    private static void showCategoryMenu() {
        Vector labels;
        GameMenuScreen fileMenuScreen;
        if (GameContext.session.player.hasEquipPage) {
            (labels = new Vector()).addElement("Thi\u1ebft b\u1ecb");
            Vector menuItems;
            (menuItems = new Vector()).addElement("Thi\u1ebft b\u1ecb");
            Screen screen = fileMenuScreen = new GameMenuScreen(labels, menuItems);
            fileMenuScreen.disableInput(false);
            screen.show();

        } else {
            if (!GameContext.session.player.hasSecondPage && !GameContext.session.player.hasThirdPage) {
                if (GameContext.session.player.hasBagPage) {
                    (labels = new Vector()).addElement("T\u00fai");
                    Vector menuItems;
                    (menuItems = new Vector()).addElement("T\u00fai");
                    Screen screen = fileMenuScreen = new GameMenuScreen(labels, menuItems);
                    fileMenuScreen.disableInput(false);
                    screen.show();

                } else if (GameContext.session.player.hasSocialPage) {
                    (labels = new Vector()).addElement("X\u00e3 h\u1ed9i");
                    labels.addElement("E-mail");
                    Vector menuItems;
                    (menuItems = new Vector()).addElement("X\u00e3 h\u1ed9i");
                    menuItems.addElement("E-mail");
                    Screen screen = fileMenuScreen = new GameMenuScreen(labels, menuItems);
                    fileMenuScreen.disableInput(false);
                    screen.show();
                } else {
                    fileMenuScreen = new GameMenuScreen();
                    fileMenuScreen.show();
                }

            } else {
                (labels = new Vector()).addElement("Nh\u00e2n d\u00e2n");
                labels.addElement("T\u00e0i s\u1ea3n");
                Vector menuItems;
                (menuItems = new Vector()).addElement("Nh\u00e2n d\u00e2n");
                menuItems.addElement("T\u00e0i s\u1ea3n");
                Screen screen = fileMenuScreen = new GameMenuScreen(labels, menuItems);
                fileMenuScreen.disableInput(false);
                screen.show();

            }
        }
    }

    /**
     * This only does anything while hasEquipPage is set. Without a skill book it points the
     * tutorial at a consumable slot. With one it ends the tutorial and clears the flag.
     */
    public final void showPlacementScreen() {
        EquipmentScreen equipmentScreen;
        (equipmentScreen = new EquipmentScreen()).show();
        if (GameContext.session.player.hasEquipPage) {
            instance.busy = false;
            ContactForm panel = equipmentScreen.getBagList();
            if (!GameContext.session.player.hasSkillBook()) {
                String hint = GameContext.session.player.getClassWeaponHint();
                instance.showHint(hint);
                int x = panel.originX + panel.x;
                int y = panel.originY - Key.offset - 10;
                ShopSlot selected = (ShopSlot) panel.getSelectedSlot();
                int fx = panel.originX + selected.grid.originX + selected.offsetX;
                int fy = panel.originY + selected.grid.originY + selected.offsetY;
                int bagSlot;
                // With no consumable in the bag, the hint stays shown but no pointer is placed.
                if ((bagSlot = GameContext.session.player.findConsumableSlot()) == -1) {
                    return;
                }
                // Bag slots start at 20 and lie 8 per row in 21-pixel cells, with x nudged by 10.
                // For example, slot 29 is column 1, row 1, so px = fx + 31 and py = fy + 21.
                int px = fx + (bagSlot - 20) % 8 * 21 + 10;
                int py = fy + (bagSlot - 20) / 8 * 21;
                Screen screen;
                (screen = new Key(193, hint, x, y, px, py)).attach((CommandListener2) equipmentScreen);
                screen.show();
                return;
            }
            String content = "\u0110\u01b0\u1ee3c trang b\u1ecb h\u1ecdc t\u1eadp ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5!";
            this.showDialog(content, (byte) 0);
            GameContext.session.player.hasEquipPage = false;
            Player.markTutorialShown();
        }
    }
}
