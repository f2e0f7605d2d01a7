/*
 * Checks the player's equip rules on item stacks written as bytes in the server's layout and read
 * back through ItemSlot.read. setUp starts the shared emulator and swaps
 * GameContext.pendingActions for a vector that diverts every queued request into requests;
 * tearDown puts the real queue back. header, slot and goods build the byte streams, and lastMove
 * decodes the last queued request so the tests can assert what would go on the wire.
 */
package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.Equipment;
import unnamed.GameContext;
import unnamed.ItemSlot;
import unnamed.Player;

/** Issue 6: Player's equip rules on items read from bytes in the layout the server sends (ItemSlot.read). */
class EquipRulesTest {
    /** Requests the player's code queues, kept here instead of going to the server. */
    private final Vector sent = new Vector() {
        public synchronized void addElement(Object o) {
            requests.addElement(o);
        }
    };
    private final Vector requests = new Vector();
    /**
     * The real queue, kept so tearDown can restore it; without that, later tests in the same run
     * would keep queueing into this test's vector.
     */
    private Vector pending;
    private Player player;

    @BeforeEach
    void setUp() throws Exception {
        Emulator.start();
        // The bag test swaps GameContext.session.player, so the session must exist before any test
        // body runs.
        Emulator.waitFor("the session", () -> GameContext.session != null);
        pending = GameContext.pendingActions;
        GameContext.pendingActions = sent;
        // A fresh Player, so its inventory and stats start from this test's values; level 10 is
        // below the level 15 the first test requires.
        player = new Player();
        player.level = 10;
    }

    @AfterEach
    void tearDown() {
        GameContext.pendingActions = pending;
    }

    /** The Item header as Item.read takes it. */
    static DataOutputStream header(ByteArrayOutputStream bytes, int id, int category, int level, int maxStack) throws IOException {
        // The writes must follow the field order Item.read expects; a field left out or written at
        // another width shifts every later read.
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeInt(id);
        o.writeByte(category);
        o.writeByte(0);
        o.writeUTF("Vật " + id);
        o.writeShort(7);
        o.writeShort(level);
        o.writeByte(maxStack);
        o.writeInt(1);
        o.writeByte(2);
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(50);
        o.writeInt(0);
        o.writeLong(0L);
        o.writeUTF("");
        return o;
    }

    static ItemSlot read(ByteArrayOutputStream bytes) throws IOException {
        return ItemSlot.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    /** An equipment stack as ItemSlot.read takes it: the Item header, the Equipment part, the count. */
    static ItemSlot slot(int id, int equipSlot, int level, int agility, int bindMode) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Category 1 with a stack limit of 1; the equipment fields below follow the header in the
        // same stream.
        DataOutputStream o = header(bytes, id, 1, level, 1);
        o.writeByte(equipSlot);
        o.writeByte(0); // partSlot: no change of look
        o.writeShort(0);
        o.writeShort(0);
        o.writeByte(0);
        o.writeByte(0);
        o.writeByte(0);
        o.writeByte(bindMode);
        o.writeInt(0);
        o.writeShort(0);
        o.writeShort(0);
        o.writeShort(agility);
        o.writeShort(0);
        o.writeShort(40);
        o.writeShort(50);
        o.writeByte(0);
        o.writeByte(0);
        o.writeShort(12);
        o.writeInt(0);
        // The count closes the ItemSlot, after the whole item part.
        o.writeByte(1); // count
        return read(bytes);
    }

    /** A stack of trade goods (category 6: no part of its own) that stack up to 20. */
    static ItemSlot goods(int id, int count) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Category 6 has no part of its own, so the count byte follows the header directly.
        header(bytes, id, 6, 0, 20).writeByte(count);
        return read(bytes);
    }

    /** The MOVE_ITEM request as it goes on the wire: target slot, source slot, mode. */
    private int[] lastMove() throws IOException {
        // Writing the Action out and reading it back makes the check cover the wire form; its data
        // holds target short, source short, mode byte.
        Action a = (Action) requests.lastElement();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        a.write(new DataOutputStream(bytes));
        Action back = Action.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(Action.MOVE_ITEM, back.type);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(back.data));
        return new int[] { in.readShort(), in.readShort(), in.readByte() };
    }

    @Test
    void requirementsRefuseTooLowLevelOrStatAndPassWhenMet() throws Exception {
        // Item 101 needs level 15 and item 102 needs agility 6; both are refused at level 10, and
        // both pass once level is 15 and currentAgility is 6.
        Equipment levelled = (Equipment) slot(101, 5, 15, 0, 0).item;
        Equipment agile = (Equipment) slot(102, 5, 1, 6, 0).item;
        assertEquals(15, levelled.requiredLevel);
        assertFalse(player.checkRequirements(levelled, false));
        assertFalse(player.checkRequirements(agile, false));
        player.level = 15;
        player.currentAgility = 6;
        assertTrue(player.checkRequirements(levelled, false));
        assertTrue(player.checkRequirements(agile, false));
    }

    @Test
    void equippingFillsTheEmptySlotThenSwapsWithTheWornItem() throws Exception {
        ItemSlot first = slot(201, 5, 1, 0, 1);
        ItemSlot second = slot(202, 5, 1, 0, 0);
        player.inventory[20] = first;
        player.inventory[21] = second;

        // Slot 5 is empty, so the item moves in with mode 3; the second call finds the first item
        // worn there and swaps it into source slot 21 with mode 1.
        player.useItemById((short) 5, (short) 20, null);
        assertSame(first, player.inventory[5]);
        assertNull(player.inventory[20]);
        assertTrue(((Equipment) first.item).isWorn(), "bindMode 1 binds on equip");
        assertEquals(3, lastMove()[2], "mode 3: into an empty slot");

        player.useItemById((short) 5, (short) 21, null);
        assertSame(second, player.inventory[5]);
        assertSame(first, player.inventory[21]);
        int[] move = lastMove();
        assertEquals(5, move[0]);
        assertEquals(21, move[1]);
        assertEquals(1, move[2], "mode 1: swap with the worn item");
    }

    @Test
    void bagStacksMergeOnlyWhenTheWholeCountFitsAndEmptyWhenUsedUp() throws Exception {
        Player before = GameContext.session.player;
        // addItemToBag and consumeSlot work on the session's player, so this test's player is
        // installed and the old one restored in finally.
        GameContext.session.player = player;
        try {
            player.inventory[20] = goods(301, 15);
            // 15 plus 5 is exactly the stack limit of 20, so the stack merges and slot 20 is
            // returned; the next single item no longer fits and goes to slot 21.
            assertEquals(20, player.addItemToBag(goods(301, 5)));
            assertEquals(20, player.inventory[20].count);
            assertEquals(21, player.addItemToBag(goods(301, 1)), "a full stack takes no more");
            // Consuming all 20 of slot 20 empties it, leaving slot 21's single item untouched.
            player.consumeSlot((short) 20, (byte) 20);
            assertNull(player.inventory[20]);
            assertEquals(1, player.inventory[21].count);
        } finally {
            GameContext.session.player = before;
        }
    }
}
