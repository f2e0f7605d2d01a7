package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import unnamed.ActionButton;
import unnamed.ContactForm;
import unnamed.GameContext;
import unnamed.GiftMailForm;
import unnamed.ItemSlot;
import unnamed.MailDetailScreen;
import unnamed.MailListScreen;
import unnamed.Player;
import unnamed.PlayerProfile;

/** Job 18: inbox, read, take the attachments (paying the fee), delete, reply; gift mail with an attachment. */
class MailTest {
    private static int bagCount(int itemId) {
        int n = 0;
        for (short s = 20; s < 84; s++) {
            ItemSlot e = GameContext.session.player.getSlot(s);
            n += e != null && e.item != null && e.item.id == itemId ? e.count : 0;
        }
        return n;
    }

    /** A mail from the other player: 2 potions of its slot 20, 50 copper, a fee of 30 copper (and the gold). */
    private static void mailFrom(Peer other, Player to, String subject, int feeGold) throws Exception {
        PlayerProfile m = new PlayerProfile();
        m.level = to.id;
        m.title = to.name;
        m.description = subject;
        m.guildName = "Qua cho ban";
        m.giftCopper = 50;
        m.feeCopper = 30;
        m.feeGold = feeGold;
        m.itemSlots[0] = 20;
        m.itemCounts[0] = 2;
        other.send(Action.forMail(m));
    }

    private static unnamed.ItemList mails(MailListScreen screen) throws Exception {
        return (unnamed.ItemList) QuestTest.field(screen, "mailList");
    }

    private static PlayerProfile selected(MailListScreen inbox) throws Exception {
        return (PlayerProfile) mails(inbox).getSelectedItem();
    }

    /** The mail menu's inbox: a tab page, its list laid out on it. */
    private static MailListScreen openInbox() throws Exception {
        Peer.mainMenu("X\u00e3 h\u1ed9i", "E-mail");
        Peer.choose("H\u1ed9p th\u01b0 \u0111\u1ebfn");
        Emulator.waitFor("the inbox", () -> GameCanvas.instance.topScreen() instanceof ContactForm);
        return (MailListScreen) ((ContactForm) GameCanvas.instance.topScreen()).getContent();
    }

