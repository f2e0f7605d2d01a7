/*
 * A chat channel tab placed inside a popup chat window, holding a message list capped at 20 lines
 * and a send button. The OK command opens a ChatForm for the tab's channel, or builds a context
 * menu (ChoiceDialog id 65) about the selected message's sender. Menu picks come back through
 * onCommand to onContextMenu, which sends friend, blacklist or team actions, opens a private chat,
 * or lists attachments in dialog id 73. Picking an attachment shows its text from
 * ChatMessage.attachmentCache or sends an Action to request it. The cache is cleared when dialog
 * 73 closes or back is chosen. showLines fills the tabs from GameContext.chatLines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.main.Action;
import game.main.GameCanvas;
import game.main.MainMIDlet;

/**
 * The tab registers itself as its own command listener, so its soft keys arrive in onCommand with
 * pScr == this.
 */
public final class QuestListScreen extends Screen implements CommandListener2 {

    public int tabIndex = 0;
    public static ChatForm chatScreen = null;
    private String title = null;
    private ItemList messageList = new ItemList();
    private ActionButton sendButton = null;
    /**
     * Cap on list size; addMessage drops the oldest line once this many are held.
     */
    private int maxMessages = 20;

    public QuestListScreen(int pTabIndex, String pTitle) {
        // 63 is this screen's id; the tab icon comes from GameContext.talkIcons at the tab index,
        // so pTabIndex must be a valid index there.
        super(63);
        tabIndex = pTabIndex;
        title = pTitle;
        tabImage = GameContext.talkIcons[pTabIndex];
        activeTabImage = tabImage;
        super.title = pTitle;
        backgroundColor = 4076587;
        sendButton = new ActionButton();
        setCommands("Gửi", "Quay lại");
        borderColors = new int[]{4076587, 10324853, 4076587, 7759189};
        attach(this);
    }

    public final void layout() {
        layoutWidgets();
    }

    public final void layoutWidgets() {
        messageList.fillColor = 10132122;
        // The list is inset by the number of border colours (4 in this array), so it starts 4
        // pixels in and is 8 pixels narrower than the tab.
        messageList.x = borderColors.length;
        messageList.y = borderColors.length;
        messageList.setWidth(getWidth() - 2 * messageList.x);
        // Space for the soft-key strip is taken off the height; both arguments of Math.max are the
        // same image height.
        messageList.setHeight(getHeight() - 2 * messageList.y - Math.max(GameContext.softkeyImage.getHeight(), GameContext.softkeyImage.getHeight()));
        addWidget(messageList);
        sendButton.focusable = true;
        // Width is estimated from the width of 'W' times the prompt's character count, plus 8
        // pixels of padding.
        sendButton.setWidth(GameContext.textFont.charWidth('W') * "Bấm nút OK để gửi tin nhắn".length() + 8);
        sendButton.setHeight(GameContext.textFont.getHeight() + 8);
        sendButton.x = (getWidth() - sendButton.getWidth()) / 2;
        // Places the button below the list, offset by half the height not used by the list minus
        // half the button's height.
        sendButton.y = messageList.y + messageList.getHeight() + (getHeight() - messageList.getHeight()) / 2 - sendButton.getHeight() / 2;
        addWidget(sendButton);
    }

    public final void update() {
        super.update();
        // blink the send button while it has focus
        if (sendButton.isFocused()) {
            // The colour flips every 8 frames over a 16-frame cycle.
            sendButton.color = frameCounter % 16 < 8 ? 995618 : 1993044;
        }
    }

    public final void paint(Graphics g, int pX, int pY) {
        paintBackground(g);
        Widget.drawFrame(g, borderColors, pX, pY, getWidth(), getHeight() - GameContext.softkeyImage.getHeight());
        paintWidgets(g, pX, pY);
        paintCommands(g);
    }

    public final void keyPressed(int keyCode) {
        Widget selW = getFocused();
        // Focus moves to the list before super.keyPressed runs, so the base class handles this key
        // with the list focused.
        if (selW == sendButton && (keyCode == 50 || keyCode == 1002)) {
            messageList.requestFocus();
        }
        super.keyPressed(keyCode);
        // These key codes go to the popup window after its focus is forced on, so they act on the
        // window rather than on this tab.
        switch (keyCode) {
            case 1000:
            case 1001:
            case 52:
            case 54:
                ((ContactForm) popup).setFocused(true);
                popup.handleKey(keyCode);
                return;
        }
    }

