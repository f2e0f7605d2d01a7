package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import unnamed.Actor2;
import unnamed.ChatMessage;
import unnamed.ChoiceDialog;
import unnamed.GameContext;
import unnamed.Player;
import unnamed.QuestListScreen;

/** Job 19: invite into the own team, kick, join another's team, follow and stop, leave. */
class TeamTest {
    /** The other player says something on the world channel; in the chat window, fire on it and pick the entry. */
    private static void onChatLine(Peer other, String entry) throws Exception {
        other.send(Action.create(ChatMessage.create((byte) 2, "Lap doi khong?", -1, null, (byte) 0)));
        Emulator.waitFor("the line", () -> {
            java.util.Vector v = (java.util.Vector) GameContext.chatLines.get(new Byte((byte) 2));
            return v != null && ((ChatMessage) v.lastElement()).senderId == other.player.id;
        });
        Peer.closeScreens();
        GameCanvas.instance.showMainMenu();
        QuestListScreen world = (QuestListScreen) GameCanvas.instance.findScreenById(62).widgets.elementAt(2);
        world.onCommand(world, null, 0);
        Peer.choose(entry);
        Peer.settle();
        Peer.closeScreens();
    }

    /** A menu of the canvas (53 the players around, 54 one player's) with one entry, fired. */
    private static void menu(int id, String label, Object target) throws Exception {
        ChoiceDialog d = new ChoiceDialog(id, new String[] {label, "Quay l\u1ea1i"}, new Object[] {target, null}, true);
        d.setCommandListener(GameCanvas.instance);
        d.show();
        Peer.choose(label);
        Peer.settle();
    }

    @Test
    void inviteKickJoinFollowLeave() throws Exception {
        Peer.playOnMap("team19", "Team19");
        Peer a = Peer.create("peer19a", "Ban19a");
        Peer b = Peer.create("peer19b", "Ban19b");

        // "Mời vào đội" on a's chat line: a joins; I lead
        onChatLine(a, "M\u1eddi v\u00e0o \u0111\u1ed9i");
        Player me = GameContext.session.player;
        assertTrue(me.isLeader());
        assertEquals(me.id, a.poll().player.leaderId);
        // the leader of a team of two: the players-around menu offers "Hủy bỏ" (disband)
        while (me.hasPendingDialog()) {
            Emulator.key(53);
        }
        Emulator.key(53);
        Emulator.waitFor("the players-around menu", () -> GameCanvas.instance.topScreen() instanceof ChoiceDialog);
        assertTrue(((ChoiceDialog) GameCanvas.instance.topScreen()).indexOf("H\u1ee7y b\u1ecf") >= 0);
        Peer.closeScreens();

        // "Đuổi ra khỏi đội" (a's menu): a is out, and a team of one is no team
        Actor2 actorA = new Actor2();
        actorA.id = a.player.id;
        actorA.name = a.player.name;
        menu(54, "\u0110u\u1ed5i ra kh\u1ecfi \u0111\u1ed9i", actorA);
        Emulator.waitFor("no team", () -> !GameContext.session.player.inGroup());
        assertEquals(0, a.poll().player.leaderId);
        assertEquals("Team19", GameContext.session.player.name);

        // b leads a team with a; "Nhập nhóm" on b's chat line: I join b's team
        b.send(Action.invite(a.player.id));
        onChatLine(b, "Nh\u1eadp nh\u00f3m");
        assertEquals(b.player.id, GameContext.session.player.leaderId);
        assertFalse(GameContext.session.player.isLeader());

        // follow the leader, then stop (the menu of the players around)
        menu(53, "B\u0103\u0301t \u0111\u00e2\u0300u theo", GameContext.session.player);
        assertTrue(GameContext.session.player.isFollowing());
        menu(53, "D\u01b0\u0300ng \u0111i theo", GameContext.session.player);
        assertFalse(GameContext.session.player.isFollowing());

        // fire on the map with nothing ahead: the players-around menu, "thoát khỏi nhóm"
        Emulator.key(53);
        Peer.choose("tho\u00e1t kh\u1ecfi nh\u00f3m");
        Peer.settle();
        Emulator.waitFor("out of the team", () -> !GameContext.session.player.inGroup());
        assertEquals(b.player.id, b.poll().player.leaderId, "b still leads a");
        Peer.closeScreens();
    }
}
