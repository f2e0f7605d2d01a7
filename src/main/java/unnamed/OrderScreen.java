/*
 * Shows a paged list of orders, lets the player open one, and sends search, paging, buy,
 * set-quantity and cancel requests through GameCanvas. Input comes into handleCommand, which
 * branches on the id of the screen that raised it: 116 is this list, 118 its action menu, 122 the
 * filter dialog and 119 the detail dialog. The filter state (type, body part, weapon, rating,
 * quality, sort, keyword, owner) is kept in fields that the search calls read, so those fields
 * must be current before a request is built. Server replies arrive in onMessage, which either
 * removes orders or fills the selected Order and reopens the detail dialog.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import game.main.Action;
import game.main.GameCanvas;
import game.main.GameListener;
import game.main.MainMIDlet;

/**
* 订单主界面 
* 
*/
public final class OrderScreen extends Screen implements CommandListener2, GameListener {
			
	/**
	 * Labels cycled by the filter dialog; each index lines up with the same index in typeCodes, so
	 * index 0 is the entry sent as code -1.
	 */
	private static String[] typeNames = new String[] {
		"T\u1ea5t c\u1ea3", "Thi\u1ebft b\u1ecb", "Props", "V\u1eadt nu\u00f4i"
	};
			
    private static String[] bodyPartNames = new String[] {
        "T\u1ea5t c\u1ea3", "T\u00ecm", "\u0110\u1ea7u", "V\u0169 kh\u00ed", "Mounts", "Vai", "Ng\u1ef1c", "C\u00f4\u0309 tay", "D\u00e2y \u0111ai", 
        "Quay l\u1ea1i", "Ch\u00e2n", "Th\u1ec3 lo\u1ea1i v\u0169 kh\u00ed", "Th\u1eddi trang", "Nh\u00e2\u0303n", "Bu\u0300a"
    };

    private static String[] weaponNames = new String[] {
        "T\u1ea5t c\u1ea3", "G\u01b0\u01a1m", "Con dao", "G\u00e2\u0323y", "Su\u0301ng", "Ch\u00f9y", "C\u00e2y cung", "Qua\u0323t", 
        "T\u1ea7n", "Bao tay", "Vu\u00f4\u0301t", "Th\u1ec3 lo\u1ea1i v\u0169 kh\u00ed"
    };

    /**
     * Each index matches a case in the rating switch in handleCommand, which turns it into the
     * ratingMin/ratingMax pair sent with a search.
     */
    private static String[] ratingRanges = new String[] {
        "T\u1ea5t c\u1ea3", "1\n10", "11\n20", "21\n30", "31\n40", "41\n50", "51\n60"
    };

    private static String[] qualityNames = new String[] {
        "T\u1ea5t c\u1ea3", "Tr\u1eafng v\u00e0 tr\u00ean", "M\u00e0u xanh l\u00e1 c\u00e2y v\u00e0 \u1edf tr\u00ean", "Xanh lam va\u0300 \u01a1\u0309 tr\u00ean", "\u0110o\u0309"
    };

    /**
     * The index into this array is what getSortCode sends, with index 0 sent as -1.
     */
    private static String[] sortNames = new String[] {
        "S\u1eafp x\u1ebfp", "Item Gi\u00e1 t\u0103ng d\u1ea7n", "Item s\u0103\u0301p Gi\u00e1", "T\u0103ng d\u1ea7n hi\u1ebfm", "Hi\u1ebfm d\u1ea7n", "V\u00e2\u0323t ph\u00e2\u0309m t\u0103ng c\u00e2\u0301p", "V\u00e2\u0323t ph\u00e2\u0309m gia\u0309m c\u00e2\u0301p"
    };

    /**
     * Parallel to typeNames; only code 1 enables the body-part row in the filter dialog.
     */
    private byte[] typeCodes = new byte[] { -1, 1, 2, 4 };

    /**
    * 部位代码
    */
    private byte[] bodyPartCodes = new byte[] {
        -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13
    };
    
    /**
    * 武器类型代码
    */
    private byte[] weaponCodes = new byte[] {
        -1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
    };

    /**
    * 评级索引
    */
     private int ratingIndex = 0;
    /**
     * Holds the Order objects shown; its selection is the order acted on by the view, buy,
     * quantity and cancel paths.
     */
    private ItemList itemList = new ItemList();

    
    /**
     * Compared with pageOffset + pendingCount to decide whether the menu offers the next-page
     * entry.
     */
    public int itemCount = 0;
    