    @Test
    void inboxReadTakeDeleteReplyAndGiftMail() throws Exception {
        Peer.playOnMap("mail18", "Mail18");
        Peer other = Peer.create("peer18", "Ban18");
        Player me = GameContext.session.player;
        mailFrom(other, me, "Thu mot", 0);
        int potions = bagCount(1), gold = me.gold;

        // the inbox, the mail listed
        MailListScreen inbox = openInbox();
        Emulator.waitFor("the mail", () -> inbox.totalCount == 1);
        assertEquals(1, inbox.widgets.size(), "the list on the page");
        assertEquals("Thu mot", selected(inbox).description);

        // "Xem": the full mail comes in place of the only one and opens at once; "Nhận" with its fee: OK
        Emulator.key(53);
        Emulator.waitFor("the mail menu", () -> GameCanvas.instance.topScreen() instanceof unnamed.ChoiceDialog);
        assertEquals(0, Emulator.drawn("Menu"), "the page's soft-key labels give way to the menu's");
        Peer.choose("Xem");
        Emulator.waitFor("the mail", () -> GameCanvas.instance.topScreen() instanceof MailDetailScreen);
        assertTrue(selected(inbox).fromServer, "the full mail in the list");
        PlayerProfile mail = selected(inbox);
        assertEquals("Ban18", mail.name);
        assertEquals(2, mail.equipment[0].count);
        Emulator.key(-6);
        Peer.choose("OK");
        Emulator.waitFor("the attachments taken", () -> mail.equipment == null);
        Peer.settle();
        assertEquals(potions + 2, bagCount(1));
        assertEquals(gold + 50 - 30, GameContext.session.player.gold);
        Emulator.key(-7);

        // "Trả lời": the gift mail form addressed to the sender; 20 copper as a gift, "Gửi"
        Emulator.key(53);
        Peer.choose("Tr\u1ea3 l\u1eddi");
        Emulator.waitFor("the gift mail form", () -> GameCanvas.instance.topScreen() instanceof GiftMailForm);
        GiftMailForm form = (GiftMailForm) GameCanvas.instance.topScreen();
        assertEquals("Ban18", GiftMailForm.mail.title);
        // "Danh sách bạn bè" (the sender made a friend first): the picker lists the friend, who is chosen
        GameCanvas.instance.sendAction(true, Action.relation((byte) 1, other.player.id, other.player.name));
        Peer.settle();
        Emulator.closeMessages();
        form.setFocus((ActionButton) form.widgets.elementAt(1));
        Emulator.key(53);
        Emulator.waitFor("the friend in the picker", () -> me.contactMenu != null && me.contactMenu.findContact(other.player.id) != null);
        assertEquals(1, me.contactMenu.widgets.size(), "the picker's list laid out on it");
        Emulator.key(53);
        Peer.choose("L\u00e0m cho ng\u01b0\u1eddi nh\u1eadn");
        Emulator.waitFor("the form again", () -> GameCanvas.instance.topScreen() == form);
        // the content box: fire, the text typed, OK
        form.setFocus(form.contentEditor);
        Emulator.key(53);
        Emulator.type("Cam on ban!");
        assertEquals("Cam on ban!", form.contentEditor.getText());
        // the first attachment slot: the bag picker, down past the worn slots into "Túi 1", its first cell, "Thêm vào Phụ lục"
        form.setFocus((ActionButton) form.widgets.elementAt(8));
        Emulator.key(53);
        Emulator.waitFor("the item picker", () -> GameCanvas.instance.findScreenById(102) != null);
        unnamed.EquipmentScreen picker = (unnamed.EquipmentScreen) GameCanvas.instance.findScreenById(102);
        EquipmentTest.intoBag(picker);
        Emulator.key(53);
        Peer.choose("Th\u00eam v\u00e0o Ph\u1ee5 l\u1ee5c");
        Emulator.waitFor("attached, the picker closed", () -> GameCanvas.instance.topScreen() == form);
        assertEquals(20, GiftMailForm.mail.itemSlots[0]);
        // its count: 200 is more than the mail's byte holds, refused
        form.setFocus((ActionButton) form.widgets.elementAt(9));
        Emulator.key(53);
        Emulator.type("200");
        InGame.awaitMessage("Ph\u1ee5 l\u1ee5c 1");
        assertEquals(1, GiftMailForm.mail.itemCounts[0]);
        // what the gift field puts into the mail
        GiftMailForm.mail.giftCopper = 20;
        int before = GameContext.session.player.gold;
        Emulator.key(-6);
        Peer.choose("G\u1eedi");
        Emulator.waitFor("the postage paid", () -> GameContext.session.player.gold == before - 10 - 20);
        Peer.settle();
        Emulator.closeMessages();
        assertEquals(inbox.popup, GameCanvas.instance.topScreen(), "sent: the form closed, the inbox again");

        // "Xóa": the mail leaves the list
        Emulator.key(53);
        Peer.choose("X\u00f3a");
        Emulator.waitFor("the mail deleted", () -> inbox.totalCount == 0);

        // the other player's inbox has it, with the item
        other.send(Action.listMail((byte) 1, (short) 0, (byte) 20));
        MailListScreen page = (MailListScreen) other.payloadOf(90);
        assertEquals(1, page.totalCount);
        other.send(Action.viewMail(((PlayerProfile) mails(page).get(0)).id));
        PlayerProfile got = (PlayerProfile) other.payloadOf(91);
        assertEquals("Cam on ban!", got.description);
        assertEquals(me.name, got.name);
        assertEquals(1, got.equipment[0].count);

        // a fee of 50 gold (the player holds 2): "Nhận" is refused, naming the fee as the mail shows it
        mailFrom(other, me, "Thu hai", 50);
        Peer.closeScreens();
        MailListScreen again = openInbox();
        Emulator.waitFor("the mail", () -> again.totalCount == 1);
        Emulator.key(53);
        Peer.choose("Xem");
        Emulator.waitFor("the mail", () -> GameCanvas.instance.topScreen() instanceof MailDetailScreen);
        String fee = "50 v\u00e0ng 0 b\u1ea1c 30 \u0111\u1ed3ng";
        assertEquals(1, Emulator.drawn("Ph\u00ed: " + fee));
        Emulator.key(-6);
        Peer.choose("OK");
        Peer.settle();
        assertTrue(Emulator.messages().contains("Kh\u00f4ng \u0111\u1ee7 ti\u1ec1n tr\u1ea3 ph\u00ed (" + fee + ")!"), Emulator.messages());
        Peer.closeScreens();
    }
}
