package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.Test;
import org.microemu.device.impl.ui.CommandManager;

import unnamed.ChatForm;
import unnamed.ChatMessage;
import unnamed.ChoiceDialog;
import unnamed.GameContext;
import unnamed.QuestListScreen;

/** Job 16: the chat window's channels, private chat with another player, item links, emoticons. */
class ChatTest {
    private static String field() {
        return ((TextField) ((ChatForm) MainMIDlet.display.getCurrent()).get(0)).getString();
    }

    private static QuestListScreen tab(int channel) {
        return (QuestListScreen) GameCanvas.instance.findScreenById(62).widgets.elementAt(channel);
    }

    private static ChatMessage last(int channel) {
        Vector lines = (Vector) GameContext.chatLines.get(new Byte((byte) channel));
        return lines == null ? null : (ChatMessage) lines.lastElement();
    }

    @Test
    void channelsPrivateChatLinksAndEmoticons() throws Exception {
        Peer.playOnMap("chat16", "Chat16");
        Peer friend = Peer.create("peer16", "Ban16");
        String me = GameContext.session.player.name;

        // a world line of the other player reaches the map (the idle keep-alive fetches it)
        friend.send(Action.chat(ChatMessage.create((byte) 2, "Ai di san soi?", -1, null, (byte) 0)));
        Emulator.waitFor("the friend's line", () -> last(2) != null && last(2).text.equals("Ai di san soi?"));

        // '3' opens the chat window; on the world tab, fire on the friend's line, "Chat riêng"
        Peer.closeScreens();
        Emulator.key(51);
        Emulator.waitFor("the chat window", () -> GameCanvas.instance.findScreenById(62) != null);
        GameCanvas.instance.findScreenById(62).handleKey(54);
        GameCanvas.instance.findScreenById(62).handleKey(54);
        assertTrue(tab(2).toString().contains("Ban16: Ai di san soi?"), tab(2).toString());
        // the tab's list shows (its grey, not the frame's colour filled over it)
        assertEquals(10132122, Emulator.render()[GameCanvas.canvasHeight / 2 * GameCanvas.mode + GameCanvas.mode / 2] & 0xffffff);
        tab(2).onCommand(tab(2), null, 0);
        Peer.choose("Chat ri\u00eang");
        Emulator.waitFor("the private chat form", () -> MainMIDlet.display.getCurrent() instanceof ChatForm);
        Emulator.fill("Gap o cong lang");
        Emulator.command("OK");
        Peer.settle();
        String got = friend.poll().chat();
        assertTrue(got.contains("[Ri\u00eang t\u01b0]" + me + ": Gap o cong lang"), got);
        assertTrue(tab(6).toString().contains("Gap o cong lang"), tab(6).toString());

        // a world line with an item link (the bag item in slot 20: "\b14") and an emoticon
        tab(2).onCommand(tab(2), null, 8);
        Emulator.waitFor("the chat form", () -> MainMIDlet.display.getCurrent() instanceof ChatForm);
        Emulator.fill("Toi di! ");
        // "Nhập mã": the bag picker; back closes it; again: down past the slots into "Túi 1", fire, "Vào"
        Emulator.command("Nh\u1eadp m\u00e3");
        Emulator.waitFor("the item picker", () -> GameCanvas.instance.findScreenById(68) != null);
        Emulator.key(-7);
        Emulator.waitFor("the picker closed", () -> GameCanvas.instance.findScreenById(68) == null);
        Emulator.command("Nh\u1eadp m\u00e3");
        Emulator.waitFor("the item picker", () -> GameCanvas.instance.findScreenById(68) != null);
        Thread.sleep(300);
        unnamed.EquipmentScreen picker = (unnamed.EquipmentScreen) GameCanvas.instance.findScreenById(68);
        EquipmentTest.intoBag(picker);
        Emulator.key(53);
        Peer.choose("V\u00e0o");
        Emulator.waitFor("the link, the picker closed", () -> GameCanvas.instance.findScreenById(68) == null
                && MainMIDlet.display.getCurrent() instanceof ChatForm);
        Emulator.command("Quay la\u0323i k\u00eanh");
        Emulator.waitFor("the emoticons", () -> GameCanvas.instance.topScreen() != null && GameCanvas.instance.topScreen().id == 130);
        Emulator.key(53);
        assertEquals("Toi di! \\b14\\e00", field());
        Emulator.command("OK");
        Peer.settle();
        String linked = friend.poll().chat();
        assertTrue(linked.contains("[Th\u1ebf gi\u1edbi]" + me + ": Toi di! ["), linked);
        ChatMessage mine = last(2);
        assertNotNull(mine.attachments, "the link came back as an attachment");
        assertEquals(1, mine.attachments[0][0]);

        // the own line: fire, "Thông tin phụ kiện", the linked item: its description
        assertTrue(tab(2).toString().contains(me + ": Toi di! ["), tab(2).toString());
        tab(2).onCommand(tab(2), null, 0);
        Peer.choose("Th\u00f4ng tin ph\u1ee5 ki\u1ec7n");
        Peer.choose(mine.attachmentNames[0]);
        Emulator.waitFor("the item's description", () -> GameCanvas.instance.topScreen() instanceof ChoiceDialog
                && ((ChoiceDialog) GameCanvas.instance.topScreen()).id != 73);
        for (int k = 0; k < 4 && GameCanvas.instance.topScreen().id != 62; k++) {
            Emulator.key(-7);
        }

        // a line with an emoticon shows its image where "\e03" stands: the text before it is drawn alone
        friend.send(Action.chat(ChatMessage.create((byte) 2, "Chao\\e03", -1, null, (byte) 0)));
        Emulator.waitFor("the friend's emoticon", () -> last(2).text.equals("Chao\\e03"));
        assertEquals(1, Emulator.drawn("[Th\u1ebf gi\u1edbi]Ban16: Chao"));

        // 17 letters typed: an emoticon ("\e" and two digits) no longer fits; the picker closes, the text stays
        tab(2).onCommand(tab(2), null, 8);
        Emulator.waitFor("the chat form", () -> MainMIDlet.display.getCurrent() instanceof ChatForm);
        Emulator.fill("Toi den ngay day!");
        Emulator.command("Quay la\u0323i k\u00eanh");
        Emulator.waitFor("the emoticons", () -> GameCanvas.instance.topScreen() != null && GameCanvas.instance.topScreen().id == 130);
        Emulator.key(53);
        Emulator.waitFor("the picker closed", () -> GameCanvas.instance.findScreenById(130) == null
                && MainMIDlet.display.getCurrent() instanceof ChatForm);
        assertEquals("Toi den ngay day!", field());
        // the quest picker from MicroEmulator's command menu ("Menu", "nhập nhiệm vụ"): the menu's entry goes to
        // the form while the menu is still shown; back goes to the form, not to that menu
        javax.microedition.lcdui.Displayable form = MainMIDlet.display.getCurrent();
        CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
        Emulator.waitFor("the command menu", () -> MainMIDlet.display.getCurrent() instanceof List);
        Emulator.command(form, "nh\u1eadp nhi\u1ec7m v\u1ee5");
        Emulator.waitFor("the quest picker", () -> GameCanvas.instance.findScreenById(71) != null);
        Emulator.key(-7);
        Emulator.waitFor("the form again", () -> GameCanvas.instance.findScreenById(71) == null
                && MainMIDlet.display.getCurrent() instanceof ChatForm);
        assertEquals("Toi den ngay day!", field());
        Emulator.command("Hu\u1ef7");
        Peer.closeScreens();
    }
}