    /**
     * Start offset of the shown page; the previous-page request uses this minus 20, clamped at 0.
     */
    public int pageOffset = 0;
    
    /**
     * Number of orders on the current page; added to pageOffset to build the next-page offset,
     * e.g. 20 + 20 = 40, offered only while 40 < itemCount.
     */
    public byte pendingCount = 0;
    /**
     * Both stay 0 when no rating range is picked; otherwise they hold the bounds set by the rating
     * switch, such as 21 and 30 for index 3.
     */
    private byte ratingMin = 0;
    private byte ratingMax = 0;
    
    /**
    * 品质索引
    */

    private byte qualityIndex = 0;

    /**
    * 装备类型索引
    */

    private byte typeIndex = 0;
    
    /**
    * 部位索引
    */
    private byte bodyPartIndex = 0;
    
    /**
    * 武器类型索引
    */
    private byte weaponIndex = 0;
    
    /**
    * 搜索的名字
    */

    private String keyword = "";

    /**
    * 拥有者Id
    */

    private int ownerId = -1;


    /**
    * 排序索引
    */

    private byte sortIndex = 0;
    
    /**
    * 状态
    * 0-all orders
    * 1-putaway list
    * 2-buyback
    */
    public byte mode = 0;
    
    /**
     * Header labels; paint draws tabs[0] at the left and tabs[2] at the right of the header bar.
     */
    private Label[] tabs = new Label[3];
    
    public OrderScreen(byte mode) {
        // 116 becomes this screen's id, which is the case in handleCommand that opens the action
        // menu.
        super(116);
        this.itemCount = 0;
        this.pageOffset = 0;
        this.pendingCount = 0;
        this.mode = mode;
        // The title follows the mode passed in; any value other than 1 or 2 gets the all-orders
        // title.
        if (mode == 1) {
            titleLabel = new Label("Danh s\u00e1ch c\u00e1c l\u00f4 h\u00e0ng", GameContext.textFont);
        } else if (mode == 2) {
            titleLabel = new Label("Mua l\u1ea1i nhi\u00ea\u0300u", GameContext.textFont);
        } else {
            titleLabel = new Label("T\u1ea5t c\u1ea3 c\u00e1c \u0111\u01a1n \u0111\u1eb7t h\u00e0ng", GameContext.textFont);
        }
        tabs[0] = new Label("V\u00e2\u0323t ph\u1ea9m", GameContext.textFont);
        tabs[1] = new Label("S\u1ed1 l\u01b0\u1ee3ng", GameContext.textFont);
        tabs[2] = new Label("Thu\u1ed9c", GameContext.textFont);
        labelA = "Menu";
        labelB = "Quay l\u1ea1i";
        // layout has to run before the listener is set so the list widget is sized and added
        // before any command arrives.
        layout();
        setCommandListener(this);
    }

    public final void layout() {
        // The list is inset by x + 4 on both sides, so with x = 4 it starts at 8 and its width is
        // getWidth() - 16.
        this.itemList.x = x + 4;
        // Places the list below the header row that paint draws at headerHeight, leaving room for
        // one text line plus margins.
        itemList.y = headerHeight + GameContext.textFont.getHeight() + 10;
        itemList.setWidth(getWidth() - (itemList.x << 1));
        // The height leaves space at the bottom for one line of the smaller font plus 4 pixels.
        itemList.setHeight(getHeight() - itemList.y - GameContext.font.getHeight() - 4);
        this.addWidget(itemList);
    }

    public final void addItem(Order order) {
        // Null orders are dropped so later casts of the selection never see a null element added
        // here.
        if (order == null) {
            return;
        }
        itemList.add(order);
    }
    
    /**
     * Linear search by id that removes only the first match and stops; an id that is not present
     * leaves the list unchanged.
     */
    private void removeItemById(int id) {
        for (int i = 0; i < this.itemList.size(); i++) {
            Order obj = (Order) this.itemList.get(i);
            if (obj.id == id) {
                this.itemList.remove(obj);
                return;
            }
        }
    }
    
