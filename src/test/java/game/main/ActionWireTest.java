/*
 * Round-trips client-built messages through Action.write and Action.read and checks the payload
 * object that the reader produces for each reply type. Each test builds a message with Action's
 * chained field writers and finishes it with done. It then hands the message to payload, which
 * writes it, reads it back and returns the decoded payload. The values placed in the bytes must
 * then reappear in the asserted objects. Nested records are built by helpers: slot for an item
 * with its count, skill for a skill and player for a full player record.
 */
package game.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unnamed.Actor2;
import unnamed.Channel;
import unnamed.ChannelGroup;
import unnamed.ChatMessage;
import unnamed.GuildInfo;
import unnamed.ItemSlot;
import unnamed.Listing;
import unnamed.MailListScreen;
import unnamed.Npc;
import unnamed.Order;
import unnamed.Player;
import unnamed.PlayerProfile;
import unnamed.QuestInfo;

/**
 * Issue 5: an Action written by the client (Action's own builder and write) and read back by
 * Action.read gives the same type and the payload its reader fixes, for each payload kind.
 */
class ActionWireTest {
    @BeforeAll
    static void device() throws Exception {
        // Player and the look readers need the device's resources
        Emulator.start();
    }

    /** Written with Action.write, read with Action.read: the type must come back. */
    private static Action roundTrip(Action written) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        written.write(new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Action read = Action.read(in);
        assertEquals(written.type, read.type);
        assertArrayEquals(written.data, read.data);
        // The bytes must match exactly and nothing may be left unread. A reader that consumes
        // fewer or more bytes than its layout was written with fails here, so every built message
        // must follow its reader's layout field for field.
        assertEquals(0, in.available());
        return read;
    }

    /** A plain item (category 3) in the Item.read layout, then the ItemSlot count. */
    private static Action slot(Action a, int id, String name, int count) {
        // The final b(count) is the ItemSlot count. A caller that needs the bare item record drops
        // this last byte, as itemKinds does for orders.
        return a.i(id).b(3).b(0).u(name).s(7).s(1).b(20).i(0).b(2).i(0).i(5).i(50).i(0).l(0).u("info").b(count);
    }

    private static Object payload(Action a) throws Exception {
        return roundTrip(a.done()).payload;
    }

