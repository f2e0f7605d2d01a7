/*
 * Shows a game menu as a grid of text buttons and carries out what the player picks. The first
 * constructor builds four fixed label grids and shows the main one. Choosing "Nhân vật", "Xã hội"
 * or "Hệ thống" swaps the grid in place through setItems, which clears the widgets and lays out
 * new buttons; dismissing a sub-grid brings back the main grid. Other entries open screens,
 * dialogs or input boxes, or send actions through GameCanvas, and most of those dialogs report
 * back to onMenuAction, which routes by action code and dialog id. The items field holds the grid
 * on show, and layout, painting, key handling and dismissal all compare it by reference with the
 * four grids.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import game.main.Action;
import game.main.GameCanvas;
import game.main.GameListener;
import game.main.MainMIDlet;

/**
 * The screen registers itself as listener for its own buttons and for most dialogs and input boxes
 * it opens, so their results all arrive in onMenuAction and are told apart there by action code
 * and screen id.
 */
public final class GameMenuScreen
        extends Screen
        implements ActionListener, CommandListener2, GameListener
{
    /**
     * Horizontal gap between columns in pixels; paint also uses it as the frame's padding around
     * the grid.
     */
    private int itemGap = 8;
    /**
     * Vertical gap between rows in pixels; paint also uses it to place the title lines above the
     * grid.
     */
    private int rowGap = 5;
    /**
     * Button height; the button width is fixed at 50 in both layoutItems and paint, so the two
     * must change together.
     */
    private final int itemHeight = Draw.lineHeight + 8;
    /**
     * Packed RGB colours copied onto each button that layoutItems builds; changing them later has
     * no effect until the grid is laid out again.
     */
    private int backgroundColor = 2841186;
    private int borderColor = 930875;
    private int textColor = 16503395;
    private int highlightColor = 16503395;
    private int[] buttonColors = {5683597, 1713691};
    /**
     * Toggles for paint: the framed panel behind the grid and the currency panel below it, which
     * is only drawn while the main grid is showing.
     */
    public boolean drawFrame = true;
    public boolean showTabs = true;
    /**
     * Texts built once in the first constructor from the player's getSkinCode, getHairCode and
     * getFaceCode values, drawn beside the three icons under the main grid; the constructor that
     * takes a grid leaves them null, which paint's null checks allow.
     */
    private Label coinLabel;
    private Label goldLabel;
    private Label diamondLabel;
    /**
     * Top-left corner of the grid, set by layoutItems and read by paint to place the frame and the
     * currency panel; stays 0 if no layout has run.
     */
    private int startX = 0;
    private int startY = 0;
    /**
     * Player captured when the screen is built; some branches read GameContext.session.player
     * directly instead.
     */
    private Player player = GameContext.session.player;
    /**
     * Grid now on show. Layout, painting, key handling and restoreMenu compare it by identity with
     * the four grids below, so an equal but different array would match none of them.
     */
    private String[][] items;
    private String[][] mainMenuItems;
    private String[][] characterItems;
    private String[][] socialItems;
    private String[][] systemItems;
    /**
     * Guide lists from the first constructor; null means no guidance. layoutItems uses
     * enabledNames to select and focus entries and disabledNames as the set left open.
     */
    private Vector enabledNames = null;
    private Vector disabledNames = null;
    /**
     * When false, keyPressed accepts only the guided key and -6; nothing in this class sets it
     * back to true.
     */
    private boolean inputEnabled = true;
    /**
     * Fixed title drawn above a sub-grid, separate from the subtitle that setTitle replaces.
     */
    private Label titleLabel = new Label("Menu chính", GameContext.font);
    /**
     * Currency type for the amount typed in the exchange box: -1 until dialog 163 sets 1 or 2,
     * then sent with the amount when the input box returns under the "Nạp tiền" entry.
     */
    private byte tradeType = -1;

    public GameMenuScreen(Vector enabled, Vector disabled)
    {
        super(39, true);
        setTitle("Menu chính");
        enabledNames = enabled;
        disabledNames = disabled;
        // Appending an empty string through a StringBuffer turns the code value into text whatever
        // its type.
        coinLabel = new Label(new StringBuffer().append(GameContext.session.player.getSkinCode()).append("").toString(), GameContext.font);
        goldLabel = new Label(new StringBuffer().append(GameContext.session.player.getHairCode()).append("").toString(), GameContext.font);
        diamondLabel = new Label(new StringBuffer().append(GameContext.session.player.getFaceCode()).append("").toString(), GameContext.font);
        // Four rows of three give 12 entries, matching the 12 shortcut keys (1-9, '*', '0', '#');
        // the sub-grids hold 9 or 12 cells, and empty strings still become buttons that
        // onMenuAction ignores when activated.
        mainMenuItems = new String[][]{{"Thiết bị", "Nhân vật", "Xã hội"}, {"Túi", "Vật nuôi", "nội hóa"}, {"Nhiệm vụ", "Hoạt động", "Hệ thống"}, {"Nạp tiền", "Trợ giúp", "Mall"}};
        characterItems = new String[][]{{"Thiết bị", "Tài sản", "Chữ ký"}, {"Kỹ năng", "Gian hàng", "nội hóa"}, {"Nhận", "", ""}};
        socialItems = new String[][]{{"Chat", "E-mail", "Bạn bè"}, {"Nhóm", "", ""}, {"", "", ""}};
        systemItems = new String[][]{{"bộ", "Làm mới", "Dịch vụ khách hàng"}, {"Bản đồ", "Liên kết", "Giao dịch"}, {"Thiết lập lại", "Trợ giúp", "Ra"}, {"Khóa", "Các phím tắt", ""}};
        // Runs only after the guide lists and all four grids are assigned, since layoutItems reads
        // the lists and compares items with socialItems.
        setItems(mainMenuItems);
        setCommands("OK", "Quay lại");
        setCommandListener(this);
    }

    /**
     * No guide lists, so layoutItems neither selects nor greys out anything beyond the level
     * locks.
     */
    public GameMenuScreen()
    {
        this(null, null); }

    /**
     * Shows a caller-supplied grid without building the four built-in grids, the currency labels,
     * a title or a command listener; layout runs without clearing widgets first, so it expects a
     * screen with no buttons yet.
     */
    public GameMenuScreen(String[][] items) {
        super(39, true);
        this.items = items;
        layoutItems();
        setCommands("OK", "Quay lại");
    }

    /** Same as setFocus(int). */
    public final void focusIndex(int i) {
        setFocus(i);
    }

    /**
     * Picks a hint that matches the guided key in keyPressed: with pointNoticeShown or
     * phaseNoticeShown the guided key is '2', which is "Nhân vật" at index 1; in the tutorial it
     * is '1' ("Thiết bị", index 0); with kitNoticeShown it is '4' ("Túi", index 3). With no flag
     * set, no hint is shown.
     */
    public final void showActionHint()
    {
        if ((!player.pointNoticeShown) && (!player.phaseNoticeShown))
        {
            if (player.inTutorial)
            {
                GameCanvas.instance.showHint("Thiết bị bấm Options");
            }
            else if (player.kitNoticeShown)
            {
                GameCanvas.instance.showHint("lựa chọn gói");
            }
        }
        else
        {
            GameCanvas.instance.showHint("Nhấn ký tự lựa chọn");
        }
    }

    /**
     * Builds one button per cell and then applies the guide lists, in two passes so that focus and
     * greying index into buttons that already exist.
     */
    public final void layoutItems()
    {
        // An empty grid or an empty first row leaves the screen untouched; every row is assumed to
        // have the same length as row 0.
        if ((items == null) || (items.length <= 0) || (items[0].length <= 0)) {
            return;
        }
        // Centres the grid across the width. With width 240 and 3 columns of 50 and gaps of 8:
        // (240 - 150 - 16) / 2 = 37.
        startX = ((getWidth() - 50 * items[0].length - itemGap * (items[0].length - 1)) / 2);

        // Places the grid a third of the way down the free height. With height 320,
        // Draw.lineHeight 16 (itemHeight 24), rowGap 5 and 4 rows: (320 - 96 - 15) / 3 = 69.
        startY = ((getHeight() - itemHeight * items.length - rowGap * (items.length - 1)) / 3);

        // Empty labels still get a button, so widget index = row * columns + col, which the second
        // pass, the shortcut keys and the arrow-key arithmetic rely on.
        for (int row = 0; row < items.length; row++) {
            for (int col = 0; col < items[row].length; col++) {
                ActionButton button = new ActionButton();
                button.backgroundColor = backgroundColor;
                button.borderColor = borderColor;
                button.textColor = textColor;
                button.highlightColor = highlightColor;
                button.focusColors = buttonColors;
                button.colors = buttonColors;
                button.setLabel(new Label(items[row][col], GameContext.font));
                // Cell position from the top-left corner; with startX 37 and itemGap 8, column 2
                // sits at 37 + 58 * 2 = 153.
                button.x = (startX + (50 + itemGap) * col);
                button.y = (startY + (itemHeight + rowGap) * row);
                button.setWidth(50);
                button.setHeight(itemHeight);
                addWidget(button);

                // Below level 16 some entries stay locked until their level or account state allows them
                String text = items[row][col];
                // Level locks apply only below level 16 and each branch matches one label. Example
                // at level 7: "Nhân vật" and "Vật nuôi" are open, "nội hóa" is locked, and "Trợ
                // giúp" (in both the main and system grids) is locked unless the player has a
                // guild.
                if ((text != null) && (!text.equals("")) && (player.level < 16)) {
                    if (text.equals("Nhân vật")) {
                        if (player.level < 2) {
                            button.enabled = false;
                        }
                    } else if (text.equals("Vật nuôi")) {
                        if (player.level < 5) {
                            button.enabled = false;
                        }
                    } else if (text.equals("Trợ giúp")) {
                        if ((!player.hasGuild()) && (player.level < 10)) {
                            button.enabled = false;
                        }
                    } else if (text.equals("nội hóa")) {
                        if (player.level < 10) {
                            button.enabled = false;
                        }
                    } else if ((!text.equals("Nạp tiền")) && (!text.equals("Mall"))) {
                        if (Player.isTrialAccount() && (items == socialItems)) {
                            if (!text.equals("Chat")) {
                                button.enabled = false;
                            }
                        } else if ((text.equals("Hoạt động") || text.equals("Gian hàng")) && (!Player.isShopOpen())) {
                            button.enabled = false;
                        }
                    } else if (Player.isTrialAccount()) {
                        button.enabled = false;
                    }
                }
            }

        }

        // Second pass over the fresh buttons; the index check skips cells when fewer widgets exist
        // than the grid implies.
        int total = getWidgetCount();
        for (int row = 0; row < items.length; row++) {
            for (int col = 0; col < items[row].length; col++) {
                // Example: row 2, column 1 of a 3-column grid gives index 7.
                int index = row * items[row].length + col;
                if (index < total) {
                    ActionButton button = (ActionButton)getWidget(index);
                    String text = items[row][col];
                    boolean enabled = false;
                    if ((enabledNames != null) && (!enabledNames.isEmpty()) && (text != null)) {
                        for (int m = 0; m < enabledNames.size(); m++) {
                            String name = (String)enabledNames.elementAt(m);
                            if (name.equals(text)) {
                                enabled = true;
                                break;
                            }
                        }
                    }

                    // Names in enabledNames are shown selected and focused (the guided key fires the
                    // focus). A guide's disabledNames are the entries it leaves open: the rest is greyed.
                    if (enabled) {
                        button.setSelected(true);
                        button.refresh();
                        // When several labels are listed, focus ends on the last matching cell in
                        // grid order.
                        focusIndex(index);
                    }
                    // The flag is reused and from here means "listed in disabledNames".
                    enabled = false;
                    if ((disabledNames != null) && (!disabledNames.isEmpty()) && (text != null)) {
                        for (int k = 0; k < disabledNames.size(); k++) {
                            String name = (String)disabledNames.elementAt(k);
                            if (name.equals(text)) {
                                enabled = true;
                                break;
                            }
                        }
                    }

                    // A non-null but empty disabledNames greys out every button; a null list greys
                    // out nothing extra.
                    if (!enabled && disabledNames != null) {
                        markDisabled(button);
                    }
                }
            }
        }
    }

    /**
     * Turns on the guided-key filter in keyPressed.
     */
    public final void disableInput(boolean flag)
    {
        inputEnabled = false;
    }

    /**
     * Draws in layers: the frame, then the currency panel, then the titles, then the buttons, then
     * the shortcut badges on top, then the footer.
     */
    public final void paint(Graphics g, int w, int h)
    {
        if (drawFrame)
        {
            // The frame reaches itemGap - 2 beyond the grid. With 3 columns and gaps of 8, width =
            // 58 * 3 + 8 - 4 = 178 against a grid of 166, so 6 pixels show on each side.
            drawFrame(g, panelColor, startX - itemGap + 2, startY - itemGap + 2, (50 + itemGap) * items[0].length + itemGap - 4, (itemHeight + rowGap) * items.length + itemGap - 2);
        }

        if ((showTabs) && (items == mainMenuItems))
        {
            int labelHeight = Draw.lineHeight - 5;
            // Reduces to startY + rows * (itemHeight + rowGap) + 8, which puts the panel 8 pixels
            // below the bottom edge of the frame.
            int tabY = startY - itemGap + 2 + (itemHeight + rowGap) * items.length + itemGap - 2 + 8;
            int frameWidth = (50 + itemGap) * items[0].length + itemGap - 4;
            // Three label rows, each Draw.lineHeight - 5 tall, one per icon and label pair.
            drawFrame(g, panelColor, startX - itemGap + 2, tabY, frameWidth, labelHeight * 3);

            g.setColor(16043827);
            // Icons are centred at one eighth of the panel width (anchor 3 is HCENTER|VCENTER),
            // and labels start at half the width (anchor 6 is VCENTER|LEFT).
            g.drawImage(GameContext.goldIcon, startX - itemGap + 2 + frameWidth / 8, tabY + labelHeight / 2, 3);
            if (coinLabel != null) coinLabel.draw(g, startX - itemGap + 2 + frameWidth / 2, tabY + labelHeight / 2, 6);
            tabY += labelHeight;
            g.drawImage(GameContext.silverIcon, startX - itemGap + 2 + frameWidth / 8, tabY + labelHeight / 2, 3);
            if (goldLabel != null) goldLabel.draw(g, startX - itemGap + 2 + frameWidth / 2, tabY + labelHeight / 2, 6);
            tabY += labelHeight;
            g.drawImage(GameContext.copperIcon, startX - itemGap + 2 + frameWidth / 8, tabY + labelHeight / 2, 3);
            if (diamondLabel != null) diamondLabel.draw(g, startX - itemGap + 2 + frameWidth / 2, tabY + labelHeight / 2, 6);
        }

        // Baseline for the title lines: just above the frame when it is drawn, otherwise just
        // above the grid.
        int ty = drawFrame ? startY - itemGap + 2 - rowGap : startY - rowGap;
        // Titles appear only while GameCanvas.isSessionEmpty is true; titleLabel is drawn only
        // over a sub-grid, two rowGaps above the subtitle, and anchor 33 is HCENTER|BOTTOM.
        if (GameCanvas.isSessionEmpty())
        {
            if (items != mainMenuItems) {
                Draw.drawLabel(g, titleLabel, GameCanvas.centerX, ty - (rowGap << 1), 33);
            }

            if (subtitle != null) {
                Draw.drawLabel(g, subtitle, GameCanvas.centerX, ty, 33);
            }
        }

        paintChildren(g, w, h);

        // Shortcut key badges: digits 1-9, then '*', '0' and '#'
        if (GameContext.digitsImage != null)
        {
            int count = widgets.size();
            // The first nine buttons get digits 1 to 9 at their bottom-right corner (anchor 40 is
            // RIGHT|BOTTOM), matching keys 49 to 57 in keyPressed.
            int limit = Math.min(count, 9);
            for (int i = 0; i < limit; i++)
            {
                ActionButton button = (ActionButton)widgets.elementAt(i);
                Draw.drawNumber(g, GameContext.digitsImage, i + 1, button.x + button.getWidth() - 2, button.y + button.getHeight() - 3, 40, false);
            }

            if (count > 9) {
                ActionButton button = (ActionButton)widgets.elementAt(9);
                // Index 9 gets a 6x8 glyph cut from the digit strip at x 78, the '*' badge for key
                // 42.
                g.drawRegion(GameContext.digitsImage, 78, 0, 6, 8, 0, button.x + button.getWidth() - 2, button.y + button.getHeight() - 3, 40);
            }

            if (count > 10) {
                ActionButton button = (ActionButton)widgets.elementAt(10);
                // Index 10 gets the digit 0, matching key 48.
                Draw.drawNumber(g, GameContext.digitsImage, 0, button.x + button.getWidth() - 2, button.y + button.getHeight() - 3, 40, false);
            }

            if (count > 11) {
                ActionButton button = (ActionButton)widgets.elementAt(11);
                // Index 11 gets the 6x8 glyph at x 84, the '#' badge for key 35.
                g.drawRegion(GameContext.digitsImage, 84, 0, 6, 8, 0, button.x + button.getWidth() - 2, button.y + button.getHeight() - 3, 40);
            }
        }

        super.paintFooter(g);
    }

    /**
     * Fills the area, then draws three outlines, each one pixel further out (x-1 to x+w, x-2 to
     * x+w+1, x-3 to x+w+2), and finally 10-pixel corner brackets over the middle outline.
     */
    private static void drawFrame(Graphics g, int fillColor, int x, int y, int width, int height)
    {
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);

        g.setColor(1713691);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);

        g.setColor(4623742);
        g.drawRect(x - 2, y - 2, width + 3, height + 3);

        g.setColor(212032);
        g.drawRect(x - 3, y - 3, width + 5, height + 5);

        g.setColor(10086097);

        // Each corner gets two 10-pixel arms along the middle outline, starting at that outline's
        // corner point.
        g.drawLine(x - 2, y - 2, x - 2 + 10, y - 2);
        g.drawLine(x - 2, y - 2, x - 2, y - 2 + 10);

        g.drawLine(x - 2, y - 2 + height + 3, x - 2 + 10, y - 2 + height + 3);
        g.drawLine(x - 2, y - 2 + height + 3, x - 2, y - 2 + height + 3 - 10);

        g.drawLine(x - 2 + width + 3, y - 2, x - 2 + width + 3 - 10, y - 2);
        g.drawLine(x - 2 + width + 3, y - 2, x - 2 + width + 3, y - 2 + 10);

        g.drawLine(x - 2 + width + 3, y - 2 + height + 3, x - 2 + width + 3 - 10, y - 2 + height + 3);
        g.drawLine(x - 2 + width + 3, y - 2 + height + 3, x - 2 + width + 3, y - 2 + height + 3 - 10);
    }

    /**
     * Replaces the inherited subtitle; paint reads it on each frame, so calling it before or after
     * setItems gives the same result.
     */
    private void setTitle(String title)
    {
        subtitle = new Label(title, GameContext.font);
    }

    public final void keyPressed(int keyCode)
    {
        // During a guide only the guided key (mapped to fire) and the soft key are accepted
        if (!inputEnabled)
        {
            // The guided key becomes 1004, which fires the focused button; layoutItems already
            // focused the guided entry. Example in the tutorial: '1' (49) becomes 1004, while '3'
            // is dropped by the check below.
            if (((player.pointNoticeShown) || (player.phaseNoticeShown)) &&
                    (keyCode == 50)) { keyCode = 1004;
            }

            if (player.inTutorial)
            {
                if (keyCode == 49) keyCode = 1004;
            }
            if (player.kitNoticeShown)
            {
                if (keyCode == 52) keyCode = 1004;
            }
            // Only -6 and the remapped 1004 get past the filter.
            if ((keyCode != -6) && (keyCode != 1004)) return;
        }

        int focusIndex = getFocusedIndex();
        switch (keyCode)
        {
            // Key codes are ASCII digits: '1' to '9' select indexes 0 to 8, '*' selects 9, '0'
            // selects 10 and '#' selects 11. On a 9-button grid, '*', '0' and '#' do nothing
            // because selectItem checks the widget count.
            case 35:
                selectItem(11);
                break;
            case 42:
                selectItem(9);
                break;
            case 48:
                selectItem(10);
                break;
            case 49:
                selectItem(0);
                break;
            case 50:
                selectItem(1);
                break;
            case 51:
                selectItem(2);
                break;
            case 52:
                selectItem(3);
                break;
            case 53:
                selectItem(4);
                break;
            case 54:
                selectItem(5);
                break;
            case 55:
                selectItem(6);
                break;
            case 56:
                selectItem(7);
                break;
            case 57:
                selectItem(8);
                break;
            // Moves one cell left within the row, wrapping from the first column to the last. With
            // 3 columns, focus 3 goes to 5 and focus 4 goes to 3.
            case 1000:
            {
                int idx;
                if (focusIndex % items[0].length == 0) {
                    idx = focusIndex + (items[0].length - 1);
                }
                else
                {
                    idx = (focusIndex + widgets.size() - 1) % widgets.size();
                }

                focusIndex(idx);
                break;
            }
            case 1001:
                // Moves one cell right within the row, wrapping from the last column to the first.
                // With 3 columns, focus 5 goes to 3.
                if (focusIndex % items[0].length == items[0].length - 1)
                {
                    int idx = focusIndex - (items[0].length - 1);
                    focusIndex(idx);
                }
                else {
                    focusIndex((focusIndex + 1) % widgets.size());
                }
                break;
            case 1002:
                // Moves up one row, wrapping from the top row to the bottom. With 12 buttons and 3
                // columns, focus 1 goes to (1 - 3 + 12) % 12 = 10.
                focusIndex((focusIndex - items[0].length + widgets.size()) % widgets.size());
                break;
            case 1003:
                // Moves down one row, wrapping from the bottom row to the top. With 12 buttons,
                // focus 10 goes to 13 % 12 = 1.
                focusIndex((focusIndex + items[0].length) % widgets.size());
                break;
            default:
            // Every other code, including 1004 and -6, goes to the inherited handler.
            super.keyPressed(keyCode);
        }
    }

    /**
     * A shortcut works as focus followed by a 1004 press, so it takes the same activation path as
     * the guided keys; indexes past the last button are ignored.
     */
    private void selectItem(int index)
    {
        if (widgets.size() > index) {
            focusIndex(index);
            keyPressed(1004);
        }
    }

    /**
     * clearWidgets must run before layoutItems so the new buttons start at index 0; the hint
     * appears only on entering the character grid while a point or phase notice is active.
     */
    private void setItems(String[][] items) {
        this.items = items;

        rebuildMainList();
        layoutItems();

        if ((items == characterItems) && ((player.pointNoticeShown) || (player.phaseNoticeShown)))
        {
            GameCanvas.instance.showHint("Bấm chọn vật phẩm");
        }
    }

    /**
     * Both listener interfaces route to the same handler.
     */
    public final void onCommand(Screen screen, Widget widget, int action) {
        onMenuAction(screen, widget, action);
    }

    /**
     * Action 4 handles a confirmed input box and action 5 a cancelled one. Actions 0 and 8
     * activate this grid's focused button, and 9 goes back. Any other case is routed by the
     * reporting dialog's id.
     */
    public final void onMenuAction(Screen screen, Widget widget, int action)
    {
        if (action == 4)
        {
            // The game canvas goes back on display before any message, so messages show over it.
            MainMIDlet.display.setCurrent(GameCanvas.instance);
            // The focused entry tells which input box answered; it stays on the entry that opened
            // the box because restoreMenu leaves focus alone once the menu is off the stack.
            ActionButton button = (ActionButton)getFocused();
            String text = button.getText();
            if (text != null)
            {
                if (text.equals("Chữ ký"))
                {
                    String name = InputBox.getText();
                    Action sign = Action.signName(name);
                    GameCanvas.instance.sendAction(false, sign);
                }
                else if (text.equals("Nạp tiền"))
                {
                    int amount;
                    try
                    {
                        // Text that is not a number or is negative shows an error. Zero sends
                        // nothing. Example: "25" after the silver exchange sends
                        // exchangeCurrency(1, 25).
                        amount = Integer.parseInt(InputBox.getText());
                    }
                    catch (NumberFormatException ex) {
                        GameCanvas.instance.showMessageDefault("Hãy kiểm tra số!");
                        return;
                    }
                    if (amount < 0)
                    {
                        GameCanvas.instance.showMessageDefault("Hãy kiểm tra số!");
                        return;
                    }
                    if (amount > 0)
                    {
                        Action request = Action.exchangeCurrency((byte)tradeType, amount);

                        // Registers this screen for the reply before sending the request.
                        GameContext.sendRequest(request, this);
                        GameCanvas.instance.sendAction(true, request);
                    }
                }
                else if (text.equals("Dịch vụ khách hàng"))
                {
                    String message = InputBox.getText();
                    // A blank message closes the box with no mail and no message.
                    if ((message == null) || (message.trim().equals("")))
                    {
                        return;
                    }
                    // The subject is the input box's title, which dialog 183 set to the chosen
                    // topic.
                    String title = ((Displayable)GameCanvas.instance.dialog).getTitle();
                    String content = message.trim();

                    // The mail's fields travel in a PlayerProfile: level 1001, title "gm",
                    // description holds the subject and guildName the trimmed body.
                    PlayerProfile mailInfo = new PlayerProfile();
                    mailInfo.level = 1001;
                    mailInfo.title = "gm";
                    mailInfo.description = title;
                    mailInfo.guildName = content;

                    Action mail = Action.sendMail(mailInfo);
                    GameCanvas.instance.sendAction(true, mail);
                    GameCanvas.instance.showMessageDefault("E-mail đã được gửi. Cảm ơn bạn đã góp ý .");
                }
                else if (text.equals("Liên kết"))
                {
                    String email = InputBox.getText();
                    if ((email == null) || (email.trim().equals("")))
                    {
                        GameCanvas.instance.showMessageDefault("không thể để trống hộp thư.");
                        return;
                    }
                    // The only address check is for an '@'; the typed text goes to bindAccount
                    // with mode 2 as entered, untrimmed, while the phone binding in case 182 uses
                    // mode 1.
                    if (email.indexOf("@") == -1)
                    {
                        GameCanvas.instance.showMessageDefault("Nhập e-mail bất hợp pháp");
                        return;
                    }
                    Action bind = Action.bindAccount((byte)2, email);
                    GameCanvas.instance.sendAction(false, bind);
                }
                else if (text.equals("Giao dịch"))
                {
                    String code = InputBox.getText();
                    // The buyback code is sent as typed, with no checks, even if empty.
                    Action buyback = Action.requestBuyback(code);
                    GameCanvas.instance.sendAction(false, buyback);
                }
                else if (text.equals("Khóa"))
                {
                    String pwd = InputBox.getText();
                    // The lock code must be 6 to 10 characters and pass Draw.isAlphanumeric;
                    // "abc12" fails on length (5).
                    if ((pwd.length() < 6) || (pwd.length() > 10))
                    {
                        GameCanvas.instance.showMessageDefault("Khóa chiều dài mật khẩu phải được 6-10!");
                        return;
                    }
                    if (!Draw.isAlphanumeric(pwd))
                    {
                        GameCanvas.instance.showMessageDefault("Khóa mã số chỉ có thể được một số hoặc chữ!");
                        return;
                    }
                    Action lock = Action.setLockCode(pwd);
                    GameCanvas.instance.sendAction(false, lock);
                }
            }
            // Input results for any other label are ignored.
            return;
        }
        if (action == 5)
        {
            MainMIDlet.display.setCurrent(GameCanvas.instance);
            return;
        }
        if (screen == this)
        {
            if ((action == 0) || (action == 8)) {
                ActionButton selected = (ActionButton)getFocused();
                String text = selected.getText();
                // Blank cells and greyed buttons do nothing, even though they can take focus.
                if ((text == null) || (text.trim().equals(""))) return;

                if (!selected.enabled) return;

                if (text.equals("Thiết bị"))
                {
                    GameCanvas.instance.showPlacementScreen();
                }
                else if (text.equals("Túi"))
                {
                    GameCanvas.useStarterKit();
                }
                else if (text.equals("Nhiệm vụ"))
                {
                    GameCanvas.showQuestLog();
                }
                else if (text.equals("Vật nuôi"))
                {
                    new PetListScreen().show();
                }
                else if (text.equals("Chat"))
                {
                    GameCanvas.instance.showMainMenu();
                }
                else if (text.equals("Bạn bè"))
                {
                    GameCanvas.instance.showContactMenu();
                }
                else if (text.equals("Bản đồ"))
                {
                    GameCanvas.openMainScreen();
                }
                else if (text.equals("nội hóa"))
                {
                    InventoryScreen shoper = new InventoryScreen();
                    shoper.show();
                    GameCanvas.instance.showMessageDefault("Hãy chọn các thiết bị vàng");
                }
                else if (text.equals("Gian hàng"))
                {
                    // A stall opens only when the current tile map reports a safe zone.
                    if (!GameContext.tileMap.isSafeZone())
                    {
                        GameCanvas.instance.showMessageDefault("Không được phép bản đồ hiện tại gian hàng.");
                    }
                    else
                    {
                        StallScreen screen1 = new StallScreen(0, GameContext.session.player.id);
                        screen1.show();
                    }
                }
                else if (text.equals("Tài sản"))
                {
                    // After opening the asset screen, a point or phase notice brings a guide
                    // dialog whose answers go to that screen; the phase case first focuses row 1
                    // of its attribute list. Otherwise a message is shown only when skill or fate
                    // points remain.
                    AssetScreen screen2 = new AssetScreen();
                    screen2.show();

                    if (player.pointNoticeShown)
                    {
                        GameCanvas.instance.showHint("Cộng điểm thuộc tính ");

                        ChoiceDialog dialog = new ChoiceDialog(156, "Lưu ý rằng màn hình dưới, chọn các thuộc tính bạn muốn cải thiện nó. 4 điểm cho mỗi cấp độ truy cập đến các tính chất của điểm phân phối miễn phí", new String[] { "OK" }, true);

                        dialog.setCommandListener(screen2);
                        dialog.show();
                    }
                    else if (player.phaseNoticeShown)
                    {
                        screen2.attributeList.focusIndex(1);
                        screen2.subtitle = new Label("Giai đoạn của", GameContext.font);

                        GameCanvas.instance.showHint("Cộng điểm thử");

                        ChoiceDialog dialog = new ChoiceDialog(156, "Lưu ý rằng màn hình dưới, chọn các giai đoạn của bạn muốn cải thiện nó. 1 điểm cho mỗi cấp độ lít, truy cập vào các giai đoạn của các điểm phân phối miễn phí", new String[] { "OK" }, true);

                        dialog.setCommandListener(screen2);
                        dialog.show();
                    }
                    else if (player.skillPoints > 0)
                    {
                        GameCanvas.instance.showMessageDefault("Nhấn phím mũi tên trái và phải để tăng hoặc giảm giá trị tài sản của bạn.");
                    }
                    else if (player.fatePoints > 0)
                    {
                        screen2.attributeList.focusIndex(1);
                        GameCanvas.instance.showMessageDefault("Nhấn phím mũi tên trái và có quyền thay đổi các giai đoạn của các giá trị của bạn.");
                    }
                }
                else if (text.equals("Kỹ năng"))
                {
                    GameCanvas.instance.showSkillMenu((byte)1, GameContext.session.player.knownSkills);
                }
                else if (text.equals("Trợ giúp") && (items == mainMenuItems))
                {
                    if (GameContext.featuresLocked)
                    {
                        GameCanvas.instance.showMessageDefault("Các tính năng chưa mở!");
                    }
                    else
                    {
                        Vector items = new Vector();
                        items.addElement("danh sách");

                        // Entries depend on the guild id and rank. A positive id with rank 3 gives
                        // 8 entries, ending with "Giải thể nhóm" and "Quay lại"; other ranks get
                        // "Thoát khỏi băng đảng" instead, and only ranks 2 and 3 see the applicant
                        // list. A negative id gives 3 entries and zero gives 3 entries.
                        if (GameContext.session.player.guildId > 0)
                        {
                            items.addElement("giúp đỡ");
                            items.addElement("Danh sách thành viên");
                            items.addElement("Tự tìm vị trí");
                            items.addElement("Vào các băng đảng");

                            if ((GameContext.session.player.guildRank == 3) || (GameContext.session.player.guildRank == 2))
                            {
                                items.addElement("Danh sách các ứng viên");
                            }

                            if (GameContext.session.player.guildRank == 3) {
                                items.addElement("Giải thể nhóm");
                            } else
                                items.addElement("Thoát khỏi băng đảng");
                        }
                        else if (GameContext.session.player.guildId < 0) {
                            items.addElement("Hủy đăng ký");
                        }
                        else if (GameContext.session.player.guildId == 0)
                        {
                            items.addElement("Thành lập băng đảng");
                        }

                        items.addElement("Quay lại");

                        String[] comms = new String[items.size()];
                        for (int i = 0; i < comms.length; i++) {
                            comms[i] = ((String)items.elementAt(i));
                        }

                        ChoiceDialog gameCommand = new ChoiceDialog(137, "", comms, null, true);

                        // Attached to GameCanvas, so its choice is handled there and not in this
                        // class.
                        gameCommand.attach(GameCanvas.instance);
                        gameCommand.show();
                    }
                }
                else if (text.equals("E-mail"))
                {
                    boolean detectFullScreen = true;

                    // During the e-mail notice, the dialog is built with false as its last
                    // argument, and after it is shown its navigation is locked.
                    if (GameContext.session.player.emailNoticeShown)
                    {
                        GameCanvas.instance.showHint("Nhấn nút OK để vào Hộp thư đến để xem");

                        detectFullScreen = false;
                    }
                    String[] options = new String[] { "Hộp thư đến", "Gửi e-mail", "Quay lại" };
                    ChoiceDialog sub = new ChoiceDialog(98, options, null, detectFullScreen);

                    sub.attach(GameCanvas.instance);
                    sub.show();

                    if (GameContext.session.player.emailNoticeShown)
                    {
                        GameCanvas.instance.showHint("Nhấn nút OK để vào Hộp thư đến để xem");

                        sub.lockNavigation();
                    }
                }
                else if (text.equals("Hoạt động"))
                {
                    Action activity = Action.requestActivity();
                    GameCanvas.instance.sendAction(true, activity);
                }
                else if (text.equals("bộ"))
                {
                    SettingsScreen settingsScreen = new SettingsScreen();
                    settingsScreen.show();
                }
                else if (text.equals("Ra"))
                {
                    GameCanvas.sendCommand((byte)13);
                }
                else if (text.equals("Làm mới"))
                {
                    Action refresh = Action.requestList(GameContext.lastSelectedId);
                    GameCanvas.instance.sendAction(true, refresh);
                }
                else if (text.equals("Nhân vật"))
                {
                    setTitle("Menu nhân vật");
                    setItems(characterItems);
                }
                else if (text.equals("Xã hội"))
                {
                    setItems(socialItems);
                    setTitle("Menu Xã hội");
                }
                else if (text.equals("Hệ thống"))
                {
                    setItems(systemItems);
                    setTitle("Hệ thống Menu");
                }
                else if (text.equals("Nạp tiền"))
                {
                    // Sends the top-up request, then offers five options answered in case 163; the
                    // first two share a label but lead to different cases (0 and 1).
                    Action topUp = Action.requestTopUp();
                    GameCanvas.instance.sendAction(true, topUp);
                    String[] options = { "nạp tiền", "nạp tiền", "Trao đổi bạc", "Trao đổi ngân lượng", "Quay lại" };
                    ChoiceDialog dialog = new ChoiceDialog(163, options, null, true);
                    dialog.setCommandListener(this);
                    dialog.show();
                }
                else if (text.equals("Mall"))
                {
                    String[] options = new String[] { "hàng hóa Hot", "Crystal Mall", "mua", "Quay lại" };

                    // The first three options carry the ids that case 181 passes to useMallItem;
                    // "Quay lại" has no extra, and case 181 skips it by its text.
                    Object[] extras = new Object[3];

                    extras[0] = new Integer(9999);
                    extras[1] = new Integer(9997);
                    extras[2] = new Integer(9998);

                    ChoiceDialog dialog = new ChoiceDialog(181, options, extras, true);

                    dialog.setCommandListener(this);
                    dialog.show();
                }
                else if (text.equals("Chữ ký"))
                {
                    String note = new StringBuffer().append("Nhập không quá ").append(20).append(" ký tự").toString();
                    // The box is stored in GameCanvas.instance.dialog; the customer-service branch
                    // later reads its title from there.
                    GameCanvas.instance.dialog = InputBox.open(this, "chữ ký", note, "", "", 20, 0);

                    MainMIDlet.display.setCurrent(GameCanvas.instance.dialog);
                }
                else if (text.equals("Liên kết"))
                {
                    // Only unbound methods are offered, with "Quay lại" last; the choice comes
                    // back in case 182.
                    Vector options = new Vector();

                    RichText info = new RichText();
                    info.append("Tài khoản:");
                    info.append("\n");
                    info.append("Điện thoại -");

                    if (GameContext.phoneBound == 1)
                    {
                        info.append("Đã được gắn");
                    }
                    else
                    {
                        info.append("Tháo bỏ");
                        options.addElement("Binding điện thoại");
                    }

                    info.append("\nE-mail -");

                    if (GameContext.emailBound == 1)
                    {
                        info.append("Đã được gắn");
                    }
                    else
                    {
                        info.append("Tháo bỏ");
                        options.addElement("Bind-mail");
                    }
                    options.addElement("Quay lại");

                    ChoiceDialog dialog = new ChoiceDialog(182, info, options, null, true);

                    dialog.setCommandListener(this);
                    dialog.show();
                }
                else if (text.equals("Dịch vụ khách hàng"))
                {
                    String[] options = new String[] { "Vấn đề nạp tiền", "BUG Thông tin", "Các vấn đề tài khoản", "Mật khẩu vấn đề", "Khoản mất", "hồi phục", "Game Báo cáo", "Vấn đề về mạng", "Game khuyến nghị", "Quay lại" };

                    ChoiceDialog dialog = new ChoiceDialog(183, options, null, true);

                    dialog.setCommandListener(this);
                    dialog.show();
                }
                else if (text.equals("Giao dịch"))
                {
                    String note = "Nhập mã mua lại";

                    GameCanvas.instance.dialog = InputBox.open(this, "Giao dịch", note, "", "", 100, 0);

                    MainMIDlet.display.setCurrent(GameCanvas.instance.dialog);
                }
                else if (text.equals("Nhận"))
                {
                    GameCanvas.instance.showPetMenu(GameContext.session.player);
                }
                else if (text.equals("Thiết lập lại"))
                {
                    Action resetSettings = Action.resetSettings();
                    GameCanvas.instance.sendAction(true, resetSettings);
                }
                else if (text.equals("Trợ giúp")) {
                    TitleScreen.showHelp();
                }
                else if (text.equals("Nhóm")) {
                    openSquadMenu();
                }
                else if (text.equals("Khóa")) {
                    // Three paths: locked with protection off switches protection on; locked with
                    // protection on opens settings dialog 216; not locked offers to set a lock
                    // through dialog 215.
                    if (GameContext.isSecurityLocked())
                    {
                        if (!GameContext.securityEnabled)
                        {
                            GameContext.enableSecurity();
                        }
                        else
                        {
                            String status = GameContext.securityMode == 1 ? "Mở" : "Đóng";

                            String[] options = new String[] { "Xác nhận", new StringBuffer().append("Đăng nhập vào bảo vệ tự động #0000ff").append(status).append("#").toString(), "Thay đổi mã khóa", "Khóa hướng dẫn" };

                            // extras[1] holds the current auto-protect mode for row 1; case 216
                            // toggles it there and reads it back on "Xác nhận".
                            Object[] extras = new Object[4];

                            extras[0] = null;
                            extras[1] = new Integer(GameContext.securityMode);

                            ChoiceDialog dialog = new ChoiceDialog(216, options, extras, true);

                            dialog.allowNavigate = true;
                            dialog.setCommandListener(this);
                            dialog.show();
                        }
                    }
                    else {
                        String message = "Khóa của bạn#ff0000Tiền bạc và vật phẩm#Khóa ngay bây giờ#00ff00Miễn phí#Mở khóa?";

                        String[] options = new String[] { "Quay lại", "Mở khóa" };

                        ChoiceDialog dialog = new ChoiceDialog(215, message, options, null, true);

                        dialog.setCommandListener(this);
                        dialog.show();
                    }
                }
                else if (text.equals("Các phím tắt"))
                {
                    String[] options = new String[] { "phím tắt chiến đấu", "Kỹ năng pet phím tắt", "Quay lại" };

                    ChoiceDialog dialog = new ChoiceDialog(190, options, null, true);

                    dialog.setCommandListener(this);
                    dialog.show();
                }
                // Sub-menu entries replace the grid in place, everything else closes the menu
                String sub;
                if ((!(sub = text).equals("Nhân vật")) && (!sub.equals("Xã hội")) && (!sub.equals("Hệ thống"))) {
                    dismiss();
                }

                return;
            } else if (action == 9) {
                goBack();
                return;
            }
        }
        // Dialog ids set when this class built them; unknown ids, including the -1 information
        // dialogs, are simply dismissed.
        switch (screen.id)
        {
            // Category list from openTradeMenu, whose extra for each entry is the byte 2; the
            // details lookup yields a label vector and an item vector for dialog 220.
            case 172:
            {
                ChoiceDialog dialog = (ChoiceDialog)screen;
                dialog.dismiss();
                String title = dialog.getSelectedText();
                if ((title != null) && (!title.equals("Quay lại"))) {
                    Object item = dialog.getSelectedItem();
                    byte limit = ((Byte)item).byteValue();

                    Object[] details = CatalogHelper.details(limit, title);

                    dialog = new ChoiceDialog(220, "", (Vector)details[0], (Vector)details[1], true);

                    dialog.setCommandListener(this);
                    dialog.show();
                }
                break;
            }
            // Option 0 lists a catalogue page (dialog 219), option 1 opens the trade categories,
            // and options 2 and 3 set tradeType and open a numeric box whose answer comes back as
            // action 4 under the "Nạp tiền" entry. "Quay lại" (4) only closes.
            case 163:
            {
                ChoiceDialog governator = (ChoiceDialog)screen;
                governator.dismiss();

                int actionIndex;
                switch (actionIndex = governator.getSelectedIndex())
                {
                case 0:
                {
                    Object[] values = CatalogHelper.pageFor((byte)1);

                    ChoiceDialog selectNum = new ChoiceDialog(219, (Vector)values[0], (Vector)values[1], true);

                    selectNum.setCommandListener(this);
                    selectNum.show();

                    break;
                }
                case 1:
                    openTradeMenu((byte)2);
                    break;
                case 2:
                {
                    tradeType = 1;
                    String note = new StringBuffer().append("1 thỏi bạc giao dịch 10, số lượng hiện tại của tiền chuyển đổi (0\n").append(GameContext.session.player.getSkinCode()).append(")").toString();

                    GameCanvas.instance.dialog = InputBox.open(this, "Trao đổi bạc", note, "0", GameContext.session.player.getSkinCode(), 2);

                    MainMIDlet.display.setCurrent(GameCanvas.instance.dialog);
                    break;
                }
                case 3:
                {
                    tradeType = 2;
                    String note = new StringBuffer().append("1元宝兑换1000铜板，当前可兑换的元宝数量（0\n").append(GameContext.session.player.getSkinCode()).append(")").toString();

                    GameCanvas.instance.dialog = InputBox.open(this, "Trao đổi ngân lượng", note, "0", GameContext.session.player.getSkinCode(), 2);

                    MainMIDlet.display.setCurrent(GameCanvas.instance.dialog);
                    break;
                }
                default:
                    break;
                }

                break;
            }
            // Cases 173 and 220 both send the chosen setting id to the billing service.
            case 173:
                applyServerSetting((ChoiceDialog)screen);
                break;
            case 220:
                applyServerSetting((ChoiceDialog)screen);
                break;
            case 219:
            {
                ChoiceDialog choiceDialog = (ChoiceDialog)screen;
                choiceDialog.dismiss();

                // The selected item is a Short catalogue id; the back entry yields null and just
                // closes.
                Short id = (Short)choiceDialog.getSelectedItem();

                if (id != null)
                {
                    Object[] details = CatalogHelper.details(id.shortValue());

                    ChoiceDialog dialog = new ChoiceDialog(220, (Vector)details[0], (Vector)details[1], true);

                    dialog.setCommandListener(this);
                    dialog.show();
                }
                break;
            }
            case 181:
            {
                ChoiceDialog dialog = (ChoiceDialog)screen;
                dialog.dismiss();

                String title = dialog.getSelectedText();

                if ((title != null) && (!title.equals("Quay lại"))) {
                    Object item = dialog.getSelectedItem();
                    int id = ((Integer)item).intValue();

                    // The mall id is narrowed to short; the Integer extras set when the dialog was
                    // built fit in that range.
                    Action mall = Action.useMallItem((short)id, (byte)0, (byte)0);

                    GameCanvas.instance.sendAction(true, mall);
                }
                break;
            }
            case 182:
            {
                ChoiceDialog dialog = (ChoiceDialog)screen;
                dialog.dismiss();

                String title = dialog.getSelectedText();

                if ((title != null) && (!title.equals("Quay lại"))) {
                    String message;
                    if (title.equals("Binding điện thoại"))
                    {
                        // The phone binding is sent at once with an empty address; the e-mail
                        // binding opens a 30-character box answered under the "Liên kết" entry.
                        Action bindPhone = Action.bindAccount((byte)1, "");
                        GameCanvas.instance.sendAction(false, bindPhone);

                    }
                    else if (title.equals("Bind-mail"))
                    {
                        message = "Nhập e-mail";

                        GameCanvas.instance.dialog = InputBox.open(this, "Bind-mail", message, "", 30, 0);

                        MainMIDlet.display.setCurrent(GameCanvas.instance.dialog);
                    }
                }
                break;
            }
            case 183:
            {
                ChoiceDialog dialog = (ChoiceDialog)screen;
                dialog.dismiss();

                String title = dialog.getSelectedText();

                if ((title != null) && (!title.equals("Quay lại"))) {
                    String message = "Xin vui lòng nhập các đề xuất của bạn";

                    // The chosen topic becomes the box title, which later becomes the mail
                    // subject; the body is limited to 50 characters.
                    GameCanvas.instance.dialog = InputBox.open(this, title, message, "", 50, 0);

                    MainMIDlet.display.setCurrent(GameCanvas.instance.dialog);
                }
                break;
            }
            case 213:
                GameCanvas.instance.handleSquadChoice((ChoiceDialog)screen);
                break;
            case 215:
            {
                ChoiceDialog dialog = (ChoiceDialog)screen;
                dialog.dismiss();

                String title = dialog.getSelectedText();

                if ((title != null) && (!title.equals("Quay lại"))) {
                    String message = "Nhập mật khẩu khóa (6 đến 10 chữ số hoặc chữ cái)";

                    String note = "Khuyến nghị để bảo vệ các mã khóa không giống như các mật khẩu đăng nhập vào game, bạn có thể đăng nhập mã portal.example khóa thay đổi.";

                    // The box allows 10 characters; its answer returns as action 4 under the
                    // "Khóa" entry, where the 6 to 10 and alphanumeric checks run.
                    GameCanvas.instance.dialog = InputBox.open(this, "Mở khóa", message, "", note, 10, 0);

                    MainMIDlet.display.setCurrent(GameCanvas.instance.dialog);
                }
                break;
            }
            case 216:
            {
                // This dialog is not dismissed up front, so it stays open while the auto-protect
                // row is toggled; action is used as the key or row index.
                ChoiceDialog dialog = (ChoiceDialog)screen;

                int index = action;

                String title = dialog.getSelectedText();
                if (title == null) {
                    dialog.dismiss();
                    break;
                }
                if (title.equals("Xác nhận")) {
                    Object item = dialog.getExtra(1);
                    byte mode = ((Integer)item).byteValue();

                    // A request is sent only when the chosen mode differs from the current one.
                    if (mode != GameContext.securityMode)
                    {
                        Action mode_setter = Action.setLockCodeMode(GameContext.securityCode, mode);
                        GameCanvas.instance.sendAction(false, mode_setter);
                    }
                    dialog.dismiss();
                } else if (title.equals("Khóa hướng dẫn")) {
                    if (index == 0)
                    {
                        dialog = new ChoiceDialog(-1, "Khóa hướng dẫn", "Khóa mở sau khi lần đầu tiên mỗi khi bạn đăng nhập#ff0000Tiền hoặc vật có giá trị#Hoạt động cần phải được mở khóa, mở khóa chỉ một lần mỗi lần truy cập.\nBạn có thể#00ff00Menu-Hệ thống-Khóa#Cài có hoặc không tự động mở lần sau khi bạn đăng nhập chức năng khóa.\nĐăng nhập portal.exampleBạn có thể thay đổi mã khóa của bạn, nếu bạn quên khóa mật khẩu, bạn có thể thay đổi mã để buộc một sự thay đổi mật khẩu. Để bảo vệ game bảo hiểm tài sản của bạn an toàn, hãy nhớ không để khóa mật khẩu của bạn cho người khác nói, vì bảo vệ mật khẩu khóa bất kỳ khó khăn do chăm sóc không đúng về nguy cơ của riêng bạn.", new String[] { "Quay lại" }, true);

                        dialog.setCommandListener(this);
                        dialog.show();
                    }
                } else if (title.equals("Sửa đổi các thông tin mã xem")) {
                    if (index == 0)
                    {
                        String message = new StringBuffer().append("Mã khóa của bạn:\n#ff0000").append(GameContext.securityCode).append("#").append("\nSửa đổi các mã:\n").append("#ff0000").append(GameContext.recoveryCode).append("#").append("\n").append("Đăng nhập portal.example, sửa đổi mã khóa mật khẩu có thể được sửa đổi.").toString();

                        dialog = new ChoiceDialog(-1, "Sửa đổi các thông tin mã xem", message, new String[] { "Quay lại" }, true);

                        dialog.setCommandListener(this);
                        dialog.show();
                    }
                } else if (title.equals("Thay đổi mã khóa")) {
                    if (index == 0)
                    {
                        dialog.dismiss();

                        PasswordChangeForm f = new PasswordChangeForm();
                        MainMIDlet.display.setCurrent(f);
                    }
                }
                else if (title.startsWith("Đăng nhập vào bảo vệ tự động")) {
                    Object item = dialog.getSelectedItem();
                    // Current mode from the row's extra. With two options, both directions flip
                    // it: mode 1 with action 10 gives (1 - 1 + 2) % 2 = 0, and with action 11
                    // gives (1 + 1) % 2 = 0.
                    int autoLockMode = ((Integer)item).intValue();

                    String[] options = new String[] { "Đóng", "Mở" };

                    // Left/right (or fire) toggles the auto-protect setting
                    if (index == 10)
                        autoLockMode = (autoLockMode - 1 + options.length) % options.length;
                    else if ((index == 11) || (index == 0)) {
                        autoLockMode = (autoLockMode + 1) % options.length;
                    }

                    String message = new StringBuffer().append("Đăng nhập vào bảo vệ tự động #0000ff").append(options[autoLockMode]).append("#").toString();

                    // Rewrites row 1's text and stores the new mode back as extra 1, so a later
                    // "Xác nhận" sends it.
                    dialog.addItem(message, 1, "");
                    dialog.setExtra(new Integer(autoLockMode), 1);
                }

                break;
            }
            case 190:
            {
                ChoiceDialog dialog = (ChoiceDialog)screen;
                dialog.dismiss();

                String title = dialog.getSelectedText();
                if ((title != null) && (!title.equals("Quay lại"))) {
                    if (title.equals("phím tắt chiến đấu")) {
                        ShortcutScreen screen2 = new ShortcutScreen((byte)0);
                        screen2.show();
                    } else if (title.equals("Kỹ năng pet phím tắt")) {
                        // Pet shortcuts open only when the player has an active pet.
                        if (GameContext.session.player.hasActivePet())
                        {
                            ShortcutScreen petSkillShortcutScreen = new ShortcutScreen((byte)1);
                            petSkillShortcutScreen.show();
                        }
                        else {
                            GameCanvas.instance.showMessageDefault("Vật nuôi không được trang bị ");
                        }
                    }
                }
                break;
            }
            default:
                screen.dismiss();
                break;
        }
    }

    /**
     * Lists the category names for type 2 and gives each entry a Byte 2 extra, so case 172 passes
     * 2 to the details lookup.
     */
    private void openTradeMenu(byte cur) {
        String[] names = CatalogHelper.names((byte)2);

        Object[] cates = new Object[names.length];

        for (int i = 0; i < cates.length; i++) {
            Byte b = new Byte((byte)2);
            cates[i] = b;
        }

        ChoiceDialog gov = new ChoiceDialog(172, names, cates, true);

        gov.setCommandListener(this);
        gov.show();
    }

    /**
     * Shared handler for cases 173 and 220: a null selection only closes the dialog; otherwise the
     * billing connection details go to AccountService, the setting id and player id are sent, and
     * settingsChanged is set.
     */
    private static void applyServerSetting(ChoiceDialog dialog) {
        dialog.dismiss();

        Object obj = dialog.getSelectedItem();

        if (obj == null) {
            return;
        }
        short modeId = ((Short)obj).shortValue();

        AccountService.submit(GameContext.billingServer, GameContext.billingPort, GameContext.billingChannel, GameContext.billingKey);

        AccountService.sendServerSetting(MainMIDlet.instance, GameCanvas.instance, GameContext.billingUrl, String.valueOf(modeId), String.valueOf(GameContext.session.player.id));
        GameContext.settingsChanged = true;
    }

    /**
     * Called when a screen closes; the decision is made in restoreMenu.
     */
    public final void onDismiss(Screen screen) {
        restoreMenu(screen);
    }

    public final void restoreMenu(Screen screen)
    {
        // Closed after an entry was picked (already off the stack): the focus stays on that entry,
        // which the input box's answer (action 4) reads.
        if ((screen == this) && !GameCanvas.instance.containsScreen(this)) return;
        // Indexes 1, 2 and 8 are where "Nhân vật", "Xã hội" and "Hệ thống" sit in the main grid
        // (row 0 column 1, row 0 column 2, row 2 column 2).
        if ((screen == this) && (items != mainMenuItems))
        {
            // Return to the main grid with focus on the entry that opened the sub-menu
            int focusIndex = 0;
            if (items == characterItems) {
                focusIndex = 1;
            } else if (items == systemItems) {
                focusIndex = 8;
            } else if (items == socialItems) {
                focusIndex = 2;
            }
            setTitle("Menu chính");
            setItems(mainMenuItems);
            // Focus is set after setItems, because setItems rebuilds the buttons and layoutItems
            // may change focus.
            focusIndex(focusIndex);
        }
        else
        {
            // Any other screen, or the main grid itself while still on the stack, is simply
            // dismissed.
            screen.dismiss(); }
    }

    /**
     * Only a leader gets the menu. Options and commands are built as parallel vectors, so entry
     * i's target is commands[i]: null for back, the player for follow and leave, each party member
     * for its own row.
     */
    private void openSquadMenu() {
        Player player = GameContext.session.player;
        if (!player.isLeader())
        {
            GameCanvas.instance.showMessageDefault("Hiện nay không có đội!");
            return;
        }
        Vector options = new Vector();
        Vector commands = new Vector();
        options.addElement("Quay lại");
        commands.addElement(null);

        // The follow toggle appears only when the party has more than one member.
        if (!player.isOnlyMember()) {
            if (player.isFollowing()) {
                options.addElement("Dừng đi theo");
                commands.addElement(player);
            } else {
                options.addElement("Đy theo");
                commands.addElement(player);
            }
        }

        options.addElement("thoát khỏi nhóm");
        commands.addElement(player);

        // The player's nearbyEntities list is read as the party roster; captain rows get a
        // different prefix.
        Vector partyMembers = player.nearbyEntities;
        for (int i = 0; i < partyMembers.size(); i++)
        {
            Actor2 member = (Actor2)partyMembers.elementAt(i);

            if (member.isCaptain()) {
                options.addElement(new StringBuffer().append("#ff0000Đội trưởng").append(member.name).append("#").toString());
            } else {
                options.addElement(new StringBuffer().append("#ff0000Nhóm").append(member.name).append("#").toString());
            }
            commands.addElement(member);
        }

        ChoiceDialog dialog = new ChoiceDialog(213, options, commands, true);

        dialog.setCommandListener(this);
        dialog.show();
    }

    public final void handleEvent(Action result) {
        onResult(result);
    }

    public final void onResult(Action result)
    {
    }

    public final void onItemChanged(Widget widget)
    {
    }


    /**
     * Only clears the enabled flag; the button can still take focus, and onMenuAction refuses to
     * activate it.
     */
    private static void markDisabled(ActionButton button) {
        button.enabled = false;
    }

    /**
     * Removes all buttons so the next layout starts its indexes at 0.
     */
    private void rebuildMainList() {
        clearWidgets();
    }
}
