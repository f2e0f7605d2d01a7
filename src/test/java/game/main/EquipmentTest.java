package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import unnamed.ChoiceDialog;
import unnamed.EquipmentScreen;
import unnamed.GameContext;
import unnamed.Player;

/** Job 11: the equipment screen: put the wooden sword on from the slot's picker, compare, take it off. */
class EquipmentTest {
    @Test
    void equipCompareUnequip() throws Exception {
        Player p = TradeSteps.inVillage("equipper");
        assertEquals(10, p.getItem((short) 22).item.id);
        GameCanvas.instance.showPlacementScreen();
        Emulator.waitFor("the equipment screen", () -> InGame.top() instanceof EquipmentScreen);
        // its first frame lays it out
        Thread.sleep(300);
        // the weapon slot (2): fire on the empty slot, the picker offers the sword, fire
        Emulator.key(-4);
        Emulator.key(-4);
        Emulator.key(53);
        Emulator.waitFor("the picker", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 123);
        assertTrue(((ChoiceDialog) InGame.top()).getSelectedText().startsWith("Ki\u1ebfm g\u1ed7"));
        Emulator.key(53);
        Emulator.waitFor("the sword worn", () -> p.getItem((short) 2) != null && p.getItem((short) 22) == null);
        assertTrue(InGame.top() instanceof EquipmentScreen);

        // compare: the text the bag item's menu shows beside what is worn
        assertTrue(GameContext.session.buildComparison((short) 2, (short) 2) != null);

        // repair (the shop keeper's "Sửa chữa thiết bị", then "all worn"): the stand-in checks the worn sword
        InGame.closeScreens();
        TradeSteps.stepTo(13, 8);
        Emulator.key(-1);
        Emulator.choose("S\u1eeda ch\u1eefa thi\u1ebft b\u1ecb");
        Emulator.choose("S\u1eeda ch\u1eefa thi\u1ebft b\u1ecb t\u1ea5t c\u1ea3");
        assertTrue(InGame.awaitMessage("nguy\u00ean v\u1eb9n") != null);
        InGame.closeScreens();
        GameCanvas.instance.showPlacementScreen();
        Emulator.waitFor("the equipment screen", () -> InGame.top() instanceof EquipmentScreen);
        Thread.sleep(300);
        Emulator.key(-4);
        Emulator.key(-4);

        // fire on the worn sword: its menu, "Hủy bỏ" takes it off into the bag
        Emulator.key(53);
        Emulator.choose("H\u1ee7y b\u1ecf");
        Emulator.waitFor("the sword back in the bag", () -> p.getItem((short) 2) == null && p.getItem((short) 22) != null);
        Thread.sleep(300);
        assertNull(p.getItem((short) 2));
        InGame.closeScreens();

        // a gem: the starter kit's ruby set into the sword ("Khảm thạch": GemDialog, fire, OK)
        GameCanvas.instance.useItem((short) 23, null);
        Emulator.waitFor("the ruby", () -> p.countItemsById(21) == 1);
        Emulator.closeMessages();
        InGame.closeScreens();
        new unnamed.GemDialog((short) 22).show();
        Emulator.waitFor("the gem list", () -> InGame.top() instanceof unnamed.GemDialog);
        Thread.sleep(300);
        Emulator.key(53);
        Emulator.waitFor("the question", () -> InGame.top() instanceof ChoiceDialog);
        Emulator.choose("OK");
        Emulator.waitFor("the ruby set", () -> p.countItemsById(21) == 0 && !(InGame.top() instanceof unnamed.GemDialog));
        InGame.closeScreens();
    }
}
