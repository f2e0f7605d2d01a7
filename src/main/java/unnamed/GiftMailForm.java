/*
 * Builds and runs a screen for composing a mail to another player: a recipient name, a message
 * text, up to three item attachments with counts, and copper and gold amounts sent as a gift or
 * charged as a fee. The draft lives in the static `mail` profile and the widgets in the static
 * `buttons` array, so the static helpers at the bottom can update an open form from outside.
 * Selecting a field opens an input box. Its confirmation comes back through `onCommand` as command
 * 4, which parses the text into `mail` and the field label. Submitting validates the draft, shows
 * a confirmation dialog with id 110 built by `buildSummary`, and on confirmation sends
 * `Action.forMail(mail)`. Closing the form's own screen (id 97) nulls both statics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.main.Action;
import game.main.GameCanvas;
import game.main.MainMIDlet;

/**
 * A mail composer screen that also acts as the listener for its own soft keys, its input boxes and
 * its confirmation dialog. Because `buttons` and `mail` are static, only one form's state exists
 * at a time, and each new instance overwrites them.
 */
public final class GiftMailForm extends Screen implements CommandListener2 {
    /**
     * Holds the 25 widgets created by `layoutComponents`, indexed by the fixed positions used
     * throughout: 3 is the recipient, 7/9/11 are attachment slots, 8/10/12 are their counts, 16/18
     * are gift copper and gold, and 22/24 are fee copper and gold. It is set to null in `onClose`,
     * so the static helpers throw `NullPointerException` once the form is closed.
     */
    private static ActionButton[] buttons = null;
    public ContentEditor contentEditor = null;
    /**
     * The draft mail being composed. `title` carries the recipient name, `guildName` the message
     * text, `itemSlots` and `itemCounts` the three attachments, and the gift and fee fields the
     * money amounts.
     */
    public static PlayerProfile mail = null;
    private int rowGap = 2;
    private int columnGap = 2;
    /**
     * One text line plus 2 px. Most rows and fields are sized from this, and money and count
     * fields use `rowHeight - 4` to sit 2 px inside their row.
     */
    private int rowHeight = Draw.lineHeight + 2;
    private Image friendIcon = null;
    private InputBox inputBox = null;

    public GiftMailForm() {
        // 97 is the screen id that `onClose` matches to clear the static state.
        super(97);
        mail = new PlayerProfile();
        this.title = "Gửi e-mail";
        this.backgroundColor = 2116168;
        this.friendIcon = GameContext.talkIcons[1];
        buttons = new ActionButton[25];
        // Widgets are laid out before the listener is set, so the `buttons` array is complete by
        // the time any command can arrive.
        layoutComponents();
        setListener(this);
        setSoftKeys("OK", "Quay lại");
    }