    @Test
    void sessionTextAndStateKinds() throws Exception {
        assertEquals("sess42", payload(Action.req(Action.R_SESSION).u("sess42")));
        assertEquals("Chào", payload(Action.req(Action.R_NOTICE).u("Chào")));
        Object[] state = (Object[]) payload(Action.req(Action.R_STATE).b(12).u("tải"));
        assertEquals(12, ((Integer) state[0]).intValue());
        assertEquals("tải", state[1]);
        // A server list is a short count followed by that many strings; here the count 2 gives two
        // entries.
        assertArrayEquals(new String[] {"a:1/1", "a:1/2"}, (String[]) payload(Action.req(Action.R_SERVERS).s(2).u("a:1/1").u("a:1/2")));
        assertArrayEquals(new short[] {5, 10}, (short[]) payload(Action.req(Action.R_POSITION).s(5).s(10)));
        Object[] dialog = (Object[]) payload(Action.req(Action.R_DIALOG).s(-1).u("Hỏi").b(2).u("OK").u("Không"));
        assertEquals(-1, ((Short) dialog[0]).shortValue());
        assertEquals("Hỏi", dialog[1]);
        assertArrayEquals(new String[] {"OK", "Không"}, (String[]) dialog[2]);
        // Type 119 decodes into a pair, with the short boxed as Short and the string after it.
        Object[] name = (Object[]) payload(Action.req(119).s(3).u("Thỏ"));
        assertEquals(3, ((Short) name[0]).shortValue());
        assertEquals("Thỏ", name[1]);
        // These three types decode their single int to an Integer, and Integer equality compares
        // by value, so 77 matches.
        for (int type : new int[] {94, 104, 105}) {
            assertEquals(new Integer(77), payload(Action.req(type).i(77)));
        }
        // The int 3 is followed by exactly three bytes, and those become resource[1].
        Object[] resource = (Object[]) payload(Action.req(Action.R_RESOURCE).u("a.png").i(3).b(1).b(2).b(3));
        assertEquals("a.png", resource[0]);
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) resource[1]);
        // a reply type no reader fixes keeps only its bytes
        assertNull(payload(Action.req(250).i(1)));
    }

    /** The record Player.loadFromBytes reads. */
    private static byte[] player(int id, String name, int level, int gold, String guild) {
        // Fields are written in Player.loadFromBytes order, with id, name, level, gold and guild
        // name placed where the assertions look for them. The int just before the guild name is 1
        // only when a guild is given.
        return Action.req(0).i(id).u(name).b(0).b(0).b(2).b(0).b(0).b(level).s(-1).i(0).b(0).s(0)
                .s(5).s(5).s(5).s(5).i(100).i(50).i(gold).i(0).i(100).s(0).s(0)
                .s(20).s(10).s(8).s(5).s(2).i(0).s(0).u("").u("").i(guild.length() > 0 ? 1 : 0).u(guild).b(0).b(0)
                .b(1).b(4).i(30).s(1).s(2).done().data;
    }

    @Test
    void playerKinds() throws Exception {
        byte[] a = player(7, "Demo", 3, 2000, ""), b = player(8, "Tiểu Long", 12, 99, "Long Môn");
        // raw() writes a length first, so the record bytes go in through b()
        Action written = Action.req(Action.R_ROLES).b(2).s(a.length);
        // Each record is preceded by its length as a short. The byte 2 written before the first
        // record is the number of records the list reader loops over.
        for (int k = 0; k < a.length; k++) {
            written.b(a[k]);
        }
        written.s(b.length);
        for (int k = 0; k < b.length; k++) {
            written.b(b[k]);
        }
        Vector list = (Vector) payload(written);
        assertEquals(2, list.size());
        Player p = (Player) list.elementAt(0), q = (Player) list.elementAt(1);
        assertEquals(7, p.id);
        assertEquals("Demo", p.name);
        assertEquals(3, p.level);
        assertEquals(2000, p.gold);
        assertEquals("Tiểu Long", q.name);
        assertEquals("Long Môn", q.guildName);
        assertEquals(12, q.level);

        // the view: the record as in the list, then no skills and no slots
        Action viewed = Action.req(73).s(b.length);
        for (int k = 0; k < b.length; k++) {
            viewed.b(b[k]);
        }
        // The view reply (type 73) reuses the same length-prefixed record, so id 8 and gold 99
        // from b must come back.
        Player v = (Player) payload(viewed.b(0).s(0));
        assertEquals(8, v.id);
        assertEquals(99, v.gold);
    }

    @Test
    void questGuildAndMailKinds() throws Exception {
        // One quest record: the slot appended after these fields becomes optionalRewards[0]. The
        // three zero bytes after the slot close the record, and objectives stays null.
        Action quests = Action.req(Action.R_QUESTS).b(1).s(31).u("Sói xám").b(1).u("intro").u("nội dung").b(2).s(0).b(0)
                .i(50).s(20).s(0).s(0).u("Trưởng Làng").u("Làng").u("Diệt 3 sói").b(0).b(1);
        slot(quests, 1, "Bình máu", 2).b(0).b(0).b(0);
        QuestInfo[] q = (QuestInfo[]) payload(quests);
        assertEquals(1, q.length);
        assertEquals(31, q[0].questId);
        assertEquals("Sói xám", q[0].title);
        assertEquals("Trưởng Làng", q[0].name);
        assertEquals("Bình máu", q[0].optionalRewards[0].item.name);
        assertEquals(2, q[0].optionalRewards[0].count);
        assertNull(q[0].objectives);

        // Types 131 and 134 use the same guild layout, so one byte sequence serves both.
        for (int type : new int[] {131, 134}) {
            // The closing group b(1), i(8), u("Demo"), i(15) yields the single entry name.
            Action guild = Action.req(type).i(1).u("Long Môn").b(2).s(3).s(0).i(100).b(1).b(0).i(500).u("Tiểu Long").s(12)
                    .i(10).i(20).i(30).u("Đoàn kết").u("mô tả").b(1).b(0).b(1).b(4).b(9).b(1).i(8).u("Demo").i(15);
            GuildInfo g = (GuildInfo) payload(guild);
            assertEquals(1, g.id);
            assertEquals("Long Môn", g.name);
            assertEquals(3, g.memberCount);
            assertEquals(500, g.fund);
            assertEquals("Tiểu Long", g.leaderName);
            assertEquals("Đoàn kết", g.motto);
            assertArrayEquals(new String[] {"Demo"}, g.entryNames);
        }

        // A mail list reply decodes into the screen object itself, and the leading short 5 comes
        // back as totalCount.
        MailListScreen page = (MailListScreen) payload(Action.req(90).s(5).s(0).b(1)
                .i(3).i(1).u("Tiểu Long").u("Chào tân thủ").l(0).s(0).b(0).b(1));
        assertEquals(5, page.totalCount);
        assertEquals(1, page.pageCount);

        // A full mail (type 91) decodes to a PlayerProfile. 3 is its id, the sender name and title
        // follow, the int 200 becomes giftCopper and the appended slot becomes equipment[0].
        Action full = Action.req(91).i(3).i(1).u("Tiểu Long").i(8).u("Chào tân thủ").u("Tặng bạn").u("Demo").b(0).l(0)
                .s(0).b(1).i(0).i(0).i(10).i(0).i(0).i(200).b(1).b(0);
        slot(full, 1, "Bình máu", 2);
        PlayerProfile mail = (PlayerProfile) payload(full);
        assertEquals(3, mail.id);
        assertEquals("Tiểu Long", mail.name);
        assertEquals("Chào tân thủ", mail.title);
        assertEquals(200, mail.giftCopper);
        assertEquals("Bình máu", mail.equipment[0].item.name);
    }

    @Test
    void itemKinds() throws Exception {
        // Each goods entry is preceded by a presence byte. The 1 before the slot gives goods[0],
        // and the b(0) after it leaves goods[1] null.
        Action shop = Action.req(Action.R_SHOP).i(9).s(1).s(2).b(1);
        slot(shop, 1, "Bình máu", 1).b(0);
        Object[] s = (Object[]) payload(shop);
        assertEquals(new Integer(9), s[0]);
        ItemSlot[] goods = (ItemSlot[]) s[2];
        assertEquals("Bình máu", goods[0].item.name);
        assertNull(goods[1]);

        // A short count 2, then a slot index and a presence byte for each entry. Index 21 with a 0
        // byte yields a null slot, so b[0] and b[1] stay aligned by position.
        Action bag = Action.req(Action.R_BAG).s(2).s(20).b(1);
        slot(bag, 2, "Bình mana", 3).s(21).b(0);
        Object[] b = (Object[]) payload(bag);
        assertArrayEquals(new short[] {20, 21}, (short[]) b[0]);
        assertEquals(3, ((ItemSlot[]) b[1])[0].count);
        assertNull(((ItemSlot[]) b[1])[1]);

        // The listing's money cost 300 is the last int before the slot. The assertion expects the
        // item at index 4 of st[2], the 4 written after listing id 10.
        Action stall = Action.req(Action.R_STALL).i(8).s(2).b(1).i(10).b(4).s(22).s(1).i(0).i(0).i(300);
        slot(stall, 10, "Kiếm gỗ", 1);
        Object[] st = (Object[]) payload(stall);
        Listing l = (Listing) ((Vector) st[3]).elementAt(0);
        assertEquals(300, l.moneyCost);
        assertEquals("Kiếm gỗ", ((ItemSlot[]) st[2])[4].item.name);

        Action itemBytes = slot(Action.req(0), 11, "Giáp", 0).done();
        // Drops the slot helper's count byte, leaving the bare item record that an order embeds
        // after its own short length.
        byte[] item = new byte[itemBytes.data.length - 1];
        System.arraycopy(itemBytes.data, 0, item, 0, item.length);
        Action orders = Action.req(Action.R_ORDERS).b(0).i(1).i(1).b(1).i(5).b(1).s(2).i(0).i(1).i(0).s(item.length);
        for (int k = 0; k < item.length; k++) {
            orders.b(item[k]);
        }
        orders.i(8).u("Tiểu Long");
        Order o = ((Order[]) ((Object[]) payload(orders))[3])[0];
        assertEquals(5, o.id);
        assertEquals("Giáp", o.item.name);
        assertEquals("Tiểu Long", o.name);
    }

    /** A skill in the Channel.read layout, with no buffs. */
    private static Action skill(Action a, int id, String name) {
        // Returns a so the caller can keep chaining, for example the closing b(0) of the pet
        // record.
        return a.s(id).u(name).u("mô tả").b(1).b(1).s(3).i(10).b(1).b(0).b(0).b(0).i(25).i(0).b(0).b(0);
    }

    @Test
    void petSkillContactChatAndNpcKinds() throws Exception {
        Action pet = Action.req(110).i(40).u("Thỏ Con").s(2).b(1).b(3).s(10).b(5).i(80).i(20).i(90).i(30).i(5).i(100)
                .s(1).s(2).s(3).s(4).s(5).i(70).b(1);
        // The skill appended after the pet's stats becomes the first element of knownSkills.
        skill(pet, 200, "Cắn").b(0);
        ChannelGroup g = (ChannelGroup) payload(pet);
        assertEquals(40, g.id);
        assertEquals("Thỏ Con", g.name);
        assertEquals(5, g.tiredness);
        assertEquals("Cắn", ((Channel) g.knownSkills.elementAt(0)).name);

        // A count byte 1 followed by one skill record gives a Vector whose only element has id
        // 101.
        Vector skills = (Vector) payload(skill(Action.req(Action.R_SKILLS).b(1), 101, "Chém"));
        assertEquals(101, ((Channel) skills.elementAt(0)).id);

        // The friend group is payload index 3 and holds one Actor2, whose status is asserted as 1.
        Object[] contacts = (Object[]) payload(Action.req(Action.R_CONTACTS).b(1).b(0).b(1).b(1).i(8).u("Tiểu Long").b(12).b(1));
        Actor2 friend = (Actor2) ((Vector) contacts[3]).elementAt(0);
        assertEquals("Tiểu Long", friend.name);
        assertEquals(1, friend.status);

        ChatMessage m = (ChatMessage) payload(Action.req(Action.R_CHAT).b(2).i(8).u("Tiểu Long").u("Xin chào"));
        assertEquals(2, m.channel);
        assertEquals(8, m.senderId);
        assertEquals("Xin chào", m.text);

        // A short count 1, then one NPC. Its position 7, 9 and respawn time 30 come from the
        // shorts in the record, and the b(1), s(4) pair between them gives one skill id.
        Vector npcs = (Vector) payload(Action.req(Action.R_NPCS).s(1).i(3).u("Trưởng Làng").u("npc_1").b(0).b(1).b(5)
                .s(7).s(9).b(0).b(1).s(4).s(30));
        Npc n = (Npc) npcs.elementAt(0);
        assertEquals("Trưởng Làng", n.name);
        assertEquals(1, n.skillIds.length);
        assertEquals(30, n.respawnSeconds);
        assertTrue(n.x == 7 && n.y == 9);
    }
}
