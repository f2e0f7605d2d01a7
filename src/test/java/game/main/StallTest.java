package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.Test;

import unnamed.ChoiceDialog;
import unnamed.GameContext;
import unnamed.Listing;
import unnamed.Player;
import unnamed.PriceDialog;
import unnamed.StallScreen;

/** Job 14: put a potion on the own stall with its price and start it; browse another's stall and buy from it. */
class StallTest {
    static Object stat(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    void listStartBrowseBuy() throws Exception {
        Player p = TradeSteps.inVillage("staller");
        // the menu's "Gian hàng": the own stall screen; down to the bag (its tab bar, then its first page: HP potions)
        StallScreen.stallListings = null;
        StallScreen.stallSlots = null;
        int potions0 = p.countItemsById(1);
        new StallScreen(0, p.id).show();
        Thread.sleep(300);
        StallScreen stall = (StallScreen) InGame.top();
        for (int k = 0; k < 8 && !(stall.getFocused() instanceof unnamed.ContactForm); k++) {
            Emulator.key(-2);
        }
        Emulator.key(-2);
        // the cursor onto the first cell (right and back), fire
        Emulator.key(-4);
        Emulator.key(-3);
        Emulator.key(53);
        Emulator.choose("S\u1ea3n ph\u1ea9m \u0111\u00e3 \u0111\u01b0\u1ee3c b\u1ed5 sung");
        Emulator.waitFor("the price form", () -> MainMIDlet.display.getCurrent() instanceof PriceDialog);
        PriceDialog form = (PriceDialog) MainMIDlet.display.getCurrent();
        ((TextField) stat(PriceDialog.class, "quantityField")).setString("2");
        ((TextField) stat(PriceDialog.class, "moneyField")).setString("0");
        ((TextField) stat(PriceDialog.class, "dongField")).setString("40");
        form.commandAction((Command) stat(PriceDialog.class, "okCommand"), form);
        Emulator.waitFor("back to the stall", () -> MainMIDlet.display.getCurrent() == GameCanvas.instance);
        assertEquals(1, StallScreen.stallListings.size());
        Listing listed = (Listing) StallScreen.stallListings.elementAt(0);
        assertEquals(1, listed.itemId);
        assertEquals(2, listed.count);
        assertEquals(40, listed.moneyCost);
        // start (what the start button's confirmation sends on OK); the stand-in opens it (reply 100: the own stall screen)
        GameCanvas.instance.sendAction(true, game.main.Action.openStall(p.name, StallScreen.stallListings, new Vector()));
        Emulator.waitFor("the open stall", () -> InGame.top() instanceof StallScreen && InGame.top() != stall);
        InGame.closeScreens();
        // it stays open, its goods out of the bag
        assertTrue(p.hasStall());
        assertEquals(1, StallScreen.stallListings.size());
        assertEquals(potions0 - 2, p.countItemsById(1));
        // fire on the map: the own stall's menu, "Kết thúc gian hàng của ": closed, the potions back
        Emulator.key(53);
        Emulator.choose("K\u1ebft th\u00fac gian h\u00e0ng c\u1ee7a ");
        Emulator.waitFor("the stall closed", () -> !p.hasStall() && p.countItemsById(1) == potions0);
        Emulator.closeMessages();

        // another player's stall: a potion for 30 copper
        Peer seller = Peer.create("seller14", "Seller14");
        // it stands next to the player
        seller.player.x = (p.tileX() + 1) * unnamed.Camera.tileWidth;
        seller.player.y = p.tileY() * unnamed.Camera.tileHeight;
        seller.send(game.main.Action.syncPlayer(seller.player));
        Vector list = new Vector();
        // and an MP potion for 99999 copper, more than the player has
        for (int k = 0; k < 2; k++) {
            Listing l = new Listing();
            l.itemId = 1 + k;
            l.index = (byte) k;
            l.slot = (short) (20 + k);
            l.count = 1;
            l.moneyCost = k == 0 ? 30 : 99999;
            list.addElement(l);
        }
        seller.send(game.main.Action.openStall("Seller14", list, new Vector()));
        // the map shows it with its stall: fire, the nearby list, its entry, "Xem gian hàng": the stall comes, its screen opens
        int potions = p.countItemsById(1), mp = p.countItemsById(2);
        GameCanvas.instance.sendAction(true, new game.main.Action(game.main.Action.PING));
        Emulator.waitFor("the seller's stall on the map", () -> GameContext.findActor(seller.player.id) != null
                && GameContext.findActor(seller.player.id).hasStall());
        Emulator.key(-5);
        Emulator.choose("\u3011 \u3010StallSeller14(1)");
        Emulator.waitFor("the player menu", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 54);
        Emulator.choose("Xem gian h\u00e0ng");
        Emulator.waitFor("the seller's stall", () -> InGame.top() instanceof StallScreen && ((StallScreen) InGame.top()).stallIndex == seller.player.id);
        Thread.sleep(300);
        // the second cell: its price shows; "Mua" is refused by the client's own money check
        Emulator.key(-4);
        assertEquals(1, Emulator.drawn("99.999"), "the price shown");
        Emulator.key(53);
        Emulator.choose("Mua");
        InGame.awaitMessage("\u0110\u1ed3ng c\u1ee7a b\u1ea1n kh\u00f4ng \u0111\u1ee7!");
        assertEquals(mp, p.countItemsById(2));
        Emulator.key(-3);
        Emulator.key(53);
        Emulator.choose("Mua");
        Emulator.waitFor("the potion bought", () -> p.countItemsById(1) == potions + 1);
        // the sold listing leaves the stall view still open
        Emulator.waitFor("the listing gone", () -> StallScreen.stallSlots[0] == null && StallScreen.stallListings.size() == 1);
        InGame.closeScreens();
    }
}
