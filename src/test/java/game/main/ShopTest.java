package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import unnamed.Player;
import unnamed.ShopScreen;

/** Job 13: the shop keeper's shop: buy a small HP potion, sell one back. */
class ShopTest {
    @Test
    void buyAndSell() throws Exception {
        Player p = TradeSteps.inVillage("shopper");
        // a bag page of another shape keeps its columns (ShopSlot's six-argument constructor)
        assertEquals(6, new unnamed.ShopSlot("T\u00fai", 20, 12, 6, 2, 2).grid.getColumns());
        int potions = p.countItemsById(1);
        TradeSteps.bumpUp(13, 8, 106);
        Emulator.key(53);
        Emulator.waitFor("the shop", () -> InGame.top() instanceof ShopScreen);
        Thread.sleep(300);
        // the currency row's texts: the balances that the login's player record carried
        assertEquals(unnamed.Draw.formatCode(p.getFaceCode()), p.faceText.text);
        assertEquals(unnamed.Draw.formatCode(p.getContribution()), p.contribLabel.text);
        int copper = p.getFaceCode(), gold = p.getSkinCode(), silver = p.getHairCode();
        Emulator.key(53);
        Emulator.choose("\u4e70\u4e00\u4e2a");
        Emulator.waitFor("the potion bought", () -> p.countItemsById(1) == potions + 1);
        // 20 copper, in copper alone: the gold and silver stay
        Peer.settle();
        assertEquals((copper - 20) + " " + gold + " " + silver, p.getFaceCode() + " " + p.getSkinCode() + " " + p.getHairCode());
        Thread.sleep(500);
        // down to the bag (its first cell: the HP potions), fire, "卖一个"
        for (int k = 0; k < 6 && !(InGame.top().getFocused() instanceof unnamed.ContactForm); k++) {
            Emulator.key(-2);
        }
        // from its tab bar into the first page
        Emulator.key(-2);
        int money = p.getFaceCode();
        Emulator.key(53);
        Emulator.choose("\u5356\u4e00\u4e2a");
        Emulator.waitFor("a potion sold", () -> p.countItemsById(1) == potions);
        Thread.sleep(500);
        assertEquals(potions, p.countItemsById(1));
        assertTrue(p.getFaceCode() > money, "money " + money + " -> " + p.getFaceCode());
        InGame.closeScreens();
    }
}
