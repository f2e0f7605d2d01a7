/*
 * Shows the player's guild donation record as list rows and runs the donation flow. The record
 * comes from the session player on creation and later from server replies in handleEvent, and
 * buildSummary turns it into rows. Command 8 opens menu dialog 165. Each money option calls
 * promptAmount, which stores mode and opens an InputBox; the box's OK, command 4, is checked
 * against the amount for that mode before confirmation dialog 168 sends Action.donate. Materials
 * go to a separate MaterialPicker.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.Action;
import game.main.GameCanvas;
import game.main.GameListener;
import game.main.MainMIDlet;

public final class DonationScreen extends Screen implements CommandListener2, GameListener {
    private ItemList menuList = new ItemList();
    private GuildInfo summary = null;
    /**
     * Tells which money option the open prompt belongs to, 1 to 3; it is set by promptAmount, read
     * by the command 4 and dialog 168 handlers, and stays 0 until a prompt opens.
     */
    private int mode = 0;

    public DonationScreen() {
        super(164);

        titleLabel = new Label("băng nhóm đã được tặng nhà kho", GameContext.titleFont);

        // The screen covers the whole canvas.
        x = 0;
        y = 0;
        setWidth(GameCanvas.mode);
        setHeight(GameCanvas.canvasHeight);

        backgroundColor = 2116168;
        setSoftKeys("Menu", "Quay lại");
        layout();
        // Starts from the own guild's record that comes with the player's (reply 134, GameContext)
        summary = GameContext.session.player.pendingTrade;
        // Nothing is listed while the player holds no record.
        buildSummary();
        setCommandListener(this);
    }

    public final void layout() {
        // The width subtracts menuList.x on both sides, so with x at 0 the list has 4-pixel
        // margins and a 240-wide screen gives 232; the height leaves one small-font line plus 4
        // pixels at the bottom.
        menuList.x = x + 4;
        menuList.y = headerHeight + GameContext.titleFont.getHeight() + 10;
        menuList.setWidth(getWidth() - (menuList.x << 1));
        menuList.setHeight(getHeight() - menuList.y - GameContext.smallFont.getHeight() - 4);
        // The list is added on each call, and the constructor makes the only call.
        addWidget(menuList);
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        drawBackground(graphics);
        drawOverlay(graphics);
        // The frame reaches 4 pixels to the left of the list and 6 above it.
        Draw.drawFrame(graphics, offsetX + menuList.x - 4, offsetY + menuList.y - 6, menuList.getWidth() + 8, menuList.getHeight() + 8, Draw.frameColor);
        drawContent(graphics, offsetX, offsetY);
        paintSoftKeys(graphics);
    }

    public final void onDismiss(Screen screen) {
        dismiss(screen);
    }

    public final void dismiss(Screen screen) {
        screen.close();
    }

    public final void onCommand(Screen screen, Widget target, int command) {
        handleCommand(screen, target, command);
    }

    public final void handleCommand(Screen screen, Widget target, int command) {
        // Commands 4 and 5 come from the InputBox and are checked before the screen's id.
        if (command == 4) {
            // The display returns to the canvas first, whether or not the input is accepted.
            MainMIDlet.display.setCurrent(GameCanvas.instance);
            DonationScreen self = this;

            int amount;
            try {
                amount = Integer.parseInt(InputBox.getText());
            } catch (NumberFormatException e) {
                GameCanvas.instance.showMessageDefault("Xin vui lòng nhập một số nguyên lớn hơn 0.");
                return;
            }

            if (amount <= 0) {
                GameCanvas.instance.showMessageDefault("Xin vui lòng nhập một số nguyên lớn hơn 0.");
                return;
            }

            // If mode is not 1 to 3, max stays 0 and title stays null, so any positive amount is
            // rejected below.
            int max = 0;
            String title = null;
            switch (self.mode) {
                case 1:
                    max = GameContext.session.player.getSkinCode();
                    title = new StringBuffer().append("Tặng tổng cộng ti\u00ea\u0300n").append(amount).append(",xác nhận các đóng góp?").toString();
                    break;
                case 2:
                    max = GameContext.session.player.getHairCode();
                    title = new StringBuffer().append("Tổng số các khoản đóng góp so với").append(amount).append(",xác nhận các đóng góp?").toString();
                    break;
                case 3:
                    max = GameContext.session.player.getFaceCode();
                    title = new StringBuffer().append("Tặng tổng cộng đồng").append(amount).append(",xác nhận các đóng góp?").toString();
                    break;
            }

            if (amount > max) {
                GameCanvas.instance.showMessageDefault("Nhập số tiền vượt quá số tiền bạn có.");
                return;
            }

            String[] buttons = { "OK", "Quay lại" };
            // Only the OK button carries the amount, boxed as an Integer for dialog 168.
            Object[] values = { new Integer(amount), null };
            Screen dialog;
            (dialog = new ChoiceDialog(168, title, buttons, values, true)).attach(self);
            dialog.show();
            return;
        }

        if (command == 5) {
            MainMIDlet.display.setCurrent(GameCanvas.instance);
            return;
        }

        switch (screen.id) {
            case 164:
                int cmd = command;
                switch (cmd) {
                    case 8:
                        String[] options = { "Tặng vật liệu", "Tài trợ ti\u00ea\u0300n", "Đóng góp so với", "T\u0103\u0323ng ti\u00ea\u0300n", "Quay lại" };
                        Screen dialog;
                        (dialog = new ChoiceDialog(165, options, null, true)).attach(this);
                        dialog.show();
                        return;
                    case 9:
                        back();
                        return;
                }
                return;
            case 165:
                ChoiceDialog choice = (ChoiceDialog)screen;
                DonationScreen me = this;
                choice.close();

                String selected;
                // A null choice or the back button ends the flow with the menu already closed.
                if ((selected = choice.getSelectedText()) == null || selected.equals("Quay lại")) return;
                else if (selected.equals("Tặng vật liệu")) {
                    MaterialPicker picker;
                    (picker = new MaterialPicker(166, me)).show();
                } else if (selected.equals("Tài trợ ti\u00ea\u0300n")) {
                    me.promptAmount(1);
                } else if (selected.equals("Đóng góp so với")) {
                    me.promptAmount(2);
                } else if (selected.equals("T\u0103\u0323ng ti\u00ea\u0300n")) {
                    me.promptAmount(3);
                }
                return;
            case 168:
                choice = (ChoiceDialog)screen;
                me = this;
                choice.close();

                Object value;
                // Only OK carries a value; the amount becomes the gold, silver or copper argument
                // according to mode, and the other two stay 0.
                if ((value = choice.getSelectedItem()) != null) {
                    int amount = ((Integer)value).intValue();
                    int gold = 0;
                    int silver = 0;
                    int copper = 0;
                    switch (me.mode) {
                        case 1:
                            gold = amount;
                            break;
                        case 2:
                            silver = amount;
                            break;
                        case 3:
                            copper = amount;
                            break;
                    }

                    Action action;
                    // The action is dispatched with this screen as receiver before it is sent.
                    GameContext.dispatch(action = Action.donate(gold, silver, copper, -1, 0), me);
                    GameCanvas.instance.sendAction(true, action);
                }
                return;
        }
    }

    private void promptAmount(int mode) {
        // mode is stored even when the switch reaches default, which returns without opening a
        // prompt.
        this.mode = mode;

        String prompt = "Nhập số quyên góp";
        String initial;
        int max;
        switch (mode) {
            case 1:
                initial = "Tài trợ ti\u00ea\u0300n";
                max = GameContext.session.player.getSkinCode();
                break;
            case 2:
                initial = "Đóng góp so với";
                max = GameContext.session.player.getHairCode();
                break;
            case 3:
                initial = "T\u0103\u0323ng ti\u00ea\u0300n";
                max = GameContext.session.player.getFaceCode();
                break;
            default:
                return;
        }

        // The hint shows the limit, and the same max is passed to the InputBox, which is kept in
        // GameCanvas.instance.dialog and shown in place of the canvas.
        String hint = new StringBuffer().append("Số lượng tối đa sự đóng góp").append(max).toString();
        GameCanvas.instance.dialog = InputBox.create(this, initial, prompt, "", hint, max, 2);
        MainMIDlet.display.setCurrent(GameCanvas.instance.dialog);
    }

    public final void handleEvent(Action action) {
        // Reply 134 replaces the whole record.
        if (action.type == 134) {
            summary = (GuildInfo)action.payload;
            buildSummary();
        } else if (action.type == 131) {
            // Reply 131 is merged into the current record, so a record must already be held from
            // the constructor or a 134 reply; the payload is cleared after use.
            GuildInfo update = (GuildInfo)action.payload;
            summary.mergeFrom(update);
            buildSummary();
            action.payload = null;
        }
    }

    private void buildSummary() {
        // Without a record the list keeps its current rows.
        if (summary == null) return;

        menuList.clear();

        ItemRow row;
        (row = new ItemRow(new String[] { "Ti\u00ea\u0300n", "" + summary.contribution })).setFlags(new byte[] { 1, 2 });
        menuList.add(row);

        (row = new ItemRow(new String[] { "So với", "" + summary.weeklyScore })).setFlags(new byte[] { 1, 2 });
        menuList.add(row);

        (row = new ItemRow(new String[] { "Đồng", "" + summary.totalScore })).setFlags(new byte[] { 1, 2 });
        menuList.add(row);

        // One row follows for each entry, reading entryNames and entryValues in parallel for
        // entryCount items.
        for (int i = 0; i < summary.entryCount; i++) {
            String[] fields = { summary.entryNames[i], "" + summary.entryValues[i] };
            (row = new ItemRow(fields)).setFlags(new byte[] { 1, 2 });
            menuList.add(row);
        }
    }

    // Same as paintBackground / paintTitle / paintChildren / goBack.
    public final void drawBackground(Graphics g) {
        paintBackground(g);
    }

    public final void drawOverlay(Graphics g) {
        paintTitle(g);
    }

    public final void drawContent(Graphics g, int x, int y) {
        paintChildren(g, x, y);
    }

    public final void back() {
        goBack();
    }
}