    public final void onCommand(Screen pScr, Widget pWid, int pID) {
        Screen menu;
        Vector items;
        Vector values;
        if (pScr == this) {
            switch (pID) {
                case 0:
                    // Tab index 7 never opens a channel ChatForm; on it, or when the list has
                    // focus, OK acts on the selected message.
                    if (tabIndex != 7 && sendButton.isFocused()) {
                        chatScreen = ChatForm.forChannel(this, tabIndex);
                        MainMIDlet.display.setCurrent(chatScreen);
                    } else {
                        ChatMessage msg;
                        // Only senders with an id above 10000 get a context menu.
                        if ((msg = (ChatMessage) messageList.getSelected()) != null && msg.senderId > 10000) {
                            int id = msg.senderId;
                            items = new Vector();
                            values = new Vector();
                            items.addElement("Thông tin phụ kiện");
                            values.addElement(msg);
                            if (id != GameContext.session.player.id) {
                                items.addElement("Chat riêng");
                                items.addElement("dữ liệu");
                                items.addElement("Thêm bạn bè");
                                items.addElement("danh sách đen");
                                // The invite entry needs the player to be a leader or not in a
                                // group; the join entry needs no group.
                                if (GameContext.session.player.isLeader() || !GameContext.session.player.inGroup()) {
                                    items.addElement("Mời vào đội");
                                }

                                if (!GameContext.session.player.inGroup()) {
                                    items.addElement("Nhập nhóm");
                                }
                            }

                            items.addElement("Quay lại");

                            // Starts at 1 because the first value is already added; every label
                            // then maps to the same message, so onContextMenu gets the message
                            // whatever is chosen.
                            for (int i = 1; i < items.size(); i++) {
                                values.addElement(msg);
                            }

                            Screen screen;
                            (screen = new ChoiceDialog(65, items, values, true)).attach(this);
                            screen.show();
                        }
                    }

                    return;
                case 8:
                    if (tabIndex != 7) {
                        chatScreen = ChatForm.forChannel(this, tabIndex);
                        MainMIDlet.display.setCurrent(chatScreen);
                    }

                    return;
                case 9:
                    goBack();
                default:
                    return;
            }
        } else {
            switch (pScr.id) {
                // 65 is the context menu and 73 the attachment list, both opened by this tab with
                // itself attached.
                case 65:
                    onContextMenu((ChoiceDialog) pScr);
                    return;
                case 73:
                    menu = pScr;
                    Object selected;
                    // The back entry carries a null value, so choosing it clears the cache and
                    // closes the list.
                    if ((selected = ((ChoiceDialog) menu).getSelectedItem()) == null) {
                        ChatMessage.attachmentCache.clear();
                        menu.close();
                        return;
                    }

                    // Each attachment value is a pair: element 0 is cast to a byte for the Action,
                    // and element 1 is the cache key.
                    int[] params = (int[]) selected;
                    // A cached attachment is shown at once in an OK dialog, with no request sent.
                    if (ChatMessage.attachmentCache.containsKey(new Integer(params[1]))) {
                        MenuItem message = (MenuItem) ChatMessage.attachmentCache.get(new Integer(params[1]));
                        ChoiceDialog dialog = new ChoiceDialog(pID, message, new String[]{"OK"}, true);
                        GameCanvas.instance.showWindow(dialog);
                        return;
                    }

                    // Uncached attachments are requested from the server.
                    Action action = Action.fromAttachment((byte) params[0], params[1]);
                    GameCanvas.instance.sendAction(true, action);
                default:
            }
        }
    }

