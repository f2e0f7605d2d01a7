package game.main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import unnamed.Actor;
import unnamed.Callback;
import unnamed.Camera;
import unnamed.ChoiceDialog;
import unnamed.Combatant;
import unnamed.CommandListener2;
import unnamed.Decoder;
import unnamed.Dialog;
import unnamed.Entity;
import unnamed.GameContext;
import unnamed.GuildInfo;
import unnamed.ItemSlot;
import unnamed.ItemType;
import unnamed.Key;
import unnamed.MenuItem;
import unnamed.Npc;
import unnamed.Player;
import unnamed.Popup;
import unnamed.TitleScreen;
import unnamed.Widget;
import unnamed.WorldState;

/**
 * Canvas that turns choice-dialog answers and item-use requests into Actions sent through
 * sendAction; every prompt it opens attaches this instance as its listener.
 */
public final class GameCanvas extends Canvas implements CommandListener2, Runnable,
    GameListener {

    public static GameCanvas instance = null;
    public static int mode = 0;

    public static int canvasHeight = 0;
    public static int centerX = 0;
    public static int centerY = 0;
    private static int frameCount2 = 0;
    private static int flags = 0;
    private static int scrollSpeed = 0;
    private static int counter2 = 0;
    private static int eventIndex = 0;
    private static Command backCommand = null;

    private MenuItem[] menuItems = null;

    private static int[] cachedIndices;
    public static Callback assets;
    public TitleScreen menu = null;
    public static int bankIndex;
    private static int cellSize;
    public static BattleScreen battle;
    private Dialog currentPanel = null;

    private void onCancelChoice(ChoiceDialog dialog) {

        String label;
        if ((label = dialog.getSelectedText()) != null) {
            // Only the exact "Hủy bỏ" label sends an action, built from the selected Combatant's
            // id; any other answer closes the dialog silently.
            if (label.equals("Hủy bỏ")) {
                dialog.close();
                Action act1 = Action.forCode((((Combatant) dialog.getSelectedItem()).id));
                sendAction(true, act1);
            }
        }
    }

    /**
     * While the player is guiding, only option 8 consumes the key and opens the category menu, and
     * any other option leaves the key unconsumed; outside guiding the key is always consumed.
     */
    private void onShortcut(Key key, int option) {
        if (GameContext.session.player.isGuiding()) {
            if (option == 8) {
                key.consume();
                Camera.active = false;
                showCategoryMenu();
            }
            return;
        }

        key.consume();
    }

    private void shortCutBack(ChoiceDialog dialog) {
        dialog.close();
        String label;
        if ((label = dialog.getSelectedText()) != null) {
            // Any answer except "Quay lại" sends the action built from the player's hairId.
            if (!label.equals("Quay lại")) {
                Action act5 = Action.forCode(GameContext.session.player.hairId);
                sendAction(true, act5);
            }
        }
    }

    private void onShortcutBack(ChoiceDialog dialog) {

        dialog.close();
        String label;
        if ((label = dialog.getSelectedText()) != null) {
            if (!label.equals("Quay lại")) {
                Action act6 = Action.forBack();
                sendAction(false, act6);
            }
        }
    }

    private void onCardSelected(ChoiceDialog dialog) {

        dialog.close();

        int petId;
        String label;
        boolean accepted;
        // A dialog closed without a label counts as a refusal, so the pet action is still sent
        // with flag 0.
        if ((label = dialog.getSelectedText()) == null) {
            accepted = false;
        } else {
            accepted = true;
            if (label.equals("Từ chối")) {
                accepted = false;
            }
        }

        // The selected item must be an Integer pet id, because the cast fails on any other type.
        Action act7 = Action.forPet((petId = ((Integer) dialog.getSelectedItem()).intValue()), ((byte) ((accepted?1:0))));
        sendAction(true, act7);
    }

    private void itemsUsed(ChoiceDialog dialog) {

        dialog.close();

        Object selected;
        // A null selection, such as the back entry, sends nothing; anything else must be the
        // byte[] payload.
        if ((selected = dialog.getSelectedItem()) == null) {
            return;
        }
        Action act8 = Action.forData((byte[]) selected);
        sendAction(true, act8);
    }

    private void onPetItemConfirm(ChoiceDialog dialog) {

        dialog.close();
        String label;
        if ((label = dialog.getSelectedText()) != null) {
            if (!label.equals("Huỷ")) {
                if (label.equals("OK")) {
                    // This dialog's data is {Npc, Short item id}, as built in onItemSelected; the
                    // Npc id is narrowed to a byte for the action.
                    Object res[] = (Object[]) dialog.getSelectedItem();
                    Actor actor = (Npc) res[0];
                    Action act9 = Action.forPetItem((byte) 0, ((Short) res[1]).shortValue(), (byte) actor.id);
                    sendAction(false, act9);
                }
            }
        }
    }

    private void onItemSelected(ChoiceDialog dialog) {

        Vector petNames;
        Short petSlots[];
        Object selected;
        dialog.close();
        petSlots = GameContext.session.player.getPetSlots();
        petNames = GameContext.session.player.getPetNames();
        // Both pet arrays must be present before either option is offered; a null one means the
        // player has no pets at all.
        if (petSlots == null || petNames == null) {
            instance.showDialog("Bạn đã không có bất kỳ vật nuôi!", (byte) 0);
            return;
        }

        selected = dialog.getSelectedItem();
        String label;

        if ((label = dialog.getSelectedText()) != null) {
            if (!label.equals("Quay lại")) {
                if (label.equals("Loại bỏ tất cả các con vật cưng mệt mỏi")) {
                    if (GameContext.session.player.countPets() == 0) {
                        showDialog("Bạn đã không có bất kỳ vật nuôi!", (byte) 0);
                        return;
                    }
                    // With zero total fatigue there is nothing to remove, so no confirmation is
                    // opened.
                    if (GameContext.session.player.sumPetHp() == 0) {
                        showDialog("Tất cả các mệt mỏi vật nuôi là 0, không loại bỏ!", (byte) 0);
                        return;
                    }

                    MenuItem item;
                    (item = new MenuItem("Loại bỏ sự mệt mỏi có tất cả các con vật nuôi")).append(GameContext.separatorText);
                    item.append(""+GameContext.session.player.sumPetHp());
                    item.append(",loại bỏ?");
                    Popup popup;
                    (popup = new ChoiceDialog(174, item, new String[] { "OK", "Huỷ" }, new Object[] { selected, null },
                        true)).attach(this);
                    popup.show();
                } else if (label.equals("Chọn vật nuôi để loại bỏ sự mệt mỏi")) {
                    if (GameContext.session.player.countPets() == 0) {
                        showDialog("Bạn đã không có bất kỳ vật nuôi!", (byte) 0);
                        return;
                    }

                    String labels[];
                    Object objs[];
                    // There is one entry per pet plus a trailing "Quay lại" entry with null data;
                    // for example, 2 pets give 3 entries. The loop assumes petSlots has the same
                    // length as petNames.
                    objs = new Object[(labels = new String[petNames.size() + 1]).length];
                    for (int i = 0; i < petSlots.length; i++) {
                        labels[i] = (String) petNames.elementAt(i);
                        objs[i] = new Object[] { selected, petSlots[i] };
                    }
                    labels[labels.length - 1] = "Quay lại";
                    objs[labels.length - 1] = null;
                    Popup popup;
                    (popup = new ChoiceDialog(158, labels, objs, true)).attach(this);
                    popup.show();
                }
            }
        }
    }

    private void useMedicine(short itemId, Widget widget) {
        Decoder item;
        if ((item = (GameContext.session.player.getItemAt(itemId))) != null && item.isEntity()) {
            Entity entity = (Entity) item;
            if (!GameContext.session.player.findSlotOf(entity)) {
                return;
            }
            Player currentPlayer = GameContext.session.player;
            byte code = entity.effect.code;
            Player player = currentPlayer;
            // effects 65/67 and 66/68 exclude each other
            boolean flag;
            if (code == 65) {
                if (player.effectMap.get(new Byte(((byte) (67)))) != null) {
                    flag = true;
                } else {
                    flag = false;
                }
            } else if (code == 67) {
                if (player.effectMap.get(new Byte(((byte) (65)))) != null) {
                    flag = true;
                } else {
                    flag = false;
                }
            } else if (code == 66) {
                if (player.effectMap.get(new Byte(((byte) (68)))) != null) {
                    flag = true;
                } else {
                    flag = false;
                }
            } else if (code == 68) {
                if (player.effectMap.get(new Byte(((byte) (66)))) != null) {
                    flag = true;
                } else {
                    flag = false;
                }
            } else {
                flag = false;
            }
            // The message names the pair that the new item belongs to: 65/67 or 66/68.
            if (flag) {
                int effectCode = entity.effect.code;
                if (effectCode == 65 || effectCode == 67) {
                    showDialog("Xung đột với các biển máu cơ thể không thể sử dụng!", (byte) 0);
                    return;
                }
                showDialog("Xung đột với không khí biển cơ thể không thể sử dụng!", (byte) 0);
                return;
            }

            // When hasRequiredCards holds, the player confirms first; the confirmation carries the
            // item id as a Short so that the answer can resend it.
            if (GameContext.session.player.hasRequiredCards(entity)) {
                String s0 = "";
                s0 = s0 + "có tác dụng tương tự, cho dù vẫn còn sử dụng thuốc này?";
                Popup data;
                (data = (new ChoiceDialog(206, s0, new String[]{"OK", "Quay lại"}, new Object[]{new Short((itemId)), null},
                    true))).widget = widget;
                data.attach(this);
                data.show();
            } else {
                Action act2 = Action.create(-1, itemId, 0);

                // The widget is notified of the result only when it also implements GameListener.
                if (widget != null && (widget instanceof GameListener)) {
                    GameContext.bindCallback(act2, (GameListener) widget);
                }
                instance.sendAction(true, act2);
            }
        }
    }

    public final void discardItem(short itemId, byte count, Widget widget) {
        ItemSlot slot;
        if ((slot = GameContext.session.player.getSlot(itemId)) == null || slot.item == null)
            return;

        // Discarding is refused entirely while auto battle is on.
        if (!WorldState.isAutoBattle()) {
            String strMsg = null;
            String strLabels[] = {"OK", "Huỷ"};
            Object[] objs = new Object[2];
            // Each payload is {itemId, amount}. With count 1 one item is discarded, and with count
            // > 1 on a stack the whole stack (slot.count) goes, not the requested count; for
            // example, a stack of 5 with count 2 discards 5.
            if (slot.count == 1 && count == 1) {
                strMsg = "Bạn có chắc chắn loại bỏ?";
                objs[0] = new int[]{itemId, count};
                objs[1] = null;
            } else if (slot.count > 1 && count == 1) {
                strMsg = "Bạn có chắc chắn loại bỏ một trong những?";
                objs[0] = new int[]{itemId, 1};
                objs[1] = null;
            } else if (slot.count > 1 && count > 1) {
                strMsg = "Bạn có chắc chắn loại bỏ tất cả?";
                objs[0] = new int[]{itemId, slot.count};
                objs[1] = null;
            }
            Popup popup;
            (popup = new ChoiceDialog(61, strMsg, strLabels, objs, true)).widget = widget;
            popup.attach(this);
            popup.show();
        } else {
            instance.showDialog("Loại bỏ các mục mới vào đảo không thể được!", (byte) 0);
        }
    }

    public final void useItem(short subtype, Widget widget) {
        ItemSlot slot;
        int type;
        if ((slot = GameContext.session.player.getSlot(subtype)) == null
            || slot.item == null)
            return;

        if (slot.item.isEntity()) {
            boolean combatOnly = false;
            Entity entity = (Entity)slot.item;
            // Entities that can't be used outside combat are refused here; all other entities go
            // through the pet and character choice.
            combatOnly = !entity.isFieldUsable() && entity.isCombatOnly();
            if (combatOnly) {
                showDialog("Các loại thuốc chỉ có thể được sử dụng trong chiến đấu!", (byte) 0);
            } else usePetItem(slot, subtype, widget);
            return;
        }

        // Kind 11 items need hasRequiredCards; unlike the other paths, this one is sent with the
        // flag set to false.
        if(slot.item.kind == 11) {
            if(!GameContext.session.player.hasRequiredCards(slot.item)) {
                instance.showDialog("Không đáp ứng các điều kiện của các công thức sử dụng!", (byte) 0);
                return;
            }
            Action act2 = Action.create(-1, subtype, 0);

            if (widget != null && (widget instanceof GameListener)) {
                GameContext.bindCallback(act2, (GameListener) widget);
            }
            instance.sendAction(false, act2);
            return;
        }

        if(slot.item.kind == 9) {
            // For kind 9, subtype 2 is level-gated and subtype 3 needs a free pet slot; both then
            // fall through to the send with callback below. Subtype 4 picks a pet, and any other
            // subtype is sent at once without a callback.
            if((type = ((ItemType)slot.item).subtype) != 2) {
                if (type == 3) {
                    if (((ItemType)slot.item).subtype == 3) {
                        if(!GameContext.session.player.hasFreePetSlot()) {
                            instance.showDialog("Hiện tại pet đã đủ, không thể nuôi thêm pet mới!", (byte) 0);
                            return;
                        }
                    }
                } else {
                    if(type == 4) {
                        showPetList(false, subtype, widget);
                        return;
                    }

                    Action act2 = Action.create(-1, subtype, 0);
                    instance.sendAction(true, act2);
                    return;
                }
            } else if(slot.item.requiredLevel > GameContext.session.player.level) {
                showDialog(new StringBuffer().append("Bạn chưa đủ cấp để sử dụng vật phẩm này#ff0000").append(slot.item.requiredLevel).append("#").append("Cấp").append("!").toString(), (byte) 0);
                return;
            }

            Action act2 = Action.create(-1, subtype, 0);
            if (widget != null && (widget instanceof GameListener)) {
                GameContext.bindCallback(act2, (GameListener) widget);
            }
            instance.sendAction(true, act2);
        } else {
            Action act2 = Action.create(-1, subtype, 0);
            instance.sendAction(true, act2);
        }
    }

    private void showPetList(boolean bool, short itemId, Widget widget) {
        Short petSlot[];
        Vector petsName;
        String labels[];
        Object objs[];
        petSlot = GameContext.session.player.getPetSlots();
        petsName = GameContext.session.player.getPetNames();
        if (petSlot == null || petsName == null) {
            instance.showDialog("Bạn đã không có bất kỳ vật nuôi!", (byte) 0);
            return;
        }

        // The size is pets + 1 for "Quay lại" + 1 when the character is offered. For example, bool
        // with 2 pets gives 4 entries: character, pet, pet, back.
        objs = new Object[(labels = new String[(petsName.size() + 1) + (bool ? 1 : 0)]).length];
        int nb = 0;
        if (bool) {
            labels[0] = "Nhân vật";
            // -1 in place of a pet slot marks the character as the target.
            objs[0] = new short[] { -1, itemId };
            ++nb;
        }
        for (int i = 0; i < petSlot.length; i++) {
            labels[i + nb] = (String) petsName.elementAt(i);
            objs[i + nb] = new short[] { petSlot[i], itemId };
        }

        labels[labels.length - 1] = "Quay lại";
        objs[labels.length - 1] = null;
        Popup popup;
        (popup = new ChoiceDialog(153, labels, objs, true)).widget = widget;
        popup.attach(this);
        popup.show();
    }

    private void usePetItem(ItemSlot itemSlot, short subtype, Widget widget) {
        if(itemSlot == null || itemSlot.item == null) {
            return;
        }

        if (!itemSlot.item.isEntity()) return;

        Entity entity = (Entity) itemSlot.item;
        // When the item works on both, the list is offered only if pets exist; with no pets it
        // falls through and is used on the character via useMedicine.
        if ((entity.traits & 8) != 0
            && (entity.traits & 16) != 0) { // usable on the character as well as on a pet
            if(GameContext.session.player.countPets() != 0) {
                showPetList(true, subtype, widget);
                return;
            }
        } else if((entity.traits & 8) != 0) {
            showPetList(false, subtype, widget);
            return;
        }

        useMedicine(subtype, widget);
    }

    private void onBuildSelected(ChoiceDialog dialog) {

        dialog.close();
        Npc npc = (Npc)dialog.getSelectedItem();
        String label;
        if ((label = dialog.getSelectedText()) != null) {
            if (!label.equals("Quay lại")) {
                if (label.equals("Xây dựng")) {
                    GuildInfo guild;
                    Vector freeSlots;
                    if((guild = GameContext.session.player.trade) == null) {
                        freeSlots = null;
                    } else {
                        // Index 7 is always excluded, indices below 3 are never offered, and slots
                        // that the guild already has are skipped.
                        boolean used [] = new boolean[GuildInfo.labels.length];
                        used[7] = true;
                        for(int k = 0; k < guild.slots.length; k++) {
                            used[guild.slots[k]] = true;
                        }
                        Vector vec = new Vector();
                        for(int index = 3; index < GuildInfo.labels.length; index++) {
                            if(!used[index]) {
                                vec.addElement(new Byte(((byte)(index))));
                            }
                        }
                        freeSlots = vec;
                    }
                    Vector freeSlot = freeSlots;
                    int size;
                    String options[];
                    Object data[];
                    // Each option's data is {Npc, Byte slot index}, and the last entry is "Quay
                    // lại" with null data.
                    data = new Object[(options = new String[(size = freeSlots.size()) + 1]).length];
                    for(int i = 0; i < size; i++) {
                        Byte slot = (Byte)freeSlot.elementAt(i);
                        data[i] = new Object[] { npc, slot };
                        options[i] = GuildInfo.labels[((byte)((slot)).byteValue())];
                    }
                    options[size] = "Quay lại";
                    data[size] = null;
                    Popup popup;
                    (popup = new ChoiceDialog(150, options, data, true)).attach(this);
                    popup.show();
                }
            }
        }
    }

    private void confirmDisband() {
        Popup popup;
        String s0 = "Xác nhận việc giải thể của nhóm này?";
        String labels[] = { "OK", "Quay lại" };
        (popup = new ChoiceDialog(186, s0, labels , null, true)).attach(this);
        popup.show();
    }

}
