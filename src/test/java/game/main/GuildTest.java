package game.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import server.StandIn;
import unnamed.Actor2;
import unnamed.DonationScreen;
import unnamed.GameContext;
import unnamed.GuildInfo;
import unnamed.GuildMemberScreen;
import unnamed.HelpScreen;
import unnamed.ItemList;
import unnamed.Player;

/** Job 20: the guild list and applying, found a guild, an applicant accepted, ranks, expel, donate, build, disband. */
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
        ItemList l = items(s);
        for (int k = 0; k < l.size(); k++) {
            if (((Actor2) l.get(k)).id == id) {
                return (Actor2) l.get(k);
            }
        }
        return null;
    }

    private static ItemList items(GuildMemberScreen s) {
        for (int i = 0; i < s.widgets.size(); i++) {
            if (s.widgets.elementAt(i) instanceof ItemList) {
                return (ItemList) s.widgets.elementAt(i);
            }
        }
        throw new AssertionError("no list");
    }

    /** Pixels bright as a row's text in the middle ("Võ") column of the list. */
    private static int middleColumn(GuildMemberScreen s) {
        ItemList l = items(s);
        int[] px = Emulator.render();
        int n = 0;
        for (int y = l.y; y < l.y + l.getHeight(); y++) {
            for (int x = GameCanvas.mode / 2 - 20; x < GameCanvas.mode / 2 + 20; x++) {
                n += (px[y * GameCanvas.mode + x] >> 16 & 255) > 0x90 && (px[y * GameCanvas.mode + x] >> 8 & 255) > 0x90 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    void listFoundAcceptRanksDonateBuildDisband() throws Exception {
        // the README's account that can found a guild
        Peer.playOnMap("bangchu", "Bang Ch\u1ee7");
        // past the new player's guide: no guide quest at level 20
        assertNull(GameContext.session.player.findSkillById((short) 8));
        // the system grid's "Trợ giúp" is the help text (the main grid's is the guild menu below)
        Peer.mainMenu("H\u1ec7 th\u1ed1ng", "Tr\u1ee3 gi\u00fap");
        Emulator.waitFor("the help", () -> GameCanvas.instance.topScreen() instanceof HelpScreen);
        Peer.closeScreens();
        Peer other = Peer.create("peer20", "Ban20");

        // "danh sách": the guilds; on Long Môn's row, "Vào các băng đảng" applies to it
        GuildMemberScreen guilds = list("danh s\u00e1ch");
        Emulator.waitFor("Long M\u00f4n's row", () -> items(guilds).size() > 0);
        assertEquals("Long M\u00f4n", ((GuildInfo) items(guilds).get(0)).name);
        Emulator.key(53);
        Peer.choose("V\u00e0o c\u00e1c b\u0103ng \u0111\u1ea3ng");
        Peer.settle();
        assertTrue(Emulator.messages().contains("\u0110\u00e3 xin gia nh\u1eadp bang Long M\u00f4n."), Emulator.messages());
        Peer.closeScreens();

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
        // the member donates 700 copper: the storehouse the leader holds has it (with his next request)
        other.send(Action.donate(0, 0, 700, -1, 0));
        Emulator.waitFor("the storehouse", () -> GameContext.session.player.pendingTrade.totalScore == 700);

        // members: the rank column is filled; promote to deputy, back to member, then expel
        GuildMemberScreen members = list("Danh s\u00e1ch th\u00e0nh vi\u00ean");
        Emulator.waitFor("the rows", () -> row(members, other.player.id) != null);
        assertTrue(middleColumn(members) > 0, "the rank column is empty");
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
        assertEquals(2700, StandIn.guild(GUILD, 1)[2]);
        // "Tài trợ tiền" 1 gold (元宝): it leaves the gold, not the copper
        int gold = GameContext.session.player.getSkinCode();
        Emulator.key(-6);
        Peer.choose("T\u00e0i tr\u1ee3 ti\u00ea\u0300n");
        Emulator.type("1");
        Peer.choose("OK");
        Peer.settle();
        assertEquals((gold - 1) + " 48000", GameContext.session.player.getSkinCode() + " " + GameContext.session.player.gold);
        Peer.closeScreens();
        // opened again, the storehouse lists what the guild holds before any new donation
        Peer.mainMenu("Tr\u1ee3 gi\u00fap");
        Peer.choose("gi\u00fap \u0111\u1ee1");
        Emulator.waitFor("the donation screen", () -> GameCanvas.instance.topScreen() instanceof DonationScreen);
        assertEquals(1, Emulator.drawn("2700"));
        Peer.closeScreens();

        // at the guild envoy: "Xây dựng", the first free building goes up a level (500 from the store)
        Emulator.walkTo(8, 10);
        Emulator.walkTo(8, 11);
        Emulator.key(-2);
        Peer.choose("X\u00e2y d\u1ef1ng");
        Peer.choose(GuildInfo.NAMES[3]);
        Peer.settle();
        int[] store = StandIn.guild(GUILD, 3);
        assertEquals(2200, store[2]);
        assertEquals(1, store[4]);
        Peer.closeScreens();

        // "Giải thể nhóm", OK: no guild any more
        Peer.mainMenu("Tr\u1ee3 gi\u00fap");
        Peer.choose("Gi\u1ea3i th\u1ec3 nh\u00f3m");
        Peer.choose("OK");
        Peer.settle();
        Emulator.waitFor("no guild", () -> GameContext.session.player.guildId == 0);
        assertEquals(null, StandIn.guild(GUILD, 1));
        Peer.closeScreens();
    }

    /** Issue 37: a guild list row (readBrief) has no building keys: a key's level reads as 0. */
    @Test
    void aKeyOfABriefGuildReadsZero() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream o = new java.io.DataOutputStream(bytes);
        o.writeInt(7);
        o.writeUTF(GUILD);
        o.writeUTF("Bang Ch\u1ee7");
        o.writeByte(0);
        o.writeByte(1);
        o.writeInt(100);
        o.writeShort(1);
        o.writeShort(3);
        o.writeUTF("");
        GuildInfo g = GuildInfo.readBrief(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(3, g.memberCount);
        assertEquals(0, g.getValueByKey((byte) 3));
    }
}
