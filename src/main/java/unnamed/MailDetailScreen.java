/*
 * Shows one mail's wrapped text, scrollable one line at a time, above a fixed attachment box at
 * the foot of the screen. The constructor sets the mail's status to 1 and shows the left soft key
 * only when the mail has attachments. A command from this screen either closes it or leads to
 * take(), going first through dialog 252 when there is a fee. take() binds the action to this
 * screen, so the reply's handleEvent clears the mail's items, gift and fee.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import game.main.Action;
import game.main.GameCanvas;
import game.main.GameListener;

/**
 * One mail (MailListScreen "Xem"): sender, subject and text, then the attachment box (widget 0):
 * the items, the gift money (giftGold / giftSilver / giftCopper) and the fee to pay (feeGold /
 * feeSilver / feeCopper). OK takes the attachments (Action.takeMail), after a
 * confirmation when there is a fee; the reply empties the box.
 */
public final class MailDetailScreen extends Screen implements CommandListener2, GameListener {
    private PlayerProfile mail;
    private String[] lines;
    private Widget box = new Widget();
    private int top;

    public MailDetailScreen(PlayerProfile mail) {
        super(232);
        this.mail = mail;
        title = "E-mail";
        backgroundColor = 2116168;
        mail.setStatusActive((byte) 1);
        Font f = Screen.textFont();
        int lh = f.getHeight() + 2;
        // The text is wrapped once, at the inner width less 4 px of padding; a null title shows as
        // empty.
        lines = Draw.wrapText("T\u1eeb: " + mail.name + "\nTi\u00eau \u0111\u1ec1: " + (mail.title == null ? "" : mail.title)
                + "\n" + mail.description, f, width - 2 * margin - 4);
        box.x = margin;
        box.setWidth(width - 2 * margin);
        // Three text rows (items, gift money, fee) plus 2 px of padding above and below.
        box.setHeight(lh * 3 + 4);
        // The box sits just above the bottom bar, so the text area is whatever height remains
        // above it.
        box.y = height - Widget.bottomBarHeight - margin - box.getHeight();
        box.focusable = true;
        addWidget(box);
        setSoftKeys(mail.hasEquipment() ? "Nh\u1eadn" : null, "Quay l\u1ea1i");
        setCommandListener(this);
    }

    public void handleKey(int key) {
        if (key == 1002 || key == 50) {
            top = Math.max(0, top - 1);
        } else if (key == 1003 || key == 56) {
            // top stops at the last wrapped line, so at least one line stays visible; with no
            // lines it stays 0.
            top = Math.min(Math.max(0, lines.length - 1), top + 1);
        } else {
            super.handleKey(key);
        }
    }

    public void paint(Graphics g, int ox, int oy) {
        paintBackground(g);
        Font f = Screen.textFont();
        int lh = f.getHeight() + 2;
        g.setFont(f);
        g.setColor(highlightColor);
        g.drawString(title, x + width / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
        g.setColor(textColor);
        int ty = y + headerHeight + margin;
        // Lines are drawn from top until the next one would come within 2 px of the box; box.y is
        // relative to the screen, hence y + box.y.
        for (int i = top; i < lines.length && ty + lh <= y + box.y - 2; i++, ty += lh) {
            g.drawString(lines[i], x + margin + 2, ty, Graphics.TOP | Graphics.LEFT);
        }
        int bx = ox + box.x, by = oy + box.y;
        g.setColor(borderColor);
        g.drawRect(bx, by, box.getWidth() - 1, box.getHeight() - 1);
        int ix = bx + 2;
        for (int i = 0; mail.equipment != null && i < mail.equipment.length; i++) {
            ItemSlot e = mail.equipment[i];
            if (e != null && e.item != null && e.count > 0) {
                g.drawImage(e.item.icon(), ix, by + 2, Graphics.TOP | Graphics.LEFT);
                g.setColor(textColor);
                g.drawString("" + e.count, ix + 20, by + 2, Graphics.TOP | Graphics.LEFT);
                // Each shown item takes 40 px, with its count 20 px right of the icon; null or
                // empty slots leave no gap.
                ix += 40;
            }
        }
        g.setColor(0xffff00);
        if (mail.giftGold > 0 || mail.giftSilver > 0 || mail.giftCopper > 0) {
            // The gift goes on the second row and the fee on the third, each one line height
            // lower.
            g.drawString("Ti\u1ec1n: " + mail.giftGold + " v\u00e0ng " + mail.giftSilver + " b\u1ea1c " + mail.giftCopper + " \u0111\u1ed3ng", bx + 2, by + 2 + lh, Graphics.TOP | Graphics.LEFT);
        }
        if (mail.hasFee()) {
            g.setColor(0xff6060);
            g.drawString("Ph\u00ed: " + mail.feeGold + " v\u00e0ng " + mail.feeSilver + " b\u1ea1c " + mail.feeCopper + " \u0111\u1ed3ng", bx + 2, by + 2 + 2 * lh, Graphics.TOP | Graphics.LEFT);
        }
        paintSoftKeys(g);
    }

    public void onCommand(Screen screen, Widget widget, int command) {
        if (screen == this) {
            // Command 9 closes; any other command from this screen acts only when the mail has
            // attachments.
            if (command == 9) {
                close();
            } else if (mail.hasEquipment()) {
                if (mail.hasFee()) {
                    ChoiceDialog d = new ChoiceDialog(252, "Tr\u1ea3 ph\u00ed \u0111\u1ec3 nh\u1eadn ph\u1ee5 ki\u1ec7n?", new String[] { "OK", "Quay l\u1ea1i" }, true);
                    d.setCommandListener(this);
                    d.show();
                } else {
                    take();
                }
            }
            return;
        }
        // The dialog is closed first; it leads to take() only for dialog 252 with command 0 and
        // "OK" chosen.
        screen.close();
        if (screen.id == 252 && command == 0 && "OK".equals(((ChoiceDialog) screen).getSelectedText())) {
            take();
        }
    }

    private void take() {
        Action a = Action.takeMail(mail.id);
        // Binding routes the server's reply to this screen's handleEvent.
        GameContext.bindAction(a, this);
        GameCanvas.instance.sendAction(true, a);
    }

    public void onDismiss(Screen screen) {
        screen.close();
    }

    /** The attachments were taken: the box is emptied. */
    public void handleEvent(Action action) {
        // Clearing the local copy makes paint draw an empty box from now on.
        mail.equipment = null;
        mail.giftGold = mail.giftSilver = mail.giftCopper = 0;
        mail.feeGold = mail.feeSilver = mail.feeCopper = 0;
        // Only the back key remains after the attachments are taken.
        setSoftKeys(null, "Quay l\u1ea1i");
        // the mail guide's last hint pointed at this OK: the guide ends (seen, saved), the player walks again
        if (GameContext.session.player.emailNoticeShown) {
            GameContext.session.player.emailNoticeShown = false;
            Player.markKitNoticeShown();
        }
    }
}
