package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import unnamed.Camera;
import unnamed.ChatMessage;
import unnamed.ChoiceDialog;
import unnamed.GameContext;
import unnamed.Player;
import unnamed.QuestListScreen;

/** Job 19: invite into the own team, kick, join another's team, follow and stop (players seen on the map), leave. */
class TeamTest {
    /** The other player says something on the world channel; in the chat window, fire on it and pick the entry. */
    private static void onChatLine(Peer other, String entry) throws Exception {
        other.send(Action.chat(ChatMessage.create((byte) 2, "Lap doi khong?", -1, null, (byte) 0)));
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

    /** Fire on the map with nothing ahead (the messages over the map read first): the players-around menu (53). */
    static ChoiceDialog around() throws Exception {
        Peer.closeScreens();
        while (GameContext.session.player.hasPendingDialog()) {
            Emulator.key(53);
        }
        // (a key the busy loop misses is pressed again)
        for (int k = 0; k < 5 && GameCanvas.instance.topScreen() == null; k++) {
            Emulator.key(53);
            Thread.sleep(500);
        }
        Emulator.waitFor("the players-around menu", () -> GameCanvas.instance.topScreen() instanceof ChoiceDialog
                && GameCanvas.instance.topScreen().id == 53);
        return (ChoiceDialog) GameCanvas.instance.topScreen();
    }

    /** The peer walks to the tile (as its client reports it). */
    static void walk(Peer p, int tx, int ty) throws Exception {
        p.player.x = tx * Camera.tileWidth;
        p.player.y = ty * Camera.tileHeight;
        p.send(Action.syncPlayer(p.player));
    }

    @Test
    void inviteKickJoinFollowLeave() throws Exception {
        Peer.playOnMap("team19", "Team19");
        Peer a = Peer.create("peer19a", "Ban19a");
        Peer b = Peer.create("peer19b", "Ban19b");
        // all three go east through the portal into the forest (no safe zone: the team's own entries)
        Camera village = GameContext.tileMap;
        Emulator.walkTo(20, 10);
        Emulator.key(-4);
        Emulator.key(-4);
        Emulator.key(-4);
        Emulator.waitFor("the forest", () -> Emulator.onMap() && GameContext.tileMap != village);
        walk(a, 23, 10);
        walk(b, 23, 10);

        // "Mời vào đội" on a's chat line: a joins; I lead
        onChatLine(a, "M\u1eddi v\u00e0o \u0111\u1ed9i");
        Player me = GameContext.session.player;
        assertTrue(me.isLeader());
        assertEquals(me.id, a.poll().player.leaderId);
        // the leader of a team of two: the players around offer "Hủy bỏ" (disband), and a, seen on the map
        Emulator.waitFor("a on the map, in my team", () -> GameContext.findActor(a.player.id) != null
                && GameContext.findActor(a.player.id).leaderId == me.id);
        ChoiceDialog d = around();
        assertTrue(d.indexOf("H\u1ee7y b\u1ecf") >= 0);
        for (int i = 0; i < d.list.size() && d.getSelectedItem() != GameContext.findActor(a.player.id); i++) {
            d.list.setSelectedIndex(i);
        }
        // fire on a: its menu, "Đuổi ra khỏi đội": a is out, and a team of one is no team
        Emulator.key(53);
        Peer.choose("\u0110u\u1ed5i ra kh\u1ecfi \u0111\u1ed9i");
        Emulator.waitFor("no team", () -> !GameContext.session.player.inGroup());
        assertEquals(0, a.poll().player.leaderId);
        assertEquals("Team19", GameContext.session.player.name);

        // b leads a team with a; "Nhập nhóm" on b's chat line: I join b's team
        b.send(Action.invite(a.player.id));
        onChatLine(b, "Nh\u1eadp nh\u00f3m");
        assertEquals(b.player.id, GameContext.session.player.leaderId);
        assertFalse(GameContext.session.player.isLeader());

        // b seen on the map: follow it (the players around); b walks on and back, I take the tile it left
        Emulator.waitFor("b on the map", () -> GameContext.findActor(b.player.id) != null);
        around();
        Peer.choose("B\u0103\u0301t \u0111\u00e2\u0300u theo");
        Peer.settle();
        assertTrue(me.isFollowing());
        walk(b, 2, 10);
        walk(b, 1, 10);
        Emulator.waitFor("me behind b", () -> me.tileX() == 2 && me.tileY() == 10);

        // b goes back through the portal: I go through with it, into the village; stop following (the players around)
        walk(b, 0, 10);
        Emulator.waitFor("me taken into the village", () -> Emulator.onMap() && GameContext.tileMap.name.equals(village.name) && me.tileX() == 22);
        around();
        Peer.choose("D\u01b0\u0300ng \u0111i theo");
        Peer.settle();
        assertFalse(me.isFollowing());

        // the players around, "thoát khỏi nhóm"
        around();
        Peer.choose("tho\u00e1t kh\u1ecfi nh\u00f3m");
        Peer.settle();
        Emulator.waitFor("out of the team", () -> !GameContext.session.player.inGroup());
        assertEquals(b.player.id, b.poll().player.leaderId, "b still leads a");
        Peer.closeScreens();
    }
}
