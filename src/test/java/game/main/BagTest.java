package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import unnamed.ChoiceDialog;
import unnamed.Player;

/** Job 12: the bag's item actions as its menus run them: starter kit, a potion, discard one. */
class BagTest {
    static int count(Player p, int slot) {
        return p.getItem((short) slot) == null ? 0 : p.getItem((short) slot).count;
    }

    /** Fires the confirmation (or choice) dialogs an item action opens, the first entry each time. */
    static void confirmAll() throws Exception {
        for (int k = 0; k < 3; k++) {
            Thread.sleep(300);
            if (InGame.top() instanceof ChoiceDialog) {
                                Emulator.key(53);
            }
        }
    }

    @Test
    void starterKitPotionDiscard() throws Exception {
        Player p = TradeSteps.inVillage("bagger");
        assertEquals(30, p.getItem((short) 23).item.id);
        // "Sử dụng" on the starter kit: it opens into a potion, a copper ring and a ruby
        GameCanvas.instance.useItem((short) 23, null);
        confirmAll();
        Emulator.waitFor("the kit opened", () -> p.getItem((short) 23) == null || p.getItem((short) 23).item.id != 30);
        assertTrue(p.countItemsById(12) == 1 && p.countItemsById(21) == 1, "ring and ruby");
        Emulator.closeMessages();
        InGame.closeScreens();

        // a small HP potion: described by its effect as the client names it ("Hồi phục máu"), then one fewer
        assertTrue(p.getItem((short) 20).item.describe().contains("\nH\u1ed3i ph\u1ee5c m\u00e1u 50"), p.getItem((short) 20).item.describe());
        int potions = count(p, 20);
        GameCanvas.instance.useItem((short) 20, null);
        confirmAll();
        Emulator.waitFor("a potion used", () -> count(p, 20) == potions - 1);
        Emulator.closeMessages();
        InGame.closeScreens();

        // discard one MP potion: the confirmation, OK
        int mp = count(p, 21);
        GameCanvas.instance.confirmDiscard((short) 21, (byte) 1, null);
        Emulator.waitFor("the confirmation", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 61);
        Emulator.key(53);
        Emulator.waitFor("one discarded", () -> count(p, 21) == mp - 1);
        InGame.closeScreens();

        // the shop keeper's pet food (the goods' fourth), identify scroll and unidentified sword (the second row's first two)
        TradeSteps.bumpUp(13, 8, 106);
        Emulator.key(53);
        Emulator.waitFor("the shop", () -> InGame.top() instanceof unnamed.ShopScreen);
        Thread.sleep(300);
        for (int[] keys : new int[][] {{-4, -4, -4, 4}, {-2, -3, -3, 9001}, {-4, 32}}) {
            for (int k = 0; k < keys.length - 1; k++) {
                Emulator.key(keys[k]);
            }
            Emulator.key(53);
            Emulator.choose("\u4e70\u4e00\u4e2a");
            Emulator.waitFor("bought " + keys[keys.length - 1], () -> p.countItemsById(keys[keys.length - 1]) > 0);
        }
        // identify: the bag's item menu on the sword, "Xác định mục"
        EquipmentTest.toBagItem(p, 32);
        Emulator.key(53);
        Emulator.choose("X\u00e1c \u0111\u1ecbnh m\u1ee5c");
        Emulator.waitFor("the sword identified", () -> p.countItemsById(32) == 0 && p.countItemsById(13) == 1 && p.countItemsById(9001) == 0);
        Emulator.closeMessages();

        // the pet's bag ("Túi" of the pet list) for the pet of the first pet slot
        unnamed.ChannelGroup pet = p.getPet((short) 84);
        assertTrue(pet != null, "the starting pet");
        new unnamed.BagScreen(pet).show();
        Emulator.waitFor("the pet bag", () -> InGame.top() instanceof unnamed.BagScreen);
        Thread.sleep(300);
        // down into "Túi 1", onto the pet food, fire: "Sử dụng" feeds it to the pet
        unnamed.Screen bag = InGame.top();
        for (int k = 0; k < 8 && !(bag.getFocused() instanceof unnamed.ContactForm); k++) {
            Emulator.key(-2);
        }
        Emulator.key(-2);
        // "Thiết bị" on the wooden sword (the third cell): the stand-in refuses, the sword stays in the bag
        EquipmentTest.toCell(p, 10);
        Emulator.key(53);
        Emulator.choose("Thi\u1ebft b\u1ecb");
        InGame.awaitMessage("Kh\u00f4ng c\u00f3 th\u00fa nu\u00f4i!");
        Emulator.waitFor("the sword back", () -> p.countItemsById(10) == 1);
        Emulator.key(-3);
        Emulator.key(-3);
        EquipmentTest.toCell(p, 4);
        int food = p.countItemsById(4);
        Emulator.key(53);
        Emulator.choose("S\u1eed d\u1ee5ng");
        Emulator.waitFor("the pet fed", () -> p.countItemsById(4) == food - 1);
        // the header shows the fed pet's values (its experience) at once
        java.lang.reflect.Field hero = unnamed.BagScreen.class.getDeclaredField("hero");
        hero.setAccessible(true);
        Thread.sleep(300);
        assertEquals(p.getPet((short) 84).exp, ((unnamed.ChannelGroup) hero.get(bag)).exp);
        Emulator.key(-7);
        Emulator.waitFor("the pet bag closed", () -> !(InGame.top() instanceof unnamed.BagScreen));
    }

    /** Issue 37: a card recipe needing two of a card is met by a bag stack of exactly two. */
    @Test
    void aRecipeIsMetByTheExactCount() throws Exception {
        Emulator.start();
        Player p = new Player();
        unnamed.CardItem card = new unnamed.CardItem();
        card.id = 501;
        p.inventory[20] = new unnamed.ItemSlot(card, 2);
        unnamed.CardItem recipe = new unnamed.CardItem();
        recipe.category = 11;
        recipe.requirements.addElement(new unnamed.ItemSlot(card, 2));
        assertTrue(p.hasRequiredCards(recipe));
        recipe.requirements.addElement(new unnamed.ItemSlot(card, 3));
        assertFalse(p.hasRequiredCards(recipe));
    }
}
