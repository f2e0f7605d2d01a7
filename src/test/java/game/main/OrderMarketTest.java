package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import unnamed.ChoiceDialog;
import unnamed.Order;
import unnamed.OrderScreen;
import unnamed.Player;

/** Job 15: the trader's order market: search with a filter, view an order, buy it. */
class OrderMarketTest {
    /** On the filter dialog (122): down to the row whose value is v, fire. */
    static void row(int v) throws Exception {
        ChoiceDialog d = (ChoiceDialog) InGame.top();
        for (int k = 0; k < 10 && !Integer.valueOf(v).equals(d.getSelectedItem()); k++) {
            Emulator.key(-2);
        }
        Emulator.key(53);
    }

    @Test
    void searchFilterViewBuy() throws Exception {
        Player p = TradeSteps.inVillage("trader");
        TradeSteps.stepTo(16, 13);
        Emulator.key(-1);
        Emulator.choose("Mua");
        Emulator.waitFor("the market", () -> InGame.top() instanceof OrderScreen);
        OrderScreen empty = (OrderScreen) InGame.top();
        // Menu, "Tìm kiếm theo điều kiện": the filters; the kind once ("Thiết bị": equipment), OK
        Emulator.key(53);
        Emulator.choose("T\u00ecm ki\u1ebfm theo \u0111i\u1ec1u ki\u1ec7n");
        Emulator.waitFor("the filters", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 122);
        row(1);
        row(0);
        Emulator.waitFor("the results", () -> InGame.top() instanceof OrderScreen && InGame.top() != empty);
        OrderScreen market = (OrderScreen) InGame.top();
        // the stand-in's equipment on sale: the leather coat (item 14) alone
        assertEquals(1, market.itemCount);
        Thread.sleep(300);
        // Menu, "Xem": its detail, "Mua"
        int coats = p.countItemsById(14);
        Emulator.key(53);
        Emulator.choose("Xem");
        Emulator.waitFor("the order's detail", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 119);
        Emulator.choose("Mua");
        Emulator.waitFor("the coat bought", () -> p.countItemsById(14) == coats + 2);
        InGame.closeScreens();

        // supply: two wolf skins (item 20) in the bag, as a won fight drops them
        Object role = QuestTest.call("server.World", "findRole", Emulator.roleName("trader"));
        Object skin = QuestTest.call("server.World", "item", 20);
        java.lang.reflect.Method give = Class.forName("server.Jobs").getDeclaredMethod("give", role.getClass(), skin.getClass(), int.class);
        give.setAccessible(true);
        java.lang.reflect.Method push = Class.forName("server.Jobs").getDeclaredMethod("pushBag", int.class, int[].class);
        push.setAccessible(true);
        synchronized (Class.forName("server.World")) {
            push.invoke(null, p.id, (int[]) give.invoke(null, role, skin, 2));
        }
        GameCanvas.instance.sendAction(true, new Action(Action.PING));
        Emulator.waitFor("the skins", () -> p.countItemsById(20) == 2);
        // "Cung cấp": the wanted orders (the tailor's wolf skins first), Xem, "Sẵn có", 2, OK
        Emulator.key(-1);
        Emulator.choose("Cung c\u1ea5p");
        Emulator.waitFor("the market", () -> InGame.top() instanceof OrderScreen);
        OrderScreen empty2 = (OrderScreen) InGame.top();
        Emulator.key(53);
        Emulator.choose("T\u00ecm ki\u1ebfm theo \u0111i\u1ec1u ki\u1ec7n");
        Emulator.waitFor("the filters", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 122);
        row(0);
        Emulator.waitFor("the wanted orders", () -> InGame.top() instanceof OrderScreen && InGame.top() != empty2);
        Thread.sleep(300);
        int money = p.getFaceCode();
        Emulator.key(53);
        Emulator.choose("Xem");
        Emulator.waitFor("the order's detail", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 119);
        Emulator.choose("S\u1eb5n c\u00f3");
        Emulator.waitFor("the count box", () -> MainMIDlet.display.getCurrent() instanceof unnamed.InputBox);
        unnamed.InputBox.textBox.setString("2");
        java.lang.reflect.Field ok = unnamed.InputBox.class.getDeclaredField("OK");
        ok.setAccessible(true);
        ((unnamed.InputBox) MainMIDlet.display.getCurrent()).commandAction((javax.microedition.lcdui.Command) ok.get(null),
                MainMIDlet.display.getCurrent());
        Emulator.waitFor("the skins supplied", () -> p.countItemsById(20) == 0);
        assertTrue(p.getFaceCode() > money, "paid " + money + " -> " + p.getFaceCode());
        Emulator.closeMessages();
        InGame.closeScreens();
    }
}
