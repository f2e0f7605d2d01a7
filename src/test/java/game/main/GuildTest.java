package game.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import server.StandIn;
import unnamed.Actor2;
import unnamed.ChoiceDialog;
import unnamed.DonationScreen;
import unnamed.GameContext;
import unnamed.GuildMemberScreen;
import unnamed.Npc;
import unnamed.Player;

/** Job 20: found a guild, an applicant accepted, ranks, expel, donate, build, disband. */
class GuildTest {
    private static final String GUILD = "Bang20";

    private static GuildMemberScreen list(String entry) throws Exception {
        Peer.mainMenu("Tr\u1ee3 gi\u00fap");
        Peer.choose(entry);
        Emulator.waitFor("the list", () -> GameCanvas.instance.topScreen() instanceof GuildMemberScreen);
        return (GuildMemberScreen) GameCanvas.instance.topScreen();
    }

    /** On the list, fire on the row of this player (when listed) and pick the menu entry. */
    private static void onRow(GuildMemberScreen s, int id, String entry) throws Exception {
        Emulator.waitFor("the row", () -> row(s, id) != null);
        Peer.select(s, row(s, id));
        Emulator.key(53);
        Peer.choose(entry);
    }

    private static Actor2 row(GuildMemberScreen s, int id) {
        for (int i = 0; i < s.widgets.size(); i++) {
            if (s.widgets.elementAt(i) instanceof unnamed.ItemList) {
                unnamed.ItemList l = (unnamed.ItemList) s.widgets.elementAt(i);
                for (int k = 0; k < l.size(); k++) {
                    if (((Actor2) l.get(k)).id == id) {
                        return (Actor2) l.get(k);
                    }
                }
            }
        }
        return null;
    }

    @Test
    void foundAcceptRanksDonateBuildDisband() throws Exception {
        Peer.register("guild20", "Guild20");
        StandIn.grant("Guild20", 20, 150000);
        Peer.playOnMap("guild20", "Guild20");
        Peer other = Peer.create("peer20", "Ban20");

        // the guild menu: "Thành lập băng đảng", a name, OK: 100000 copper paid, the leader
        Peer.mainMenu("Tr\u1ee3 gi\u00fap");
        Peer.choose("Th\u00e0nh l\u1eadp b\u0103ng \u0111\u1ea3ng");
        Emulator.type(GUILD);
        Peer.settle();
        Player me = GameContext.session.player;
        Emulator.waitFor("the guild", () -> GameContext.session.player.guildId > 0);
        assertEquals(GUILD, me.guildName);
        assertEquals(3, me.guildRank);
        assertEquals(50000, me.gold);

        // the other player applies (the oldest guild first, then ours); candidates: "Đồng ý"
        other.send(Action.guildAction((byte) 1, (byte) 0, 0));
        other.send(Action.guildAction((byte) 1, (byte) 0, 0));
        GuildMemberScreen candidates = list("Danh s\u00e1ch c\u00e1c \u1ee9ng vi\u00ean");
        onRow(candidates, other.player.id, "Th\u00e0nh vi\u00ean xem x\u00e9t l\u1ea1i");
        Peer.choose("\u0110\u1ed3ng \u00fd");
        Peer.settle();
        assertEquals(me.guildId, other.poll().player.guildId);
        Peer.closeScreens();

        // members: promote to deputy, back to member, then expel
        GuildMemberScreen members = list("Danh s\u00e1ch th\u00e0nh vi\u00ean");
        onRow(members, other.player.id, "Xin gia nh\u1eadp v\u1edbi ph\u00f3 bang");
        Emulator.waitFor("a deputy", () -> row(members, other.player.id).rank == 2);
        onRow(members, other.player.id, "\u964d\u4e3a\u5e2e\u4f17");
        Emulator.waitFor("a member", () -> row(members, other.player.id).rank == 1);
        onRow(members, other.player.id, "\u0110u\u1ed5i ra kh\u1ecfi b\u0103ng \u0111\u1ea3ng");
        Emulator.waitFor("expelled", () -> row(members, other.player.id) == null);
        assertEquals(0, other.poll().player.guildId);
        Peer.closeScreens();

        // "giúp đỡ": the donation screen, "Tặng tiền" 2000 copper, OK
        Peer.mainMenu("Tr\u1ee3 gi\u00fap");
        Peer.choose("gi\u00fap \u0111\u1ee1");
        Emulator.waitFor("the donation screen", () -> GameCanvas.instance.topScreen() instanceof DonationScreen);
        Emulator.key(-6);
        Peer.choose("T\u0103\u0323ng ti\u00ea\u0300n");
        Emulator.type("2000");
        Peer.choose("OK");
        Peer.settle();
        assertEquals(48000, GameContext.session.player.gold);
        assertEquals(2000, StandIn.guild(GUILD, 1)[2]);
        Peer.closeScreens();

        // the guild NPC's building menu: building 1 goes up a level (500 from the store)
        ChoiceDialog build = new ChoiceDialog(150, new String[] {"X\u00e2y d\u1ef1ng", "Quay l\u1ea1i"},
                new Object[] {new Object[] {new Npc(), new Byte((byte) 1)}, null}, true);
        build.setCommandListener(GameCanvas.instance);
        build.show();
        Peer.choose("X\u00e2y d\u1ef1ng");
        Peer.settle();
        int[] store = StandIn.guild(GUILD, 1);
        assertEquals(1500, store[2]);
        assertEquals(1, store[4]);

        // "Giải thể nhóm", OK: no guild any more
        Peer.mainMenu("Tr\u1ee3 gi\u00fap");
        Peer.choose("Gi\u1ea3i th\u1ec3 nh\u00f3m");
        Peer.choose("OK");
        Peer.settle();
        Emulator.waitFor("no guild", () -> GameContext.session.player.guildId == 0);
        assertEquals(null, StandIn.guild(GUILD, 1));
        Peer.closeScreens();
    }
}