    /**
     * Draws in layers: background and frame first, then the header bar and its labels, the frame
     * around the list, the widgets, and the title last so it stays on top.
     */
    public final void paint(Graphics g, int x, int y) {
    	this.paintBackground(g);
    	Screen.drawFrame(g);
        int ty = headerHeight;
        g.setColor(995619);
        // The header bar runs from x = 2 to GameCanvas.mode - 2 and is 6 pixels taller than one
        // text line; the outline below is drawn 2 pixels narrower inside it.
        g.fillRect(2, ty, GameCanvas.mode - 4, GameContext.textFont.getHeight() + 6);
        g.setColor(3384181);
        g.drawRect(3, ty, GameCanvas.mode - 4 - 2, GameContext.textFont.getHeight() + 4);
        g.setColor(8955546);
        ty += 3;
        tabs[0].draw(g, x + 10, ty, Graphics.TOP | Graphics.LEFT);
        tabs[2].draw(g, GameCanvas.mode - 4 - 8, ty, Graphics.TOP | Graphics.RIGHT);
        
        // The frame sits 4 pixels outside the list on each side, matching the inset set in layout.
        Draw.drawFrame(g, itemList.x - 4, itemList.y - 4, itemList.getWidth() + 8, itemList.getHeight() + 8, Draw.frameColor);
        
        this.paintWidgets(g, x, y);
        this.paintTitle(g);
    }

    public final void onCommand(Screen screen, Widget widget, int command) {
        handleCommand(screen, widget, command);
    }

