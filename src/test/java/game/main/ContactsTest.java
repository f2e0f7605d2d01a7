package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.jupiter.api.Test;

import unnamed.ChatForm;
import unnamed.ChatMessage;
import unnamed.ChoiceDialog;
import unnamed.ContactForm;
import unnamed.ContactMenuScreen;
import unnamed.DetailScreen;
import unnamed.GameContext;
import unnamed.Player;
import unnamed.QuestListScreen;
import unnamed.SkillSlot;

/** Job 17: friends from a chat line, the contact tabs (recent, friends, blacklist), viewing another player. */
class ContactsTest {
    private static ContactForm contacts() throws Exception {
        Emulator.waitFor("the contacts", () -> GameCanvas.instance.findScreenById(67) instanceof ContactForm);
        return (ContactForm) GameCanvas.instance.findScreenById(67);
    }

    /** Fire on the tab's contact with this id (the list's selection moved onto it). */
    private static void fireOn(ContactMenuScreen tab, int id) throws Exception {
        Emulator.waitFor("the contact on the tab", () -> tab.findContact(id) != null);
        Peer.select(tab, tab.findContact(id));
        tab.onCommand(tab, null, 0);
    }

    @Test
    void friendsRecentBlacklistAndViewAPlayer() throws Exception {
        Peer.playOnMap("cont17", "Cont17");
        Peer other = Peer.create("peer17", "Ban17");
        Player me = GameContext.session.player;

        // a line of the other player in the chat window: fire, "Thêm bạn bè"
        other.send(Action.chat(ChatMessage.create((byte) 2, "Ket ban nhe?", -1, null, (byte) 0)));
        Emulator.waitFor("the line", () -> GameContext.chatLines.get(new Byte((byte) 2)) != null);
        Peer.closeScreens();
        GameCanvas.instance.showMainMenu();
        QuestListScreen world = (QuestListScreen) GameCanvas.instance.findScreenById(62).widgets.elementAt(2);
        world.onCommand(world, null, 0);
        Peer.choose("Th\u00eam b\u1ea1n b\u00e8");
        Peer.settle();
        Peer.closeScreens();

        // contacts, friends tab: the other player is listed, online
        GameCanvas.instance.showContactMenu();
        assertEquals(0, contacts().x, "the tab bar starts at the left edge");
        contacts().select(1);
        fireOn(me.itemMap, other.player.id);
        assertEquals(1, me.itemMap.findContact(other.player.id).status);

        // "Xem hồ sơ": the player's menu, "Xem chi tiết" shows the details
        Peer.choose("Xem h\u1ed3 s\u01a1");
        Peer.choose("Xem chi ti\u1ebft");
        Emulator.waitFor("the details", () -> GameCanvas.instance.topScreen() instanceof DetailScreen);
        GameCanvas.instance.topScreen().close();
        // the same menu's skills and pets
        fireOn(me.itemMap, other.player.id);
        Peer.choose("Xem h\u1ed3 s\u01a1");
        Peer.choose("Xem K\u1ef9 n\u0103ng");
        Peer.settle();
        assertEquals(49, GameCanvas.instance.topScreen().id, "the player's skill form");
        assertTrue(((SkillSlot) GameCanvas.instance.topScreen().widgets.elementAt(0)).list.size() > 0, "its skills");
        GameCanvas.instance.topScreen().close();
        fireOn(me.itemMap, other.player.id);
        Peer.choose("Xem h\u1ed3 s\u01a1");
        Peer.choose("Xem Th\u00fa nu\u00f4i");
        Emulator.waitFor("the pets", () -> GameCanvas.instance.topScreen() instanceof ChoiceDialog
                && ((ChoiceDialog) GameCanvas.instance.topScreen()).indexOf("Quay l\u1ea1i") >= 0
                && ((ChoiceDialog) GameCanvas.instance.topScreen()).id == -1);
        assertEquals(0, ((ChoiceDialog) GameCanvas.instance.topScreen()).indexOf("Th\u1ecf Con"), "its pet");
        GameCanvas.instance.topScreen().close();

        // "Gửi tin nhắn": the chat form for that player; the player is now among the recent contacts
        fireOn(me.itemMap, other.player.id);
        Peer.choose("G\u1eedi tin nh\u1eafn");
        Emulator.waitFor("the chat form", () -> MainMIDlet.display.getCurrent() instanceof ChatForm);
        Emulator.fill("Chao ban");
        Emulator.command("OK");
        Peer.settle();
        assertTrue(other.poll().chat().contains("Cont17: Chao ban"));
        assertNotNull(me.monsterMap.findContact(other.player.id), "recent contact");

        // "danh sách đen": off the friends, onto the blacklist; then off the blacklist again
        fireOn(me.itemMap, other.player.id);
        Peer.choose("danh s\u00e1ch \u0111en");
        Peer.settle();
        assertNull(me.itemMap.findContact(other.player.id));
        contacts().select(2);
        fireOn(me.npcMap, other.player.id);
        Peer.choose("H\u1ee7y b\u1ecf Danh s\u00e1ch \u0111en");
        Peer.settle();
        assertNull(me.npcMap.findContact(other.player.id));
        contacts().select(0);
        contacts().select(2);
        Peer.settle();
        assertNull(me.npcMap.findContact(other.player.id), "the stand-in's blacklist is empty too");
        Peer.closeScreens();
    }
}