    public final void layoutComponents() {
        // Rows stack downward from just below the header, and each next row adds `rowHeight +
        // rowGap` to the previous top.
        int top = Screen.headerHeight + this.rowGap;
        buttons[0] = new ActionButton("");
        buttons[0].images = new Image[]{GameContext.slotFrame, this.friendIcon};
        buttons[0].x = 2;
        buttons[0].y = top;
        buttons[0].setWidth(GameContext.slotFrame.getWidth());
        buttons[0].setHeight(GameContext.slotFrame.getHeight());
        // The friend icon is only decoration, so focus skips it and moves straight to the
        // friend-list button.
        buttons[0].setFocusable(false);
        add(buttons[0]);
        // The list button starts after the icon frame and a gap and ends 2 px from the right edge.
        // For example, with a screen width of 176 and a frame width of 20, it gets x = 24 and
        // width = 176 - 4 - 2 - 20 = 150, so it ends at 174.
        int listX = 2 + (GameContext.slotFrame.getWidth() + this.columnGap);
        int listWidth = width() - 4 - this.columnGap - GameContext.slotFrame.getWidth();
        buttons[1] = new ActionButton(new StyledText("Danh sách bạn bè", GameContext.font));
        buttons[1].x = listX;
        buttons[1].y = top;
        buttons[1].setWidth(listWidth);
        buttons[1].setHeight(this.rowHeight);
        buttons[1].fillColor = 8674624;
        buttons[1].labelColor = 15909402;
        buttons[1].focusFillColor = 8674624;
        buttons[1].focusLabelColor = 15909402;
        buttons[1].focusBorderColors = new int[]{65533};
        add(buttons[1]);
        int recipientTop = top + (this.rowHeight + this.rowGap);
        // The label column is four widths of the character 'W'. With an 8 px 'W' it is 32 px, and
        // the gift and fee rows compute the same value.
        int labelWidth = GameContext.font.charWidth('W') << 2;
        buttons[2] = new ActionButton(new StyledText("Người nhận", GameContext.font));
        buttons[2].x = 2;
        buttons[2].y = recipientTop;
        buttons[2].setWidth(labelWidth);
        buttons[2].setHeight(this.rowHeight);
        buttons[2].setFocusable(false);
        buttons[2].borderColors = new int[]{2790023};
        buttons[2].fillColor = 2790023;
        add(buttons[2]);
        // The recipient field fills the rest of the row. With a 32 px label it starts at 2 + 32 +
        // 2 = 36, and on a 176 px screen it is 176 - 36 - 2 = 138 px wide.
        int recipientX = 2 + (labelWidth + this.columnGap);
        buttons[3] = new ActionButton("");
        buttons[3].x = recipientX;
        buttons[3].y = recipientTop;
        buttons[3].setWidth(width() - recipientX - 2);
        buttons[3].setHeight(this.rowHeight);
        buttons[3].fillColor = 995619;
        buttons[3].labelColor = 16777215;
        buttons[3].focusLabelColor = 16777215;
        buttons[3].focusFillColor = 995619;
        buttons[3].focusBorderColors = new int[]{65533};
        add(buttons[3]);
        int messageTop = recipientTop + (this.rowHeight + this.rowGap);
        // A non-focusable caption row for the message editor. It spans the full width and has its
        // frame turned off.
        buttons[4] = new ActionButton(new StyledText("Thông báo nội dung", GameContext.font));
        buttons[4].x = 0;
        buttons[4].y = messageTop;
        buttons[4].setWidth(width());
        buttons[4].setHeight(this.rowHeight);
        buttons[4].fillColor = 2116168;
        buttons[4].labelColor = 13940368;
        buttons[4].borderColors = new int[]{2116168};
        buttons[4].setFocusable(false);
        buttons[4].showFrame = false;
        add(buttons[4]);
        int editorTop = messageTop + (this.rowHeight + this.rowGap);
        this.contentEditor = new ContentEditor();
        this.contentEditor.setFocusable(true);
        this.contentEditor.x = 6;
        // The editor's y is not taken from `editorTop`. It is four row steps below the header plus
        // 4 px. For example, a header of 20 and a row step of 16 give 20 + 64 + 4 = 88.
        this.contentEditor.y = headerHeight + ((this.rowHeight + this.rowGap) << 2) + 4;
        // The editor is inset by its x on both sides, so an x of 6 leaves 6 px margins. `paint`
        // draws the surrounding frame 4 px outside the editor.
        this.contentEditor.setWidth(width() - (this.contentEditor.x << 1));
        // The editor height takes whatever remains after reserving three more row steps, the
        // soft-key bar, one gap and 4 px below the editor. A short screen can therefore make this
        // value small or negative.
        this.contentEditor.setHeight(height() - this.contentEditor.y - (this.rowHeight + this.rowGap) * 3 - GameContext.softkeyImage.getHeight() - this.rowGap - 4);
        this.contentEditor.backgroundColor = 13940368;
        this.contentEditor.foregroundColor = 4076333;
        this.contentEditor.setText("");
        add(this.contentEditor);
        // attachment row: three item slots, each followed by its count
        int attachTop = editorTop + (this.contentEditor.height() + 8 + this.rowGap);
        // A full-width, non-focusable band that gives the attachment row its background colour.
        // The label and the slots are placed at the same y.
        buttons[5] = new ActionButton("");
        buttons[5].x = 0;
        buttons[5].y = attachTop;
        buttons[5].setWidth(width());
        buttons[5].setHeight(this.rowHeight);
        buttons[5].fillColor = 6955781;
        buttons[5].borderColors = new int[]{6955781};
        buttons[5].setFocusable(false);
        add(buttons[5]);
        buttons[6] = new ActionButton(new StyledText("Phụ kiện", GameContext.font));
        buttons[6].x = 0;
        buttons[6].y = attachTop;
        buttons[6].setWidth(labelWidth);
        buttons[6].setHeight(this.rowHeight);
        buttons[6].fillColor = 6955781;
        buttons[6].borderColors = new int[]{6955781};
        buttons[6].setFocusable(false);
        add(buttons[6]);
        buttons[7] = new ActionButton("");
        buttons[7].images = new Image[]{GameContext.slotFrame};
        // Each slot is placed directly after the widget before it, so the three slot-and-count
        // pairs run left to right from the end of the label.
        buttons[7].x = buttons[6].x + buttons[6].width();
        buttons[7].y = attachTop;
        buttons[7].setWidth(GameContext.slotFrame.getWidth() + 2);
        buttons[7].setHeight(GameContext.slotFrame.getHeight() + 2);
        buttons[7].focusBorderColors = new int[]{65533};
        add(buttons[7]);
        // Each slot-and-count pair gets a third of the width left after the label, and the count
        // takes whatever part the slot does not use. For example, a width of 176, a label of 32
        // and a 22 px slot give (176 - 32) / 3 - 22 = 26, so each pair is 48 px wide.
        int countWidth = (width() - buttons[6].width()) / 3 - buttons[7].width();
        // The count starts as "*0". It is rewritten as "*n" after a valid entry in `onCommand` or
        // through `refreshAttachCount`.
        buttons[8] = new ActionButton(new StyledText("*0", GameContext.font));
        buttons[8].x = buttons[7].x + buttons[7].width();
        buttons[8].y = attachTop + 2;
        buttons[8].setWidth(countWidth);
        buttons[8].setHeight(this.rowHeight - 4);
        buttons[8].fillColor = 4076587;
        buttons[8].borderColors = new int[]{4076587};
        buttons[8].focusFillColor = 4076587;
        buttons[8].focusBorderColors = new int[]{65533};
        add(buttons[8]);
        buttons[9] = new ActionButton("");
        buttons[9].images = new Image[]{GameContext.slotFrame};
        buttons[9].x = buttons[8].x + buttons[8].width();
        buttons[9].y = attachTop;
        buttons[9].setWidth(GameContext.slotFrame.getWidth() + 2);
        buttons[9].setHeight(GameContext.slotFrame.getHeight() + 2);
        buttons[9].focusBorderColors = new int[]{65533};
        add(buttons[9]);
        buttons[10] = new ActionButton(new StyledText("*0", GameContext.font));
        buttons[10].x = buttons[9].x + buttons[9].width();
        buttons[10].y = attachTop + 2;
        buttons[10].setWidth(countWidth);
        buttons[10].setHeight(this.rowHeight - 4);
        buttons[10].fillColor = 4076587;
        buttons[10].borderColors = new int[]{4076587};
        buttons[10].focusFillColor = 4076587;
        buttons[10].focusBorderColors = new int[]{65533};
        add(buttons[10]);
        buttons[11] = new ActionButton("");
        buttons[11].images = new Image[]{GameContext.slotFrame};
        buttons[11].x = buttons[10].x + buttons[10].width();
        buttons[11].y = attachTop;
        buttons[11].setWidth(GameContext.slotFrame.getWidth() + 2);
        buttons[11].setHeight(GameContext.slotFrame.getHeight() + 2);
        buttons[11].focusBorderColors = new int[]{65533};
        add(buttons[11]);
        buttons[12] = new ActionButton(new StyledText("*0", GameContext.font));
        buttons[12].x = buttons[11].x + buttons[11].width();
        buttons[12].y = attachTop + 2;
        buttons[12].setWidth(countWidth);
        buttons[12].setHeight(this.rowHeight - 4);
        buttons[12].fillColor = 4076587;
        buttons[12].borderColors = new int[]{4076587};
        buttons[12].focusFillColor = 4076587;
        buttons[12].focusBorderColors = new int[]{65533};
        add(buttons[12]);
        // gift row: copper and gold amounts sent with the mail
        int giftTop = attachTop + (this.rowHeight + this.rowGap);
        buttons[13] = new ActionButton("");
        buttons[13].x = 0;
        buttons[13].y = giftTop;
        buttons[13].setWidth(width());
        buttons[13].setHeight(this.rowHeight);
        buttons[13].fillColor = 2790023;
        buttons[13].borderColors = new int[]{2790023};
        buttons[13].setFocusable(false);
        add(buttons[13]);
        int giftLabelWidth = GameContext.font.charWidth('W') << 2;
        buttons[14] = new ActionButton(new StyledText("Quà tặng", GameContext.font));
        buttons[14].x = 0;
        buttons[14].y = giftTop;
        buttons[14].setWidth(giftLabelWidth);
        buttons[14].setHeight(this.rowHeight);
        buttons[14].fillColor = 2790023;
        buttons[14].borderColors = new int[]{2790023};
        buttons[14].setFocusable(false);
        add(buttons[14]);
        buttons[15] = new ActionButton("");
        buttons[15].images = new Image[]{GameContext.copperIcon};
        buttons[15].x = buttons[14].x + buttons[14].width();
        // The icon is centred vertically in the row. A row of 14 and an icon of 10 give an offset
        // of 2.
        buttons[15].y = giftTop + (this.rowHeight - GameContext.copperIcon.getHeight()) / 2;
        buttons[15].setWidth(GameContext.copperIcon.getWidth());
        buttons[15].setHeight(GameContext.copperIcon.getHeight());
        buttons[15].fillColor = 2790023;
        buttons[15].borderColors = new int[]{2790023};
        buttons[15].setFocusable(false);
        add(buttons[15]);
        // The field width subtracts all three coin icon widths and divides by three, although this
        // row places only the copper and gold icons. With a width of 176, a label of 32 and 12 px
        // icons, the field is (176 - 32 - 36) / 3 = 36 px.
        int giftFieldWidth = (width() - giftLabelWidth - GameContext.copperIcon.getWidth() - GameContext.silverIcon.getWidth() - GameContext.goldIcon.getWidth()) / 3;
        buttons[16] = new ActionButton("");
        // This is the gift copper field. Its value is parsed into `mail.giftCopper`.
        buttons[16].x = buttons[15].x + buttons[15].width();
        buttons[16].y = giftTop + 2;
        buttons[16].setWidth(giftFieldWidth);
        buttons[16].setHeight(this.rowHeight - 4);
        buttons[16].fillColor = 4076587;
        buttons[16].borderColors = new int[]{4076587};
        buttons[16].focusFillColor = 4076587;
        buttons[16].focusBorderColors = new int[]{65533};
        add(buttons[16]);
        buttons[17] = new ActionButton("");
        buttons[17].images = new Image[]{GameContext.goldIcon};
        buttons[17].x = buttons[16].x + buttons[16].width();
        buttons[17].y = giftTop + (this.rowHeight - GameContext.goldIcon.getHeight()) / 2;
        buttons[17].setWidth(GameContext.goldIcon.getWidth());
        buttons[17].setHeight(GameContext.goldIcon.getHeight());
        buttons[17].fillColor = 2790023;
        buttons[17].borderColors = new int[]{2790023};
        buttons[17].setFocusable(false);
        add(buttons[17]);
        buttons[18] = new ActionButton("");
        // This is the gift gold field. Its value is parsed into `mail.giftGold`.
        buttons[18].x = buttons[17].x + buttons[17].width();
        buttons[18].y = giftTop + 2;
        buttons[18].setWidth(giftFieldWidth);
        buttons[18].setHeight(this.rowHeight - 4);
        buttons[18].fillColor = 4076587;
        buttons[18].borderColors = new int[]{4076587};
        buttons[18].focusFillColor = 4076587;
        buttons[18].focusBorderColors = new int[]{65533};
        add(buttons[18]);
        // fee row: copper and gold amounts the recipient has to pay
        int feeTop = giftTop + (this.rowHeight + this.rowGap);
        buttons[19] = new ActionButton("");
        buttons[19].x = 0;
        buttons[19].y = feeTop;
        buttons[19].setWidth(width());
        buttons[19].setHeight(this.rowHeight);
        buttons[19].fillColor = 16711680;
        buttons[19].borderColors = new int[]{16711680};
        buttons[19].setFocusable(false);
        add(buttons[19]);
        int feeLabelWidth = GameContext.font.charWidth('W') << 2;
        buttons[20] = new ActionButton(new StyledText("Phí", GameContext.font));
        buttons[20].x = 0;
        buttons[20].y = feeTop;
        buttons[20].setWidth(feeLabelWidth);
        buttons[20].setHeight(this.rowHeight);
        buttons[20].fillColor = 16711680;
        buttons[20].borderColors = new int[]{16711680};
        buttons[20].setFocusable(false);
        add(buttons[20]);
        buttons[21] = new ActionButton("");
        buttons[21].images = new Image[]{GameContext.copperIcon};
        buttons[21].x = buttons[20].x + buttons[20].width();
        buttons[21].y = feeTop + (this.rowHeight - GameContext.copperIcon.getHeight()) / 2;
        buttons[21].setWidth(GameContext.copperIcon.getWidth());
        buttons[21].setHeight(GameContext.copperIcon.getHeight());
        buttons[21].fillColor = 16711680;
        buttons[21].borderColors = new int[]{16711680};
        buttons[21].setFocusable(false);
        add(buttons[21]);
        // The fee fields are sized with the same formula as the gift fields. Field 22 feeds
        // `mail.feeCopper` and field 24 feeds `mail.feeGold`.
        int feeFieldWidth = (width() - feeLabelWidth - GameContext.copperIcon.getWidth() - GameContext.silverIcon.getWidth() - GameContext.goldIcon.getWidth()) / 3;
        buttons[22] = new ActionButton("");
        buttons[22].x = buttons[21].x + buttons[21].width();
        buttons[22].y = feeTop + 2;
        buttons[22].setWidth(feeFieldWidth);
        buttons[22].setHeight(this.rowHeight - 4);
        buttons[22].fillColor = 4076587;
        buttons[22].borderColors = new int[]{4076587};
        buttons[22].focusFillColor = 4076587;
        buttons[22].focusBorderColors = new int[]{65533};
        add(buttons[22]);
        buttons[23] = new ActionButton("");
        buttons[23].images = new Image[]{GameContext.goldIcon};
        buttons[23].x = buttons[22].x + buttons[22].width();
        buttons[23].y = feeTop + (this.rowHeight - GameContext.goldIcon.getHeight()) / 2;
        buttons[23].setWidth(GameContext.goldIcon.getWidth());
        buttons[23].setHeight(GameContext.goldIcon.getHeight());
        buttons[23].fillColor = 16711680;
        buttons[23].borderColors = new int[]{16711680};
        buttons[23].setFocusable(false);
        add(buttons[23]);
        buttons[24] = new ActionButton("");
        buttons[24].x = buttons[23].x + buttons[23].width();
        buttons[24].y = feeTop + 2;
        buttons[24].setWidth(feeFieldWidth);
        buttons[24].setHeight(this.rowHeight - 4);
        buttons[24].fillColor = 4076587;
        buttons[24].borderColors = new int[]{4076587};
        buttons[24].focusFillColor = 4076587;
        buttons[24].focusBorderColors = new int[]{65533};
        add(buttons[24]);
    }