    /**
     * Commands 4 and 5 are checked before the screen id because they come from the quantity
     * InputBox, not from a Screen of this class; both first switch the display back to the canvas.
     */
    public final void handleCommand(Screen screen, Widget widget, int command) {
        if (command == 4) {
            MainMIDlet.display.setCurrent(GameCanvas.instance);
            String value = InputBox.getText();
            // Blank input is rejected before parsing; so are text outside the short range (left at
            // 0), zero and more than the bag holds.
            if (value == null || value.trim().length() <= 0) {
                GameCanvas.instance.showMessageDefault("H\u00e3y ki\u1ec3m tra s\u1ed1 l\u01b0\u1ee3ng!");
                return;
            } else {
                short count = 0;
                try {
                    // Text that does not parse, including numbers beyond the short range, leaves
                    // count at 0, which the check below rejects.
                    count = Short.parseShort(value);
                } catch (NumberFormatException e) {
                }
                // The order used is still the list selection from when the quantity box was opened
                // from the detail dialog.
                Order wish = (Order) this.itemList.getSelected();
                // The upper bound is recounted from the player's bag now, because it can change
                // while the input box is open.
                if (count <= 0 || count > GameContext.session.player.countItemsById(wish.item.templateId)) {
                    GameCanvas.instance.showMessageDefault("H\u00e3y ki\u1ec3m tra s\u1ed1 l\u01b0\u1ee3ng!");
                    return;
                }
                // Sends the entered count for the selected order's id; no reply handler is bound
                // for this action here.
                Action action = Action.setQuantity(wish.id, count);
                GameCanvas.instance.sendAction(true, action);
                return;
            }
        } else if (command == 5) {
            MainMIDlet.display.setCurrent(GameCanvas.instance);
            return;
        }
        switch (screen.id) {
            case 116: {
                switch (command) {
                    case 8:
                    case 0: {
                        //打开菜单
                        Vector menuArray = new Vector();
                        // Menu entries are built on the fly, so their positions shift; case 118
                        // therefore matches the selected text, never an index.
                        if (this.pageOffset > 0) {
                            menuArray.addElement("Tr\u01b0\u1edbc");
                        }
                        if (this.itemList.size() > 0) {
                            menuArray.addElement("Xem");
                        }
                        menuArray.addElement("T\u00f4i \u0111ang b\u00e1n tr\u00ean \u0111\u01a1n \u0111\u1eb7t h\u00e0ng g\u1eedi b\u00e1n");
                        menuArray.addElement("\u0110\u1ec3 t\u00f4i mua");
                        menuArray.addElement("T\u00ecm ki\u1ebfm theo \u0111i\u1ec1u ki\u1ec7n");
                        // The next-page entry appears only while the page end is below the total,
                        // e.g. offset 20 + 20 pending < 55 items.
                        if (this.pageOffset + this.pendingCount < this.itemCount) {
                            menuArray.addElement("Ti\u1ebfp theo");
                        }
                        menuArray.addElement("Quay l\u1ea1i");
                        //创建一个选择面板
                        String[] cmds = new String[menuArray.size()];
                        for (int i = 0; i < cmds.length; i++) {
                            cmds[i] = (String) menuArray.elementAt(i);
                        }
                        // Selections from this dialog come back through this listener under screen
                        // id 118.
                        Screen menu = new ChoiceDialog(118, cmds, null, true);
                        menu.setListener(this);
                        menu.show();
                        break;
                    }
                    case 9: {
                        goBack();
                        break;
                    }
                }
                break;
            }
            case 118: {
                ChoiceDialog selected = (ChoiceDialog) screen;
                selected.close();
                String text = selected.getSelectedText();
                // A null text or the back entry just leaves the menu closed.
                if (text != null && !text.equals("Quay l\u1ea1i")) {
                    if (text.equals("Tr\u01b0\u1edbc")) {
                        // Steps back one page of 20; from offset 15 this gives -5, clamped to 0.
                        int offset = this.pageOffset - 20;
                        if (offset < 0) {
                            offset = 0;
                        }
                        // Repeats the current filters with mode, owner 0 and page size 20 so that
                        // only the offset differs from the last search.
                        Action action = Action.search(this.mode, this.ratingMin, this.ratingMax, this.qualityIndex, 0, this.typeCodes[typeIndex], this.bodyPartCodes[this.bodyPartIndex], this.weaponCodes[this.weaponIndex], this.keyword, 0, offset, (byte) 20, this.getSortCode());
                        GameCanvas.instance.sendAction(true, action);
                    } else if (text.equals("Ti\u1ebfp theo")) {
                        // Continues right after the rows now shown, using pageOffset +
                        // pendingCount instead of a fixed step of 20.
                        Action action = Action.search(this.mode, this.ratingMin, this.ratingMax, this.qualityIndex, 0, this.typeCodes[typeIndex], this.bodyPartCodes[this.bodyPartIndex], this.weaponCodes[this.weaponIndex], this.keyword, 0, this.pageOffset + this.pendingCount, (byte) 20, this.getSortCode());
                        GameCanvas.instance.sendAction(true, action);
                    } else if (text.equals("Xem")) {
                        Order order = (Order) this.itemList.getSelected();
                        // An order whose item template id is not -1 already carries its item and
                        // is shown at once; otherwise the full order is fetched and onMessage case
                        // 108 fills the selection and calls showDetail.
                        if (order.item.templateId != -1) {
                            showDetail();
                        } else {
                            Action action = Action.viewOrder(order.id, order.type);
                            // Binding routes the reply for this action back to this screen's
                            // handleEvent.
                            GameContext.bindAction(action, this);
                            GameCanvas.instance.sendAction(true, action);
                        }
                    } else if (text.equals("T\u00f4i \u0111ang b\u00e1n tr\u00ean \u0111\u01a1n \u0111\u1eb7t h\u00e0ng g\u1eedi b\u00e1n")) {
                        // Searches with mode 1 and the player's id as owner, keeping the current
                        // filters and starting at offset 0.
                        Action action = Action.search((byte) 1, this.ratingMin, this.ratingMax, this.qualityIndex, 0, this.typeCodes[typeIndex], this.bodyPartCodes[this.bodyPartIndex], this.weaponCodes[this.weaponIndex], this.keyword, GameContext.session.player.id, 0, (byte) 20, this.getSortCode());
                        GameCanvas.instance.sendAction(true, action);
                    } else if (text.equals("\u0110\u1ec3 t\u00f4i mua")) {
                        // Same as the previous branch, but with mode 2.
                        Action action = Action.search((byte) 2, this.ratingMin, this.ratingMax, this.qualityIndex, 0, this.typeCodes[typeIndex], this.bodyPartCodes[this.bodyPartIndex], this.weaponCodes[this.weaponIndex], this.keyword, GameContext.session.player.id, 0, (byte) 20, this.getSortCode());
                        GameCanvas.instance.sendAction(true, action);
                    } else if (text.equals("T\u00ecm ki\u1ebfm theo \u0111i\u1ec1u ki\u1ec7n")) {
                        //使用条件搜索
                        this.ratingMin = 0;
                        this.ratingMax = 0;
                        this.qualityIndex = 0;
                        this.ratingIndex = 0;
                        this.typeIndex = 0;
                        this.bodyPartIndex = 0;
                        this.weaponIndex = 0;
                        this.keyword = "";
                        this.ownerId = -1;
                        this.sortIndex = 0;
                        //弹出对话框
                        String[] menu = new String[]{
                            "Quay l\u1ea1i",
                            "th\u1ec3 lo\u1ea1i#0000ffT\u1ea5t c\u1ea3#",
                            "#999999t\u00e2\u0301t ca\u0309 theo v\u1ecb tr\u00ed#",
                            "#999999T\u1ea5t c\u1ea3 theo loa\u0323i#",
                            "\u0111\u00e1nh gi\u00e1#0000ffT\u1ea5t c\u1ea3#",
                            "ch\u1ea5t l\u01b0\u1ee3ng#0000ffT\u1ea5t c\u1ea3#",
                            "#0000ffS\u1eafp x\u1ebfp",
                            "OK"
                        };
                        // Parallel to the menu rows: null on the first row only closes the dialog,
                        // 0 on the last row runs the search, and 1 to 6 name the row to cycle in
                        // case 122.
                        Object[] data = new Object[]{
                            null,
                            new Integer(1),
                            new Integer(2),
                            new Integer(3),
                            new Integer(4),
                            new Integer(5),
                            new Integer(6),
                            new Integer(0)
                        };
                        // The filters were reset just before this, so every row label that starts
                        // on its first entry matches the state.
                        Screen dlg = new ChoiceDialog(122, menu, data, true);
                        dlg.setListener(this);
                        dlg.show();
                    }
                }
                break;
            }
            case 122: {
                ChoiceDialog selected = (ChoiceDialog) screen;
                // The text is read before any update so it can be replaced by the new label and
                // sent back to the same row.
                String text = selected.getSelectedText();
                Object obj = selected.getSelectedItem();
                if (obj == null) {
                    selected.close();
                    break;
                }

                // The data value tells the rows apart, because the row labels change each time a
                // row is cycled.
                switch (((Integer) obj).intValue()) {
                    //搜索
                    case 0: {
                        selected.close();
                        // Unlike paging, this search sends ownerId, which is -1 after the reset,
                        // and always starts at offset 0.
                        Action action = Action.search(this.mode, this.ratingMin, this.ratingMax, this.qualityIndex, 0, this.typeCodes[typeIndex], this.bodyPartCodes[this.bodyPartIndex], this.weaponCodes[this.weaponIndex], this.keyword, this.ownerId, 0, (byte) 20, this.getSortCode());
                        GameContext.bindAction(action, this);
                        GameCanvas.instance.sendAction(true, action);
                        break;
                    }
                    //类别
                    case 1: {
                        // update index before
                        int count = typeNames.length;
                        // Wraps around the four types: from index 3, (3 + 1) % 4 gives 0.
                        this.typeIndex = (byte) ((this.typeIndex + 1) % count);
                        text = "th\u1ec3 lo\u1ea1i#0000ff" + typeNames[this.typeIndex];
                        // Only type code 1 turns the body-part row on; in every case the body part
                        // is reset to index 0 so its row label and the value sent agree.
                        if (this.typeCodes[typeIndex] == 1) {
                        	// Trang bị
                        	this.bodyPartIndex = 0;
                        	// Rebuilding data value 2 with a label that has no grey prefix makes
                        	// that row show as active.
                        	selected.addItem("Theo v\u1ecb tr\u00ed#0000ff" + bodyPartNames[this.bodyPartIndex], 2, "");
                        } else {
                        	this.bodyPartIndex = 0;
                        	// For other types the body-part and weapon rows are rebuilt greyed and
                        	// both indexes are zeroed, so the search sends -1 for them.
                        	selected.addItem("#999999Theo v\u1ecb tr\u00ed" + bodyPartNames[this.bodyPartIndex], 2, "");

                        	this.weaponIndex = 0;
                        	selected.addItem("#999999Ph\u00e2n Loa\u0323i theo" + weaponNames[this.weaponIndex], 3, "");
                        }
                        break;
                    }
                    case 2: {
                        // update index before
                        if (this.typeCodes[typeIndex] == 1) {
                            // Cycling the body part only works while the type code is 1; otherwise
                            // text is unchanged and the row is rebuilt as it was.
                            int count = bodyPartNames.length;
                            this.bodyPartIndex++;
                            // Wraps after the last of the 15 names, going back to index 0.
                            if (this.bodyPartIndex == count) {
                                this.bodyPartIndex = 0;
                            }
                            
                            text = "Theo v\u1ecb tr\u00ed#0000ff" + bodyPartNames[this.bodyPartIndex];
                            // Body-part code 2 enables the weapon row; either way the weapon index
                            // goes back to 0 so a stale weapon type is not sent.
                            if (this.bodyPartCodes[this.bodyPartIndex] == 2) {
                            	this.weaponIndex = 0;
                                selected.addItem("Ph\u00e2n lo\u1ea1i#0000ff" + weaponNames[this.weaponIndex], 3, "");
                            } else {
                            	this.weaponIndex = 0;
                            	selected.addItem("#999999Ph\u00e2n Loa\u0323i theo" + weaponNames[this.weaponIndex], 3, "");
                            }
                        }
                        break;
                    }
                    case 3: {
                        // The weapon type can only change while the body-part code is 2; it wraps
                        // at 12 names.
                        if (this.bodyPartCodes[this.bodyPartIndex] == 2) {
                            // update index before
                            int count = weaponNames.length;
                            this.weaponIndex = (byte) ((this.weaponIndex + 1) % count);
                            text = "Ph\u00e2n lo\u1ea1i#0000ff" + weaponNames[this.weaponIndex];
                        }
                    	break;
                    }
                    case 4: {
                        // update index before
                        int count = ratingRanges.length;
                        // ratingIndex is an int, unlike the other byte indexes, and wraps over the
                        // 7 ranges.
                        this.ratingIndex = (this.ratingIndex + 1) % count;
                        text = "\u0111\u00e1nh gi\u00e1#0000ff" + ratingRanges[this.ratingIndex];
                        // update value
                        switch (this.ratingIndex) {
                            case 0: {
                                this.ratingMin = 0;
                                this.ratingMax = 0;
                                break;
                            }
                            case 1: {
                                this.ratingMin = 1;
                                this.ratingMax = 10;
                                break;
                            }
                            case 2: {
                                this.ratingMin = 11;
                                this.ratingMax = 20;
                                break;
                            }
                            case 3: {
                                this.ratingMin = 21;
                                this.ratingMax = 30;
                                break;
                            }
                            case 4: {
                                this.ratingMin = 31;
                                this.ratingMax = 40;
                                break;
                            }
                            case 5: {
                                this.ratingMin = 41;
                                this.ratingMax = 50;
                                break;
                            }
                            case 6: {
                                this.ratingMin = 51;
                                this.ratingMax = 60;
                                break;
                            }
                        }
                        break;
                    }
                    case 5: {
                        // update index before
                        int count = qualityNames.length;
                        // Cycles over the 5 quality labels; the index itself is what the search
                        // sends as the quality.
                        this.qualityIndex = (byte) ((this.qualityIndex + 1) % count);
                        text = "ch\u1ea5t l\u01b0\u1ee3ng#0000ff" + qualityNames[this.qualityIndex];
                        break;
                    }
                    case 6: {
                        // update index before
                        int count = sortNames.length;
                        // Cycles over the 7 sort labels; getSortCode maps index 0 to -1.
                        this.sortIndex = (byte) ((this.sortIndex + 1) % count);
                        text = "#0000ff" + sortNames[this.sortIndex];
                        break;
                    }
                    // Data values outside 0 to 6 close the dialog and skip the row rebuild.
                    default: {
                        selected.close();
                        return;
                    }
                }
                //刷新
                // The row is rebuilt from the updated text with the same data value, so a later
                // press still reaches the same case.
                selected.addItem(text, ((Integer) obj).intValue(), "");
                break;
            }
            case 119: {
                // The dialog is closed before acting, so any message or input box shown below is
                // not hidden under it.
                ChoiceDialog dialog = (ChoiceDialog) screen;
                dialog.close();
                String text = dialog.getSelectedText();
                if (text != null && !text.equals("Quay l\u1ea1i")) {
                    Order order = (Order) this.itemList.getSelected();
                    if (text.equals("Mua")) {
                        // Each check below compares one part of the price with a different player
                        // getter and stops at the first failure.
                        if (order.gold > GameContext.session.player.getSkinCode()) {
                            GameCanvas.instance.showMessageDefault("Ti\u00ea\u0300n kh\u00f4ng \u0111u\u0309,c\u00e2\u0300n" + order.gold + "!");
                            break;
                        }
                        
                        if (order.silver > GameContext.session.player.getHairCode()) {
                            GameCanvas.instance.showMessageDefault("ch\u01b0a \u0111\u1ee7, c\u1ea7n" + order.silver + "!");
                            break;
                        }
                        
                        // The copper charge is 3 percent of gold times 1000 plus the order's
                        // copper times 1.03, with integer division; e.g. gold 2 and copper 500
                        // give 60 + 515 = 575.
                        int copper = order.gold * 1000 * 3/100 + order.copper * 103 / 100;
                        if (copper > GameContext.session.player.getFaceCode()) {
                            GameCanvas.instance.showMessageDefault("\u0110\u1ed3ng kh\u00f4ng \u0111\u1ee7, c\u1ea7n" + copper + "!");
                            break;
                        }
                        
                        // A negative getAgeLimit() blocks the purchase even when every price check
                        // passes.
                        if(GameContext.session.player.getAgeLimit() < 0){
                            GameCanvas.instance.showMessageDefault("Tu\u0301i \u0111a\u0303 \u0111\u00e2\u0300y");
                            break;
                        }
                        
                        Action action = Action.buy(order.id);
                        // The reply to the buy action is routed back to this screen so onMessage
                        // can update the list.
                        GameContext.bindAction(action, this);
                        GameCanvas.instance.sendAction(true, action);
                    } else if (text.equals("S\u1eb5n c\u00f3")) {
                        //查找背包
                        int count = GameContext.session.player.countItemsById(order.item.templateId);
                        if (count <= 0) {
                            GameCanvas.instance.showMessageDefault("\u4f60\u7684\u80cc\u5305\u6ca1\u6709\u6b64\u6536\u8d2d\u7684\u7269\u54c1\uff01");
                            break;
                        }
                        // The InputBox reports back to this screen as command 4 (handled at the
                        // top of handleCommand) or 5.
                        InputBox textBox = InputBox.create(this, "S\u1eb5n c\u00f3", "Nh\u1eadp s\u1ed1 l\u01b0\u1ee3ng (1\n" + count + ")", "", count, TextField.NUMERIC);
                        MainMIDlet.display.setCurrent(textBox);
                    } else if (text.equals("Hu\u0309y \u0110\u1eb7t h\u00e0ng ")) {
                        // The cancel result arrives as action 104, which removes the order by id.
                        Action action = Action.cancelOrder(order.id, order.type);
                        GameContext.bindAction(action, this);
                        GameCanvas.instance.sendAction(true, action);
                    }
                }
                break;
            }
        }
    }
    /**
     * sortIndex always stays within 0 to 6 because of the modulo cycling, so index 0 is the only
     * one that becomes -1 and 1 to 6 are sent unchanged.
     */
    private byte getSortCode() {
        if (this.sortIndex > 0 && this.sortIndex <= 6) {
            return this.sortIndex;
        }
        return -1;
    }