    private void onContextMenu(ChoiceDialog menu) {
        // The menu is closed first; its selected text and value are still read afterwards.
        menu.close();
        String menuLabel = menu.getSelectedText();
        ChatMessage chatData = (ChatMessage) menu.getSelectedItem();
        // Back, no selection or no message all clear the attachment cache and do nothing else.
        if (menuLabel == null || menuLabel.equals("Quay lại") || chatData == null) {
            ChatMessage.attachmentCache.clear();
            return;
        }

        if (menuLabel.equals("Thông tin phụ kiện")) {
            if (chatData.attachments == null) {
                GameCanvas.instance.showMessageDefault("Không có file đính kèm");
                return;
            }

            int count;
            // One extra slot holds the back entry; with 2 attachments the arrays have 3 entries,
            // and index 2 is "Quay lại" with a null value.
            String[] attachmentLabels = new String[(count = chatData.attachments.length) + 1];
            Object[] attachmentValues = new Object[count + 1];

            for (int i = 0; i < count; ++i) {
                attachmentLabels[i] = chatData.attachmentNames[i];
                attachmentValues[i] = chatData.attachments[i];
            }

            attachmentLabels[chatData.attachments.length] = "Quay lại";
            attachmentValues[chatData.attachments.length] = null;
            Screen dialog;
            (dialog = new ChoiceDialog(73, "Xem file đính kèm",
                    null, attachmentLabels, attachmentValues,
                    "Quay lại", "Quay lại",
                    true)).attach(this);
            dialog.show();
            return;
        }

        // The friend and blacklist branches skip the player's own id.
        if (menu.getSelectedText().equals("dữ liệu")) {
            GameCanvas.instance.showPetById(chatData.senderId);
            return;
        }

        int id;
        if (menu.getSelectedText().equals("Thêm bạn bè")) {
            if ((id = chatData.senderId) != GameContext.session.player.id) {
                GameCanvas.instance.addFriend(id);
            }

            return;
        }

        if (menu.getSelectedText().equals("danh sách đen")) {
            if ((id = chatData.senderId) != GameContext.session.player.id) {
                GameCanvas.instance.addToBlacklist(id);
            }

            return;
        }

        if (menuLabel.equals("Chat riêng")) {
            chatScreen = ChatForm.forPlayer(this, chatData.senderId, chatData.senderName);
            MainMIDlet.display.setCurrent(chatScreen);
            return;
        }

        // Team requests send an Action and show a notice built around the sender's name.
        if (menuLabel.equals("Mời vào đội")) {
            Action action;
            GameCanvas.instance.sendAction(false, action = Action.inviteToTeam(chatData.senderId));
            GameContext.showInfo(new StringBuffer().append("Bạn được mời#ffff00").append(chatData.senderName).append("#Tham gia nhóm!").toString());
        } else if (menuLabel.equals("Nhập nhóm")) {
            Action action;
            GameCanvas.instance.sendAction(false, action = Action.requestJoinTeam(chatData.senderId));
            GameContext.showInfo(new StringBuffer().append("Đã gửi lời mời tham gia nhóm#ffff00").append(chatData.senderName).append("#Nhóm!").toString());
        }
    }

    public final void onDismiss(Screen pScr) {
        onClose(pScr);
    }

    public final void onClose(Screen pScr) {
        // Closing dialog 73 clears the cache and then falls through to the shared close logic.
        switch (pScr.id) {
            case 73:
                ChatMessage.attachmentCache.clear();
            default:
                // For the tab itself, the enclosing popup window is closed; any other screen
                // closes itself.
                if (pScr == this) {
                    pScr.popup.close();
                } else {
                    pScr.close();
                }
        }
    }

    /**
     * Puts received chat lines (GameContext.chatLines) into the tabs of the open chat window: every
     * line of each tab's channel (line null, when the window opens) or the one new line.
     */
    public static void showLines(Screen window, ChatMessage line) {
        for (int i = 0; window != null && i < window.widgets.size(); i++) {
            QuestListScreen tab = (QuestListScreen) window.widgets.elementAt(i);
            // Stored lines are keyed by the tab index boxed as a Byte; a missing entry adds
            // nothing.
            Vector lines = (Vector) GameContext.chatLines.get(new Byte((byte) tab.tabIndex));
            // With no single line given, each tab receives every stored line of its channel.
            for (int k = 0; line == null && lines != null && k < lines.size(); k++) {
                tab.addMessage((ChatMessage) lines.elementAt(k));
            }
            // A single line goes only to the tab whose index equals its channel.
            if (line != null && line.channel == tab.tabIndex) {
                tab.addMessage(line);
            }
        }
    }

    public final void addMessage(ChatMessage msg) {
        if (msg != null) {
            // At 20 held messages, index 0 is removed first, so the 21st message replaces the
            // oldest.
            if (messageList.getCount() >= maxMessages) {
                messageList.removeAt(0);
            }

            messageList.add(msg);
            // Wrapped to the list width minus 4 pixels, after the message is added.
            msg.wrap(messageList.getWidth() - 4);
            // Selecting the last entry keeps the newest message in view.
            messageList.setSelectedIndex(messageList.getCount() - 1);
        }
    }

    public final String toString() {
        // Produces the title, the count in brackets and then one message per line.
        String str = new StringBuffer().append("").append(title).append("[").append(messageList.getCount()).append("]:\n").toString();
        MessageCollection msgs = messageList.getItems();

        for (int i = 0; i < msgs.size(); i++) {
            str = new StringBuffer().append(str).append(msgs.elementAt(i).toString()).append("\n").toString();
        }

        return str;
    }

    public final void clearMessages() {
        messageList.clear();
    }

    public final void onShow() {
        onEnter();
    }

    public final void onEnter() {
        // Calls the base onShow directly, because onShow here leads back to this method.
        super.onShow();
        // Gives the enclosing window this tab's title each time the tab is shown.
        popup.titleLabel = new Label(title, GameContext.textFont);
    }
}
