/*
 * Reuses one price form, built once in the static block, to set the quantity and two prices for a
 * stall item. It either creates a new listing (mode 0) or edits a listing already on the counter
 * (mode 2). showNewItem and showEditEntry, also reached through the create overloads, reset the
 * shared fields and labels and return the form for display. commandAction validates the three
 * numeric fields with parseField, writes the values into the item slot through applyToProduct and
 * into a Listing, then returns to the game canvas.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import game.main.GameCanvas;
import game.main.MainMIDlet;

public final class PriceDialog extends Form implements CommandListener {

    // 单例实例
    private static PriceDialog instance = null;
    // 所属的摊位界面
    private StallScreen owner = null;
    // 模式: 0 ：新建列表条目
    // 2: 修改现有值，(放置在柜台上的货物)
    private int mode; // ：0,2
    private ItemSlot product; // 所处理的道具栏
    private short typeId; // 货物类型Id
    private Alert alert = new Alert("");
    // 模式2下编辑的条目
    private Listing entry = null;
    /**
     * The quantity field holds at most 2 characters and the price fields 7. Accepted values
     * therefore fit the byte casts and stay below Integer.MAX_VALUE, which parseField reserves for
     * non-numeric text.
     */
    private static TextField quantityField = new TextField("Số lượng bán ra (hiện thuộc sở hữu của X)", "", 2, TextField.NUMERIC);
    private static TextField moneyField = new TextField("Tiền (tổng cộng)", "", 7, TextField.NUMERIC);
    private static TextField dongField = new TextField("Đồng (tổng cộng)", "", 7, TextField.NUMERIC);
    private static StringItem nameItem = new StringItem("", "");
    private static StringItem priceItem = new StringItem("", "");
    private static Command okCommand = new Command("OK", Command.OK, 1);
    private static Command cancelCommand = new Command("Huỷ", Command.BACK, 1);

    static {
        // The fields are static and shared, so each call to a show method overwrites whatever the
        // previous use left in them.
        instance = new PriceDialog("");
        // 物品数量设定
        instance.append(quantityField);
        instance.append(moneyField);
        instance.append(dongField);
        instance.append(nameItem);
        instance.append(priceItem);
        instance.addCommand(okCommand);
        instance.addCommand(cancelCommand);
        instance.setCommandListener(instance);
    }

    /** Creates a new instance of PriceDialog */
    private PriceDialog(String title) {
        super(title);
    }

    public static PriceDialog create(StallScreen owner, ItemSlot product, short typeId) {
        return showNewItem(owner, product, typeId);
    }

    public static PriceDialog showNewItem(StallScreen owner, ItemSlot product, short typeId) {
        instance.setTitle("Đặt giá hang hóa");
        instance.owner = owner;
        instance.product = product;
        instance.typeId = typeId;
        instance.mode = 0;
        nameItem.setLabel("Tên mặt hàng:" + product.item.name);
        priceItem.setLabel("Item Giá:" + product.item.getPriceText());
        // Mode 0 starts with quantity 1 and empty prices. The quantity label shows the slot's
        // count only when the slot holds more than one.
        if (product.count > 1) {
            quantityField.setLabel("Số lượng bán ra (với số tiền:" + product.count + ")");
        } else {
            quantityField.setLabel("Số lượng bán ra");
        }
        quantityField.setString("1");
        moneyField.setString("");
        dongField.setString("");
        return instance;
    }

    public static PriceDialog create(StallScreen owner, ItemSlot product, Listing entry) {
        return showEditEntry(owner, product, entry);
    }

    public static PriceDialog showEditEntry(StallScreen owner, ItemSlot product, Listing entry) {
        instance.setTitle("Đặt lại giá hàng hóa");
        instance.owner = owner;
        instance.product = product;
        instance.entry = entry;
        instance.mode = 2;
        nameItem.setLabel("Tên mặt hàng:" + product.item.name);
        String priceStr = "";
        // The price label comes from the player's slot at entry.slot and falls back to empty when
        // that slot or its item is missing. The fields are prefilled from the listing.
        ItemSlot e = GameContext.session.player.getSlot(entry.slot);
        if (e != null && e.item != null) {
            priceStr = e.item.getPriceText();
        }
        priceItem.setLabel("Item Giá:" + priceStr);
        quantityField.setLabel("Số lượng bán ra (không sửa đổi)");
        quantityField.setString(entry.count + "");
        moneyField.setString(entry.goldCost + "");
        dongField.setString(entry.moneyCost + "");
        return instance;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            boolean inputValid = true;

            // 仅仅进行3个文本框的最低限度的验证。其余的在最后处理时做
            int val1 = parseField(quantityField);
            // Each field is checked for non-numeric text first, and only the first bad field is
            // reported.
            if (val1 == Integer.MAX_VALUE) {
                showMessage("Số lượng các mặt hàng phải có dạng số");
                inputValid = false;
            } else if (parseField(moneyField) == Integer.MAX_VALUE) {
                showMessage("Số tiền phải có dạng số.");
                inputValid = false;
            } else if (parseField(dongField) == Integer.MAX_VALUE) {
                showMessage("Số đồng phải có dạng số.");
                inputValid = false;
            }
            if (inputValid == false) {
                return;
            }
            int count = parseField(quantityField);
            // An empty quantity parses as 0 and is caught here.
            if (count == 0) {
                showMessage("Xin vui lòng nhập số lượng các mặt hàng.");
                return;
            } else if (count < 0) {
                showMessage("Số không thể được.");
                return;
            }
            // 数量不能超过道具栏中的数量
            if (mode == 0 && count > product.count) {
                // In mode 0 the count cannot exceed the slot's count; for example, a slot holding
                // 3 rejects 4. The message differs when the item is equipment.
                boolean bc = product.item == null || !product.item.isEquipment();
                if (bc) {
                    showMessage("không vượt quá số mục:" + this.product.count + ".");
                } else {
                    showMessage("Thiết bị chỉ có thể bán một.");
                }
                return;

            } else if (mode == 2 && count != product.count) {
                // In mode 2 the quantity must equal the slot's count, so only the prices can
                // change.
                showMessage("giá cả không thể thay đổi số lượng các mặt hàng.");
                return;
            }

            // 金额
            if (parseField(moneyField) == 0 && parseField(dongField) == 0) {
                // At least one price must be non-zero. For example, 0 with an empty field is
                // rejected, while 0 with 50 passes.
                showMessage("Xin vui lòng nhập các giá hàng");
                return;
            } else if (parseField(moneyField) < 0 || parseField(dongField) < 0) {
                showMessage("价格不能为负数.");
                return;
            }

            // 全部结束，一切情报输入完毕
            if (mode == 0) {
                // The listing's slot takes the typeId given to showNewItem, and its levelCost is
                // always zero.
                Listing newEntry = new Listing();
                newEntry.itemId = product.item.id;
                newEntry.slot = typeId;
                newEntry.count = (short) parseField(quantityField);// 数量
                //元宝
                newEntry.goldCost = parseField(moneyField);
                newEntry.levelCost = 0;
                //铜钱
                newEntry.moneyCost = parseField(dongField);

                // The slot is updated before addItemToSlots, so the stall receives it with the new
                // count and prices. The returned position becomes the listing index.
                applyToProduct();
                //货物位置 放置在哪一位置。
                newEntry.index = (byte) owner.addItemToSlots(product);

                // 加入摊位列表
                StallScreen.addListing(newEntry);
            } else {
                // Edits update both the slot and the existing listing in place; no new listing is
                // added.
                applyToProduct();
                entry.count = (byte) parseField(quantityField);// 数量
                //元宝
                entry.goldCost = parseField(moneyField);
                entry.levelCost = 0;
                //铜钱
                entry.moneyCost = parseField(dongField);
            }
            // 关闭弹框页面，切换回游戏场景
            MainMIDlet.display.setCurrent(GameCanvas.instance);
        } else if (c == cancelCommand) {
            // 从价格对话中弹出界面，切换回游戏场景
            MainMIDlet.display.setCurrent(GameCanvas.instance);
        }
    }

    /**
     * 设定“数量” ,"金额" 和 "交易货币类型" 到product.
     */
    private void applyToProduct() {
        //货物数量
        product.count = (byte) parseField(quantityField);
        //元宝
        product.item.goldCost = parseField(moneyField);
        // levelCost is always reset to 0 here, matching the listing.
        product.item.levelCost = 0;
        //铜钱
        product.item.moneyCost = parseField(dongField);
    }

    /**
     * 读取TextField中的整数值。如果其值为空串，返回0；无法转换为int值时返回Integer.MAX_VALUE.
     */
    private static int parseField(TextField f) {
        // Whitespace is trimmed first. For example, " 12 " gives 12, "" or null gives 0, and "1a"
        // gives Integer.MAX_VALUE.
        int i = 0;
        if (f.getString() != null && !f.getString().trim().equals("")) {
            try {

                // Parse
                i = Integer.parseInt(f.getString().trim());

            } catch (Exception e) {
                return Integer.MAX_VALUE;
            }
        }
        return i;
    }

    /**
     * The alert is shown for 1500 ms, then the display returns to this form with its values kept.
     */
    private void showMessage(String msg) {
        alert.setString(msg);
        alert.setTimeout(1500);
        MainMIDlet.display.setCurrent(alert, this);
    }
}
