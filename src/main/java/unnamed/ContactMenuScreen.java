/*
 * Lists the player's contacts in one of three tabs and turns a selection into a menu of social
 * actions. Showing the screen requests a page of tab 1 or 2 from the server, guarded by busy until
 * onResume clears the list; addContact fills it as entries arrive. Confirming on the list builds a
 * ChoiceDialog whose entries depend on tab, contact status, party state and paging. onChildResult
 * receives the dialog's answer and matches the chosen label text to send actions, open chat or
 * mail, or change page. Created with id 100, the screen instead lets the player pick a gift mail
 * recipient.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.Action;
import game.main.GameCanvas;
import game.main.MainMIDlet;

public final class ContactMenuScreen extends Screen implements CommandListener2 {

    /**
     * Selects the title set in buildTabs and, for 1 and 2, the list type sent to the server; tab 0
     * requests nothing.
     */
    private int tab = 0;
    private ItemList listView = new ItemList();
    /** The same list as listView. */
    private ItemList list = listView;
    /**
     * Set when a page request is started and cleared only by onResume, so repeated onShow calls
     * send a single request.
     */
    private boolean busy = false;
    /**
     * offset is the first entry index of the current page; count is compared with offset +
     * pageSize to decide whether a next page is offered.
     */
    public byte count = 0, offset = 0;
    private byte pageSize = 25;

    // Recipient picker: choosing a friend fills in the gift mail recipient
    public ContactMenuScreen(int currentTab) {
        // Id 100 marks recipient-picker mode for onChildResult; the argument is not read and the
        // tab is always 1.
        super(100);
        tab = 1;
        buildTabs();
        this.backgroundColor = 0x3e342b;
        borderColors = new int[]{0x3e342b, 0x9d8b75, 0x3e342b, 0x766555};
        setSoftKeys("Menu", "Quay lại");
        setCommandListener(this);
    }

    public ContactMenuScreen(byte type) {
        // The given type becomes the tab directly.
        super(66);
        tab = type;
        buildTabs();
        backgroundColor = 0x3e342b;
        borderColors = new int[]{0x3e342b, 0x9d8b75, 0x3e342b, 0x766555};
        setSoftKeys("Menu", "Quay lại");
        setCommandListener(this);
    }

    private void buildTabs() {
        switch (tab) {
            case 0:
                this.title = "Gần đây Liên hệ";                     //Gần đây Liên hệ
                titleLabel = new Label("Gần đây Liên hệ", GameContext.titleFont);
                break;
            case 1:
                this.title = "Bạn của tôi";                         //Bạn của tôi
                this.titleLabel = new Label("Bạn của tôi", GameContext.titleFont);
                break;
            case 2:
                this.title = "Danh sách đen";                       //Danh sách đen
                this.titleLabel = new Label("Danh sách đen", GameContext.titleFont);
                break;
            default:
                // Any other tab gets its number as the title and no title label.
                this.title = tab + "";
                break;
        }
        this.tabBgColor = 0x0f3123;
        this.tabActiveBgColor = 0x0f3123;
        this.tabTextColor = 0xf4cf33;
        this.tabBorderColor = 0x2a9286;
    }

    public final void layout() {
        listView.x = x + inset;
        // The list starts below an offset equal to the number of border colours (4) plus the
        // inset.
        listView.y = borderColors.length + inset;
        // Width leaves the same margin on both sides; height leaves the top margin twice and one
        // font line at the bottom.
        listView.setWidth(getWidth() - (listView.x << 1));
        listView.setHeight(getHeight() - (listView.y << 1) - GameContext.font.getHeight());
        add(listView);
    }

    public final void onShow() {
        openSelected();
    }

    public final void openSelected() {
        Action a;
        if (busy) {
            return;
        }
        // busy is set before the tab check, so on tab 0 nothing is sent but busy stays set until
        // onResume.
        busy = true;
        switch (tab) {
            case 1:
                a = Action.requestContacts((byte) 1, offset, pageSize);
                break;
            case 2:
                a = Action.requestContacts((byte) 2, offset, pageSize);
                break;
            default:
                return;
        }
        GameCanvas.instance.sendAction(true, a);
    }

    public final void onHide() {
    }

    public final void paint(Graphics g, int w, int h2) {
        paintBackground(g);
        paintHeader(g);
        paintChildren(g, w, h2);
        paintSoftKeys(g);
    }

    public final void onResume() {
        // Dropping the old entries and the guard lets the next openSelected fill the list afresh.
        busy = false;
        listView.clear();
    }

    public final void addContact(Actor2 m) {
        // A null contact is ignored.
        if (m == null) {
            return;
        }
        listView.addItem(m);
    }

    private void removeContact(Actor2 m) {
        if (m == null) {
            return;
        }
        listView.removeItem(m);
    }

    /** Same as addContact / findContact (the names Player uses). */
    public final void add(Actor2 m) {
        addContact(m);
    }

    public final Actor2 find(int id) {
        return findContact(id);
    }

    public final Actor2 findContact(int id) {
        MessageCollection c = listView.getItems();
        Actor2 m;
        // Linear scan that returns the first entry whose id matches, or null when none does or the
        // list is empty.
        for (int i = 0; i < c.size(); i++) {
            m = (Actor2) c.elementAt(i);
            if (m != null && m.id == id) {
                return m;
            }
        }
        return null;
    }

    public final void handleKey(int keyCode) {
        // Keys reach the base screen first; keypad 4 and 6 and codes 1000 and 1001 then activate
        // the popup and are passed on to it, which needs popup to be a non-null ContactForm or the
        // cast or call throws.
        super.handleKey(keyCode);
        // left/right keys are forwarded to the contact form
        switch (keyCode) {
            case 52:
            case 54:
            case 1000:
            case 1001:
                ((ContactForm) popup).setActive(true);
                popup.handleKey(keyCode);
                break;
        }
    }

    public final void onCommand(Screen resultScreen, Widget resultWidget, int result) {
        onChildResult(resultScreen, resultWidget, result);
    }

    public final void onChildResult(Screen resultScreen, Widget resultWidget, int result) {
        if (resultScreen == null) {
            return;
        }
        if (resultScreen == this) {
            // Results 0 and 8 from this screen open the menu for the selected contact; 9 goes
            // back.
            switch (result) {
                case 0:
                case 8:
                    ContactForm cf = (ContactForm) popup;
                    // While the contact form is active, confirm belongs to it and no menu opens.
                    if (cf != null && cf.isActive()) {
                        return;
                    }
                    Actor2 m = null;
                    if (listView.getCount() <= 0) {
                        return;
                    }
                    m = (Actor2) listView.getSelected();
                    if (m == null) {
                        return;
                    }
                    // In recipient-picker mode only a two-choice dialog with id 101 is shown,
                    // answered in case 101 below.
                    if (id == 100) {
                        Screen d = new ChoiceDialog(101, new String[]{"Làm cho người nhận", "Quay lại"}, true);    // "Làm cho người nhận", "Quay lại"
                        d.setCommandListener(this);
                        d.show();
                        return;
                    }
                    Vector v = new Vector();
                    // The previous-page entry appears only on tab 1 or 2 past the first page.
                    if (tab != 0 && offset > 0) {
                        v.addElement("Trước");                     // Trước
                    }
                    switch (tab) {
                        case 0:
                            v.addElement("Gửi e-mail");              // Gửi e-mail
                            // Status 1 adds the chat and profile entries; any other status offers
                            // only mail and the list actions.
                            if (m.status == 1) {
                                v.addElement("Gửi tin nhắn");         // Gửi tin nhắn
                                v.addElement("Xem hồ sơ");            // Xem hồ sơ
                            }
                            v.addElement("Thêm bạn bè");           // Thêm bạn bè
                            v.addElement("danh sách đen");        // danh sách đen
                            break;
                        case 1:
                            v.addElement("Gửi e-mail");              // Gửi e-mail
                            if (m.status == 1) {
                                v.addElement("Gửi tin nhắn");         // Gửi tin nhắn
                                v.addElement("Xem hồ sơ");            // Xem hồ sơ
                            }
                            v.addElement("Hủy bỏ bạn bè");            // Hủy bỏ bạn bè
                            v.addElement("danh sách đen");        // danh sách đen
                            break;
                        case 2:
                            v.addElement("Hủy bỏ Danh sách đen"); // Hủy bỏ Danh sách đen
                            break;
                    }
                    // Inviting needs the player to lead a group or be in none; joining needs no
                    // group.
                    if ((GameContext.session.player.isLeader())
                            || (!GameContext.session.player.inGroup())) {
                        v.addElement("Mời vào đội");          // Mời vào đội
                    }
                    if (!GameContext.session.player.inGroup()) {
                        v.addElement("Nhập nhóm");                // Nhập nhóm
                    }
                    // With offset 0, pageSize 25 and count 30 the next-page entry is added since
                    // 25 < 30; at offset 25 it is not.
                    if (tab != 0 && ((offset + pageSize) < count)) {
                        v.addElement("Tiếp theo");
                    }
                    v.addElement("Quay lại");              // Quay lại
                    int size;
                    // Entries keep their order in the array; for tab 1, status 1, no group, offset
                    // 0 and count 30 the menu has nine of them, with the last closing without
                    // action.
                    String[] items = new String[size = v.size()];
                    for (int i = 0; i < size; i++) {
                        items[i] = (String) v.elementAt(i);
                    }
                    Screen menu = new ChoiceDialog(72, items, true);
                    menu.setCommandListener(this);
                    menu.show();
                    break;
                case 9:
                    cancel();
                    break;
            }
            return;
        }
        switch (resultScreen.id) {
            // handle ChoiceDialog
            case 72: {
                ChoiceDialog d = (ChoiceDialog) resultScreen;
                // The contact is read before the dialog closes; each label below must match its
                // text in the menu builder exactly, or the choice falls through and does nothing.
                Actor2 m = (Actor2) listView.getSelected();
                String s = d.getSelectedText();
                d.close();
                if (s == null || s.equals("Quay lại")) {         // Quay lại
                    return;
                }
                if (s.equals("Gửi tin nhắn")) {        // Gửi tin nhắn
                    // Chat and mail both first record the contact through addToMonsterMap, then
                    // open their screen.
                    GameContext.session.player.addToMonsterMap(m);
                    ChatForm f = ChatForm.showFor(this, m.id, m.name);
                    MainMIDlet.display.setCurrent(f);
                    return;
                }
                if (s.equals("Gửi e-mail")) {          // Gửi e-mail
                    GameContext.session.player.addToMonsterMap(m);
                    GameContext.composeMail((Actor2) listView.getSelected());
                    return;
                }
                if (s.equals("Xem hồ sơ")) {         // Xem hồ sơ
                    GameCanvas.instance.showPetById(m.id);
                    return;
                }
                if (s.equals("Thêm bạn bè")) {         // Thêm bạn bè
                    GameCanvas.instance.acceptFriend(m);
                    return;
                }
                if (s.equals("Hủy bỏ bạn bè")) {       // Hủy bỏ bạn bè
                    // The friend is removed from the local map before the server is told, with
                    // list type 1; type 2 below is the blacklist, as in requestContacts.
                    GameContext.session.player.itemMap.removeContact(m);
                    Action a = Action.removeContact((byte) 1, m.id);
                    GameCanvas.instance.sendAction(false, a);
                    return;
                }
                if (s.equals("danh sách đen")) {         // danh sách đen
                    // Blacklisting drops the contact from the friend map and hands it to
                    // GameCanvas to add.
                    GameContext.session.player.itemMap.removeContact(m);
                    GameCanvas.instance.addBlacklistEntry(m);
                    return;
                }
                if (s.equals("Hủy bỏ Danh sách đen")) {        // Hủy bỏ Danh sách đen
                    GameContext.session.player.npcMap.removeContact(m);
                    Action a = Action.removeContact((byte) 2, m.id);
                    GameCanvas.instance.sendAction(false, a);
                    return;
                }
                if (s.equals("Mời vào đội")) {       // Mời vào đội
                    Action a = Action.inviteToParty(m.id);
                    GameCanvas.instance.sendAction(false, a);
                    GameContext.showNotice("Bạn được mời#ffff00" + m.name + "#Tham gia nhóm!");
                    return;
                }
                if (s.equals("Nhập nhóm")) {              // Nhập nhóm

                    Action a = Action.requestJoinParty(m.id);
                    GameCanvas.instance.sendAction(false, a);
                    GameContext.showNotice("Đã gửi lời mời tham gia#ffff00" + m.name + "#Nhóm!");     // Đã gửi lời mời tham gia,Nhóm!
                    return;
                }

                Action a;
                if (s.equals("Trước")) {
                    switch (tab) {
                        case 1:
                            GameContext.session.player.itemMap.list.resetScroll();
                            GameContext.session.player.itemMap.list.clear();
                            // Paging clears the matching map's shared list and requests the
                            // neighbouring page, without changing offset here; the sum is cast to
                            // byte, so 125 + 25 wraps to -106.
                            a = Action.requestContacts((byte) 1, (byte) (offset - pageSize), pageSize);
                            break;
                        case 2:
                            GameContext.session.player.npcMap.list.resetScroll();
                            GameContext.session.player.npcMap.list.clear();
                            a = Action.requestContacts((byte) 2, (byte) (offset - pageSize), pageSize);
                            break;
                        default:
                            return;
                    }
                    GameCanvas.instance.sendAction(true, a);
                    return;
                }                          // Trước
                if (s.equals("Tiếp theo")) {
                    switch (tab) {
                        case 1:
                            GameContext.session.player.itemMap.list.resetScroll();
                            GameContext.session.player.itemMap.list.clear();
                            a = Action.requestContacts((byte) 1, (byte) (offset + pageSize), pageSize);
                            break;
                        case 2:
                            GameContext.session.player.npcMap.list.resetScroll();
                            GameContext.session.player.npcMap.list.clear();
                            a = Action.requestContacts((byte) 2, (byte) (offset + pageSize), pageSize);
                            break;
                        default:
                            return;
                    }
                    GameCanvas.instance.sendAction(true, a);
                    return;
                }
                // An unmatched label ends here with no action.
                break;
            }
            // handle ChoiceDialog
            case 101: {
                ChoiceDialog d = (ChoiceDialog) resultScreen;
                // The dialog is closed before its text is read, unlike case 72.
                d.close();
                String s = d.getSelectedText();
                if (s == null || s.equals("Quay lại")) {        // Quay lại
                    return;
                }
                Actor2 m;
                m = (Actor2) listView.getSelected();
                if (m == null) {
                    return;
                }
                // Copies the contact's id and name into the shared gift mail and its recipient
                // field, then closes the top screen.
                GiftMailForm.mail.level = m.id;
                GiftMailForm.mail.title = m.name;
                GiftMailForm.setRecipient(m.name);
                GameCanvas.instance.topScreen().close();
                break;
            }
        }
    }

    public final void onDismiss(Screen screen) {
        // When this screen is dismissed only its popup closes; any other screen is closed itself.
        if (screen == this) {
            screen.popup.close();
        } else {
            screen.close();
        }
    }

    /** Same as goBack. */
    public final void cancel() {
        goBack();
    }
}
