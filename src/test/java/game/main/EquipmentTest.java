package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import unnamed.ChoiceDialog;
import unnamed.EquipmentScreen;
import unnamed.GameContext;
import unnamed.Player;

/** Job 11: the equipment screen: put the wooden sword on from the slot's picker, compare, wear and repair, take it off, a gem. */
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

        // a battle in the forest (fire until it ends, won or lost) wears the sword down
        InGame.closeScreens();
        GameContext.guideEnabled = false;
        TradeSteps.stepTo(23, 10);
        Emulator.waitFor("the forest", () -> GameContext.npcs.size() == 3 && GameCanvas.screenState == 11);
        TradeSteps.stepTo(7, 6);
        Emulator.waitFor("the battle", () -> GameCanvas.screenState == 20);
        for (long end = System.currentTimeMillis() + 30000; GameCanvas.screenState == 20 && System.currentTimeMillis() < end;) {
            Emulator.key(53);
        }
        Emulator.waitFor("the sword worn down", () -> sword(p).durability < sword(p).maxDurability);

        // repair (the shop keeper's "Sửa chữa thiết bị", then the single-item view): fire on the sword, repair, back
        TradeSteps.stepTo(0, 10);
        Emulator.waitFor("the village", () -> GameContext.npcs.size() == 5 && GameCanvas.screenState == 11);
        InGame.closeScreens();
        TradeSteps.stepTo(13, 8);
        Emulator.key(-1);
        Emulator.choose("S\u1eeda ch\u1eefa thi\u1ebft b\u1ecb");
        Emulator.choose("s\u1eeda ch\u1eefa thi\u1ebft b\u1ecb");
        Emulator.waitFor("the repair view", () -> InGame.top() instanceof EquipmentScreen && InGame.top().id == 169);
        Thread.sleep(300);
        Emulator.key(-4);
        Emulator.key(-4);
        Emulator.key(53);
        Emulator.choose("Thi\u1ebft b\u1ecb s\u1eeda ch\u1eefa");
        Emulator.waitFor("the sword mended", () -> sword(p).durability == sword(p).maxDurability);
        Emulator.key(-7);
        Emulator.waitFor("the repair view closed", () -> !GameCanvas.instance.containsScreen(InGame.top()) || !(InGame.top() instanceof EquipmentScreen));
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

        // a gem: the starter kit's ruby set into the sword from the bag's item menu ("Khảm thạch": GemDialog, fire, OK)
        GameCanvas.instance.useItem((short) 23, null);
        Emulator.waitFor("the ruby", () -> p.countItemsById(21) == 1);
        Emulator.closeMessages();
        // on the sword in the bag: its name in the status row
        EquipmentScreen eq = toBagItem(p, 10);
        java.lang.reflect.Field status = EquipmentScreen.class.getDeclaredField("statusLabel");
        status.setAccessible(true);
        assertEquals("Ki\u1ebfm g\u1ed7 x 1", ((unnamed.ActionButton) status.get(eq)).getText());
        Emulator.key(53);
        Emulator.choose("Kh\u1ea3m th\u1ea1ch");
        Emulator.waitFor("the gem list", () -> InGame.top() instanceof unnamed.GemDialog);
        Thread.sleep(300);
        unnamed.GemDialog gems = (unnamed.GemDialog) InGame.top();
        for (int k = 0; k < 8 && !gems.getSelectedText().startsWith("H\u1ed3ng ng\u1ecdc"); k++) {
            Emulator.key(-2);
        }
        Emulator.key(53);
        Emulator.waitFor("the question", () -> InGame.top() instanceof ChoiceDialog);
        Emulator.choose("OK");
        Emulator.waitFor("the ruby set", () -> p.countItemsById(21) == 0 && !(InGame.top() instanceof unnamed.GemDialog));
        // one socket of three taken, the ruby's 5 power added
        assertEquals(2, ((unnamed.Equipment) p.itemAt(10).item).socketCount);
        assertEquals(8 + 5, ((unnamed.Equipment) p.itemAt(10).item).power());
        InGame.closeScreens();

        // the kit's ring: "Thiết bị so sánh", "So với vòng trái": its menu shows again, the two rings above it
        toBagItem(p, 12);
        Emulator.key(53);
        Emulator.choose("Thi\u1ebft b\u1ecb so s\u00e1nh");
        Emulator.choose("So v\u1edbi v\u00f2ng tr\u00e1i");
        Emulator.waitFor("the ring's menu again", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 60);
        InGame.closeScreens();

        // refining ("nội hóa") a gold saber of power 40 once: the client adds the level's 10, the stand-in none
        server.StandIn.grant(p.name, p.level, 5000);
        server.StandIn.give(p.name, 15);
        GameCanvas.instance.sendAction(true, new Action(Action.PING));
        Emulator.waitFor("the saber", () -> p.countItemsById(15) == 1);
        // (the menu's entry opens from level 10)
        new unnamed.InventoryScreen().show();
        Emulator.waitFor("the refining list", () -> InGame.top() instanceof unnamed.InventoryScreen);
        for (int k = 0; k < 8 && !((unnamed.InventoryScreen) InGame.top()).getSelectedText().startsWith("\u0110ao"); k++) {
            Emulator.key(-2);
        }
        Emulator.key(53);
        Emulator.choose("OK");
        Emulator.waitFor("the saber refined", () -> ((unnamed.Equipment) p.itemAt(15).item).enhanceLevel == 1);
        assertEquals(40 + 10, ((unnamed.Equipment) p.itemAt(15).item).power());
        InGame.closeScreens();
    }

    /** Opens the equipment screen, goes down past the 16 slots to the bag's tab bar, into "Túi 1", onto the item. */
    static EquipmentScreen toBagItem(Player p, int itemId) throws Exception {
        InGame.closeScreens();
        GameCanvas.instance.showPlacementScreen();
        Emulator.waitFor("the equipment screen", () -> InGame.top() instanceof EquipmentScreen);
        Thread.sleep(300);
        EquipmentScreen eq = (EquipmentScreen) InGame.top();
        intoBag(eq);
        toCell(p, itemId);
        return eq;
    }

    /** On an equipment screen (or picker): down past the slots to the bag's tab bar, into "Túi 1", its first cell. */
    static void intoBag(EquipmentScreen eq) throws Exception {
        for (int k = 0; k < 20 && !eq.getBagList().isFocused(); k++) {
            Emulator.key(-2);
        }
        Emulator.key(-2);
    }

    /** In a bag page whose first cell is selected: right and down onto the first cell of "Túi 1" holding the item. */
    static void toCell(Player p, int itemId) throws Exception {
        int cell = 0;
        while (p.getItem((short) (20 + cell)) == null || p.getItem((short) (20 + cell)).item.id != itemId) {
            cell++;
        }
        for (int k = 0; k < cell % 8 + cell / 8; k++) {
            Emulator.key(k < cell % 8 ? -4 : -2);
        }
    }

    static unnamed.Equipment sword(Player p) {
        return (unnamed.Equipment) p.getItem((short) 2).item;
    }
}
