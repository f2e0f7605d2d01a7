package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import unnamed.Actor;
import unnamed.ChannelGroup;
import unnamed.Entity;
import unnamed.Equipment;
import unnamed.GameContext;
import unnamed.ItemSlot;

/** Faults found under jobs 10, 13 and 14: the rules those screens rest on. */
class TradeRulesTest {
    /** An encounter's monsters come fresh each time: one fight's hits and deaths don't stay in the template. */
    @Test
    void encounterUnitsAreFreshCopies() throws Exception {
        Emulator.start();
        ChannelGroup wolf = new ChannelGroup();
        wolf.kind = 1;
        wolf.hp = wolf.maxHp = 85;
        GameContext.unitGroups.put(new Short((short) 901), new Actor[] {wolf});
        Actor[] first = GameContext.findUnits((short) 901);
        first[0].hp = 0;
        Actor[] second = GameContext.findUnits((short) 901);
        assertNotSame(first[0], second[0]);
        assertEquals(85, second[0].hp);
        assertEquals(1, second[0].kind);
        GameContext.unitGroups.remove(new Short((short) 901));
    }

    /** A bag slot is offerable on the stall (StallScreen's mark) and usable in the bag (BagScreen's) from the start. */
    @Test
    void bagSlotsStartOfferableAndAvailable() {
        ItemSlot slot = new ItemSlot(new Entity(), 5);
        assertTrue(slot.isLocked());
        assertTrue(slot.isAvailable());
        slot.setLocked(false);
        assertTrue(slot.isAvailable());
    }

    /** The shop's "购买"+compare entry (which casts to Equipment) is for equipment only; potions get "买一个". */
    @Test
    void onlyEquipmentIsBoughtWithAComparison() {
        assertFalse(new Entity().isForSale());
        assertTrue(new Equipment().isForSale());
    }
}