    /**
     * Builds the detail dialog for the selected order: the owner gets a cancel entry, other
     * players get a buy entry for type 1 or a supply entry for type 2.
     */
    private void showDetail() {
        Order wish = (Order) this.itemList.getSelected();
        //创建一个面板显示收购信息
        String[] menu = null;
        if (wish.ownerId == GameContext.session.player.id) {
            //可以取消
            menu = new String[]{
                "Hu\u0309y \u0110\u1eb7t h\u00e0ng ",
                "Quay l\u1ea1i"
            };
        } else {
            if (wish.type == 1) {
                menu = new String[]{
                    "Mua",
                    "Quay l\u1ea1i"
                };
            } else if (wish.type == 2) {
                menu = new String[]{
                    "S\u1eb5n c\u00f3",
                    "Quay l\u1ea1i"
                };
            }
        }
        
        // The text is the order name, its type and quantity, the price parts and then the item
        // description.
        MenuItem detail = new MenuItem();
        detail.append("\u0110\u1eb7t h\u00e0ng:" + wish.name);
        detail.append("\nLo\u1ea1i:");
        if (wish.type == 2) {
            detail.append("Mua l\u1ea1i");
            detail.append("\nS\u1ed1 l\u01b0\u1ee3ng:" + wish.quantity);
            detail.append("\nGi\u00e1 (m\u1ed7i m\u1ee5c):");
        } else if (wish.type == 1) {
            detail.append("Giao nh\u1eadn");
            detail.append("\nS\u1ed1 l\u01b0\u1ee3ng:" + wish.quantity);
            detail.append("\nGi\u00e1 (t\u1ed5ng c\u1ed9ng):");
        }
        
        // Gold is shown only when positive, while copper is always shown for types 1 and 2.
        if (wish.gold > 0) {
            detail.append(GameContext.goldIcon);
            detail.append(wish.gold + "");
        }
        
        if (wish.type == 2) {
            detail.append(GameContext.copperIcon);
            detail.append(wish.copper + "");
        } else if (wish.type == 1) {
            detail.append(GameContext.copperIcon);
            // Type 1 shows the same total copper that the buy path checks, e.g. gold 1 and copper
            // 100 give 30 + 103 = 133; type 2 shows the raw copper.
            int total = wish.gold * 1000 * 3 / 100 + wish.copper * 103 / 100;
		    detail.append(total + "");
        }
        
        detail.append("\n");
        detail.append(wish.item.getDescription());
        //直接弹框
        Screen dlg = new ChoiceDialog(119, null, detail, menu, null, true);
        dlg.setListener(this);
        dlg.show();
    }
    
