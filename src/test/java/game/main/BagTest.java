package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

        // a small HP potion: one fewer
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

        // identify: an unidentified sword (item 32) and an identify scroll (9001), as a drop and the shop give them
        Object role = QuestTest.call("server.World", "findRole", Emulator.roleName("bagger"));
        java.lang.reflect.Method give = null, push = Class.forName("server.Jobs").getDeclaredMethod("pushBag", int.class, int[].class);
        for (java.lang.reflect.Method m : Class.forName("server.Jobs").getDeclaredMethods()) {
            give = m.getName().equals("give") ? m : give;
        }
        give.setAccessible(true);
        push.setAccessible(true);
        synchronized (Class.forName("server.World")) {
            push.invoke(null, p.id, (int[]) give.invoke(null, role, QuestTest.call("server.World", "item", 32), 1));
            push.invoke(null, p.id, (int[]) give.invoke(null, role, QuestTest.call("server.World", "item", 9001), 1));
        }
        GameCanvas.instance.sendAction(true, new game.main.Action(game.main.Action.PING));
        Emulator.waitFor("the sword and the scroll", () -> p.countItemsById(32) == 1 && p.countItemsById(9001) == 1);
        short sword = -1;
        for (short s = 20; s < 84; s++) {
            sword = p.getItem(s) != null && p.getItem(s).item.id == 32 ? s : sword;
        }
        GameCanvas.identifyItem(sword, null);
        Emulator.waitFor("the sword identified", () -> p.countItemsById(32) == 0 && p.countItemsById(13) == 1 && p.countItemsById(9001) == 0);
        Emulator.closeMessages();

        // the pet's bag ("Túi" of the pet list) for the pet of the first pet slot
        unnamed.ChannelGroup pet = p.getPet((short) 84);
        assertTrue(pet != null, "the starting pet");
        new unnamed.BagScreen(pet).show();
        Emulator.waitFor("the pet bag", () -> InGame.top() instanceof unnamed.BagScreen);
        Thread.sleep(300);
        Emulator.key(-7);
        Emulator.waitFor("the pet bag closed", () -> !(InGame.top() instanceof unnamed.BagScreen));
    }
}