    public final void paint(Graphics graphics, int x, int y) {
        // Drawing order is background, title, editor frame, widgets, then soft keys. The frame is
        // drawn before the widgets, so the editor is painted over it.
        paintBackground(graphics);
        paintTitle(graphics);
        if (this.contentEditor.isFocused()) {
            // The frame grows 4 px on each side of the editor and switches between the focused and
            // normal styles, so it is the only place that shows whether the editor has focus.
            Draw.drawFrame(graphics, this.contentEditor.x - 4, this.contentEditor.y - 4, this.contentEditor.width() + 8, this.contentEditor.height() + 8, Draw.focusedFrame);
        } else {
            Draw.drawFrame(graphics, this.contentEditor.x - 4, this.contentEditor.y - 4, this.contentEditor.width() + 8, this.contentEditor.height() + 8, Draw.normalFrame);
        }
        paintComponents(graphics, x, y);
        paintSoftKeys(graphics);
    }

    public final void keyPressed(int i) {
        // While the editor has focus, the up codes (50, 1002) and down codes (56, 1003) scroll its
        // text and consume the key. Only at the top or bottom does the key fall through to
        // `super.keyPressed`, so focus can leave the editor.
        if (getFocused() == this.contentEditor) {
            switch (i) {
                case 50:
                case 1002:
                    if (!this.contentEditor.isAtTop()) {
                        this.contentEditor.scrollUp();
                        return;
                    }
                    break;
                case 56:
                case 1003:
                    if (!this.contentEditor.isAtBottom()) {
                        this.contentEditor.scrollDown();
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        // Key codes 52 and 1000 are rewritten to 1002, and 54 and 1001 to 1003. The base screen
        // therefore handles them exactly like the codes the editor branch above treats as up and
        // down.
        switch (i) {
            case 52:
            case 1000:
                i = 1002;
                break;
            case 54:
            case 1001:
                i = 1003;
                break;
            default:
                break;
        }
        super.keyPressed(i);
    }

    /**
     * Checks the draft in a fixed order and stops at the first failure, showing a message and, for
     * field errors, moving focus to the offending field. Only a fully valid draft opens the
     * confirmation dialog.
     */
    private void submit() {
        boolean valid;
        // An empty or null recipient is rejected first and focus goes to `buttons[3]`, so the user
        // lands on the field to fix.
        if (mail.title == null || mail.title.length() == 0) {
            GameCanvas.instance.showMessage("Xin vui lòng nhập các người nhận!");
            setFocus(buttons[3]);
            valid = false;
        } else if (GameContext.session.player.name.equals(mail.title) || GameContext.session.player.id == mail.level) {
            GameCanvas.instance.showMessage("Người nhận có thể không nhận được!");
            setFocus(buttons[3]);
            valid = false;
        } else {
            // The message is read from the editor here rather than trusted from `mail.guildName`,
            // so text set on the editor by any path is used.
            mail.guildName = this.contentEditor.getText();
            if (mail.guildName == null || mail.guildName.length() == 0) {
                GameCanvas.instance.showMessage("Xin vui lòng nhập nội dung người nhận!");
                setFocus(this.contentEditor);
                valid = false;
            } else if (mail.giftGold <= 0 || mail.feeGold <= 0) {
                if (mail.giftCopper <= 0 || mail.feeCopper <= 0) {
                    int i = 0;
                    while (true) {
                        // After all three attachment slots pass, the gift amounts are compared
                        // with the player's `getSkinCode`, `getHairCode` and `getFaceCode` values
                        // in that order. Any gift amount larger than its value stops the submit.
                        if (i >= 3) {
                            if (GameContext.session.player.getSkinCode() < mail.giftGold) {
                                GameCanvas.instance.showMessage("Hãy kiểm tra số lượng tiền món quà!");
                                valid = false;
                                break;
                            } else if (GameContext.session.player.getHairCode() < mail.giftSilver) {
                                GameCanvas.instance.showMessage("Hãy kiểm tra số lượng quà tặng bạc!");
                                valid = false;
                                break;
                            } else if (GameContext.session.player.getFaceCode() < mail.giftCopper) {
                                GameCanvas.instance.showMessage("Hãy kiểm tra số lượng quà tặng đồng!");
                                valid = false;
                                break;
                            } else {
                                valid = true;
                                break;
                            }
                        }
                        short s = mail.itemSlots[i];
                        // A slot value of -1 marks an empty attachment, and a slot the player no
                        // longer has (`getSlot` gives null) is also skipped. Only a found slot
                        // whose count is below the requested count fails.
                        if (s == -1) {
                            i++;
                        } else {
                            ItemSlot entry = GameContext.session.player.getSlot(s);
                            if (entry == null) {
                                i++;
                            } else if (entry.count >= mail.itemCounts[i]) {
                                i++;
                            } else {
                                GameCanvas.instance.showMessage("Hãy kiểm tra các tập tin đính kèm" + (i + 1) + "Số!");
                                // The slot index maps to its count field as `2i + 8`: slot 0
                                // focuses `buttons[8]`, slot 1 `buttons[10]` and slot 2
                                // `buttons[12]`.
                                setFocus(buttons[(i << 1) + 8]);
                                valid = false;
                                break;
                            }
                        }
                    }
                } else {
                    GameCanvas.instance.showMessage("Đồng đồng không thể nhận được!");
                    valid = false;
                }
            } else {
                GameCanvas.instance.showMessage("không thể nhận được quà tặng!");
                valid = false;
            }
        }
        if (valid) {
            // Dialog id 110 is the one matched in `onCommand`, and because this form is its
            // listener, the user's choice comes back there.
            Screen choiceScreen = new ChoiceDialog(110, null, buildSummary(), new String[]{"Gửi", "Huỷ"}, null, true);
            choiceScreen.setListener(this);
            choiceScreen.show();
        }
    }

    /**
     * Builds the confirmation text from the static `mail`: the recipient, then any attachments,
     * then gift amounts and fee amounts, each section shown only when it has a positive entry. It
     * is static because it reads nothing but `mail` and `GameContext`.
     */
    private static CompareDialog buildSummary() {
        CompareDialog compareDialog = new CompareDialog();
        compareDialog.append("Đến:" + mail.title);
        boolean hasItems = false;
        // The loop stops at the first slot that is not -1, which is enough to decide whether the
        // attachments section is shown.
        for (int i = 0; i < mail.itemSlots.length && !hasItems; i++) {
            if (mail.itemSlots[i] != -1) {
                hasItems = true;
            }
        }
        if (hasItems) {
            compareDialog.append("\n#00ff00Phụ kiện:#");
            for (int i = 0; i < mail.itemSlots.length; i++) {
                short s = mail.itemSlots[i];
                ItemSlot entry = GameContext.session.player.getSlot(s);
                // Slots whose lookup gives null are left out, so the section lists only
                // attachments the player still holds, each with its icon, coloured name and
                // requested count.
                if (entry != null) {
                    compareDialog.append("\n");
                    compareDialog.append(entry.item.getIcon());
                    compareDialog.append(entry.item.name, entry.item.getNameColor());
                    compareDialog.append(" x " + mail.itemCounts[i]);
                }
            }
        } else if (mail.giftGold == 0 && mail.giftSilver == 0 && mail.giftCopper == 0 && mail.feeGold == 0 && mail.feeSilver == 0 && mail.feeCopper == 0) {
            compareDialog.append("\nLoại: đồng bằng văn bản tập tin");
        }
        // Silver is listed when positive even though the form has no silver field, so a silver
        // value set elsewhere on `mail` still appears.
        if (mail.giftGold > 0 || mail.giftSilver > 0 || mail.giftCopper > 0) {
            compareDialog.append("\n#00ff00Quà tặng:#");
            if (mail.giftGold > 0) {
                compareDialog.append("\n");
                compareDialog.append(GameContext.goldIcon);
                compareDialog.append(" " + mail.giftGold);
            }
            if (mail.giftSilver > 0) {
                compareDialog.append("\n");
                compareDialog.append(GameContext.silverIcon);
                compareDialog.append(" " + mail.giftSilver);
            }
            if (mail.giftCopper > 0) {
                compareDialog.append("\n");
                compareDialog.append(GameContext.copperIcon);
                compareDialog.append(" " + mail.giftCopper);
            }
        }
        if (mail.feeGold > 0 || mail.feeSilver > 0 || mail.feeCopper > 0) {
            compareDialog.append("\n#ff0000Phí:#");
            if (mail.feeGold > 0) {
                compareDialog.append("\n");
                compareDialog.append(GameContext.goldIcon);
                compareDialog.append(" " + mail.feeGold);
            }
            if (mail.feeSilver > 0) {
                compareDialog.append("\n");
                compareDialog.append(GameContext.silverIcon);
                compareDialog.append(" " + mail.feeSilver);
            }
            if (mail.feeCopper > 0) {
                compareDialog.append("\n");
                compareDialog.append(GameContext.copperIcon);
                compareDialog.append(" " + mail.feeCopper);
            }
        }
        return compareDialog;
    }

    /**
     * Opens the item picker with id 102 and tells it which attachment slot (0 to 2) it fills. The
     * picker is registered as its own listener, not as this form's.
     */
    private static void openItemPicker(int slotIndex) {
        EquipmentScreen equipmentScreen = new EquipmentScreen(102);
        equipmentScreen.slotIndex = slotIndex;
        equipmentScreen.setListener(equipmentScreen);
        equipmentScreen.show();
    }

    /**
     * Keeps the input box and replaces the game canvas with it on the MIDP display. The canvas is
     * restored only when command 4 (confirm) or 5 (cancel) reaches `onCommand`.
     */
    private void openInput(String title, String label, String text, int maxLength, int mode) {
        this.inputBox = InputBox.create(this, title, label, text, maxLength, mode);
        MainMIDlet.display.setCurrent(this.inputBox);
    }

    public final void onCommand(Screen screen, Widget listener, int i) {
        // Commands from this form's soft keys are handled first by the switch below. Commands 4
        // and 5 are then handled for any source screen, and dialog id 110 is handled last by
        // screen id.
        if (screen == null) {
            return;
        }
        if (screen == this) {
            switch (i) {
                case 0:
                    Widget focused = getFocused();
                    if (focused == buttons[1]) {
                        // The friend list is a scroll panel wrapped around the player's contact
                        // menu. The menu is created once with id 100 and stored on the player, so
                        // later openings reuse it.
                        ScrollPanel scrollPanel = new ScrollPanel();
                        scrollPanel.header = new StyledText("Liên hệ", GameContext.font);
                        scrollPanel.style = 59;
                        scrollPanel.id = 67;
                        if (GameContext.session.player.contactMenu == null) {
                            GameContext.session.player.contactMenu = new ContactMenuScreen(100);
                        }
                        scrollPanel.setContent(GameContext.session.player.contactMenu);
                        scrollPanel.setCanvas(GameCanvas.instance);
                        scrollPanel.layout();
                        scrollPanel.show();
                    } else if (focused == buttons[3]) {
                        // Recipient names are limited to 10 characters and message texts to 100.
                        // Both open with the current value filled in.
                        openInput("Người nhận", "Tên", mail.title, 10, 0);
                    } else if (focused == this.contentEditor) {
                        openInput("Thông báo nội dung", "Văn bản", this.contentEditor.getText(), 100, 0);
                    } else if (focused == buttons[7]) {
                        openItemPicker(0);
                    } else if (focused == buttons[8]) {
                        // The three count fields open empty with mode 2, the same mode used for
                        // every field whose text is later passed to `Integer.parseInt`.
                        openInput("Vào", "Số mục", null, 10, 2);
                    } else if (focused == buttons[9]) {
                        openItemPicker(1);
                    } else if (focused == buttons[10]) {
                        openInput("Vào", "Số mục", null, 10, 2);
                    } else if (focused == buttons[11]) {
                        openItemPicker(2);
                    } else if (focused == buttons[12]) {
                        openInput("Vào", "Số mục", null, 10, 2);
                    } else if (focused == buttons[16]) {
                        // The gift fields show the player's current value in the prompt and
                        // prefill the current amount. The fee fields allow 12 characters instead
                        // of 10.
                        openInput("Vào", "Số đồng tặng 0\n" + GameContext.session.player.getFaceCode(), "" + mail.giftCopper, 10, 2);
                    } else if (focused == buttons[18]) {
                        openInput("Vào", "Số lượng tiền tặng 0\n" + GameContext.session.player.getSkinCode(), "" + mail.giftGold, 10, 2);
                    } else if (focused == buttons[22]) {
                        openInput("Vào", "Số lượng đồng", "" + mail.feeCopper, 12, 2);
                    } else if (focused == buttons[24]) {
                        openInput("Vào", "Số lượng tiền nhận được", "" + mail.feeGold, 12, 2);
                    }
                    break;
                case 8:
                    submit();
                    break;
                case 9:
                    goBack();
                    break;
                default:
                    break;
            }
        }
        // Command 4 returns the entered text. Focus is still on the widget that opened the input
        // box, so it decides which `mail` field and label receive the text.
        if (i == 4) {
            MainMIDlet.display.setCurrent(GameCanvas.instance);
            String text = InputBox.getText();
            Widget focused = getFocused();
            if (focused == buttons[3]) {
                // Only the recipient and the message are stored without any checks.
                mail.title = text;
                buttons[3].setText(text);
                return;
            }
            if (focused == this.contentEditor) {
                this.contentEditor.setText(text);
                mail.guildName = text;
                return;
            }
            if (focused == buttons[8]) {
                int count = -1;
                try {
                    count = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                }
                if (count <= 0 || count > 127) {
                    GameCanvas.instance.showMessage("Hãy kiểm tra số của Phụ lục 1!");
                    return;
                }
                // The count goes as a byte, so above 127 is rejected like zero. Text that doesn't
                // parse leaves count at -1, which is rejected too.
                mail.itemCounts[0] = (byte) count;
                buttons[8].setText(new StyledText("*" + count, GameContext.font));
                return;
            } else if (focused == buttons[10]) {
                int count = -1;
                try {
                    count = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                }
                if (count <= 0 || count > 127) {
                    GameCanvas.instance.showMessage("Hãy kiểm tra số của Phụ lục 2!");
                    return;
                }
                mail.itemCounts[1] = (byte) count;
                buttons[10].setText(new StyledText("*" + count, GameContext.font));
                return;
            } else if (focused == buttons[12]) {
                int count = -1;
                try {
                    count = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                }
                if (count <= 0 || count > 127) {
                    GameCanvas.instance.showMessage("Hãy kiểm tra số của Phụ lục 3!");
                    return;
                }
                mail.itemCounts[2] = (byte) count;
                buttons[12].setText(new StyledText("*" + count, GameContext.font));
                return;
            } else if (focused == buttons[16]) {
                int amount = -1;
                try {
                    amount = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                }
                // Money fields accept zero but reject negatives and text that does not parse. Text
                // above the `int` range, such as the 12-digit "999999999999" allowed in fee
                // fields, makes `parseInt` throw, leaves -1 and is rejected.
                if (amount < 0) {
                    GameCanvas.instance.showMessage("Hãy kiểm tra số lượng quà tặng đồng!");
                    return;
                }
                mail.giftCopper = amount;
                buttons[16].setText(new StyledText("" + amount, GameContext.font));
                return;
            } else if (focused == buttons[18]) {
                int amount = -1;
                try {
                    amount = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                }
                if (amount < 0) {
                    GameCanvas.instance.showMessage("Hãy kiểm tra số lượng tiền món quà!");
                    return;
                }
                mail.giftGold = amount;
                buttons[18].setText(new StyledText("" + amount, GameContext.font));
                return;
            } else if (focused == buttons[22]) {
                int amount = -1;
                try {
                    amount = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                }
                if (amount < 0) {
                    GameCanvas.instance.showMessage("Hãy kiểm tra số tiền thu được!");
                    return;
                }
                mail.feeCopper = amount;
                buttons[22].setText(new StyledText("" + amount, GameContext.font));
                return;
            } else if (focused == buttons[24]) {
                int amount = -1;
                try {
                    amount = Integer.parseInt(text);
                } catch (NumberFormatException e) {
                }
                if (amount < 0) {
                    GameCanvas.instance.showMessage("Hãy kiểm tra số lượng tiền món quà!");
                    return;
                }
                mail.feeGold = amount;
                buttons[24].setText(new StyledText("" + amount, GameContext.font));
                return;
            } else {
                return;
            }
        }
        // Command 5 only restores the canvas, so all `mail` values and labels stay as they were.
        if (i == 5) {
            MainMIDlet.display.setCurrent(GameCanvas.instance);
            return;
        }
        switch (screen.id) {
            case 110:
                ChoiceDialog choiceScreen = (ChoiceDialog) screen;
                String option = choiceScreen.getSelectedOption();
                // A null selection or "Huỷ" closes the dialog; any other option sends, waits for the
                // reply (the stand-in's notice says how it went), then closes the dialog and the form.
                if (option != null && !option.equals("Huỷ")) {
                    // When the fee check fails, the method returns before either close call, so
                    // the confirmation dialog stays open with the message shown.
                    if (mail.hasFee() && !mail.isFeeAllowed()) {
                        GameCanvas.instance.showMessage("Mất phí để mua đồ!");
                        return;
                    }
                    // The whole static draft is handed to `Action.forMail` and sent. The dialog
                    // and then the form are closed right after the send call, so `onClose` runs
                    // for the form's own id.
                    Action action = Action.forMail(mail);
                    GameCanvas.instance.sendAction(true, action);
                    choiceScreen.close();
                    close();
                    break;
                }
                choiceScreen.close();
                return;
            default:
                break;
        }
    }

    /**
     * A dismiss is treated exactly like a close.
     */
    public final void onDismiss(Screen screen) {
        onClose(screen);
    }

    public final void onClose(Screen screen) {
        // The screen is closed before its id is checked. Only this form's id (97) clears the
        // static draft and widgets, and other screens such as the dialog are just closed.
        screen.close();
        switch (screen.id) {
            case 97:
                mail = null;
                // Each slot is cleared before the array reference itself is dropped. After this,
                // any static helper call fails until a new form is built.
                for (int i = 0; i < buttons.length; i++) {
                    buttons[i] = null;
                }
                buttons = null;
                return;
            default:
                return;
        }
    }

    /**
     * Shows the chosen item image over the empty frame for attachment slot 0, 1 or 2, that is
     * `buttons[2 * slot + 7]`. Any other index is ignored.
     */
    public static void setAttachImage(int slotIndex, Image image) {
        switch (slotIndex) {
            case 0:
                buttons[7].images = new Image[]{GameContext.slotFrame, image};
                return;
            case 1:
                buttons[9].images = new Image[]{GameContext.slotFrame, image};
                return;
            case 2:
                buttons[11].images = new Image[]{GameContext.slotFrame, image};
                return;
            default:
                return;
        }
    }

    /**
     * Copies `mail.itemCounts` for the slot into its "*n" label, using `buttons[2 * slot + 8]`.
     * Indexes outside 0 to 2 do nothing.
     */
    public static void refreshAttachCount(int slotIndex) {
        switch (slotIndex) {
            case 0:
                buttons[8].setText(new StyledText("*" + mail.itemCounts[0], GameContext.font));
                return;
            case 1:
                buttons[10].setText(new StyledText("*" + mail.itemCounts[1], GameContext.font));
                return;
            case 2:
                buttons[12].setText(new StyledText("*" + mail.itemCounts[2], GameContext.font));
                return;
            default:
                return;
        }
    }

    /**
     * Writes the nickname onto the recipient field label. It needs a form to be open, because
     * `buttons` is null after the form closes.
     */
    public static void setRecipient(String nickname) {
        buttons[3].setText(nickname);
    }

    /**
     * Makes one widget unfocusable when the index is within 0 to 24, so focus movement skips it.
     * Out-of-range indexes are ignored.
     */
    public static void hideItem(int buttonIndex) {
        if (buttonIndex >= 0 && buttonIndex < buttons.length) {
            buttons[buttonIndex].setFocusable(false);
        }
    }

    /** Same as refreshAttachCount. */
    public static void refreshSlot(int slotIndex) {
        refreshAttachCount(slotIndex);
    }
}