    /**
     * Dismissed screens are closed through openScreen.
     */
    public final void onDismiss(Screen screen) {
        openScreen(screen);
    }

    public final void openScreen(Screen screen) {
        screen.close();
    }
    
    public final void onShow() {
        GameContext.enter();
    }

    /**
     * GameContext.leave runs only when this is the last screen on the canvas; the title is cleared
     * either way.
     */
    public final void onHide() {
        if (GameCanvas.instance.screenCount() == 1) {
            GameContext.leave();
        }
        this.title = null;
    }

    public final void handleEvent(Action action) {
        onMessage(action);
    }

    /**
     * Replies are matched by action type; any other type is ignored.
     */
    public final void onMessage(Action action) {
        switch (action.type) {
            case 105: {
                // The payload is the id of the order to remove.
                int wid = ((Integer) action.payload).intValue();
                removeItemById(wid);
                break;
            }
            case 108: {
                // The reply fills the currently selected Order in place; if nothing is selected,
                // nothing is read.
                byte[] data = action.data;
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dais = new DataInputStream(bais);
                try {
                    Order wish = (Order) this.itemList.getSelected();
                    //填充数据
                    if (wish == null) {
                        break;
                    }
                    // The read order must follow the reply layout exactly: int id, byte type,
                    // short quantity, three ints for gold, silver and copper, a short item length
                    // with its bytes, int owner id, then a UTF name.
                    wish.id = dais.readInt();
                    wish.type = dais.readByte();
                    wish.quantity = dais.readShort();
                    wish.gold = dais.readInt();
                    wish.silver = dais.readInt();
                    wish.copper = dais.readInt();
                    //道具
                    int len = dais.readShort();
                    // A length of 0 or less leaves the order's current item in place.
                    if (len > 0) {
                        data = new byte[len];
                        dais.readFully(data);
                        wish.item = Item.fromBytes(data);
                    }
                    wish.ownerId = dais.readInt();
                    wish.name = dais.readUTF();
                    // Opening the detail here completes the view request sent from the action
                    // menu.
                    this.showDetail();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Both streams are closed whether or not the read succeeded.
                    Draw.close(bais);
                    Draw.close((InputStream) dais);
                }
                break;
            }
            case 104: {
                // Removes the cancelled order by the id in the payload and then shows the notice.
                removeItemById(((Integer) action.payload).intValue());
                GameContext.showMessage("L\u1ec7nh \u0111\u00e3 b\u1ecb hu\u1ef7!");
                break;
            }
        }
    }
    
    /**
     * Empties and releases the list so its orders are freed when the screen is destroyed.
     */
    public final void onDestroy() {
        if (this.itemList != null) {
            this.itemList.clear();
            this.itemList.release();
        }
    }
}
