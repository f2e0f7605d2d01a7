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

    /** Facing the trader: its entry (the market opens), then the market's menu entry; the market that was open. */
    static OrderScreen open(String entry, String menuEntry) throws Exception {
        Emulator.key(-1);
        Emulator.choose(entry);
        Emulator.waitFor("the market", () -> InGame.top() instanceof OrderScreen);
        OrderScreen empty = (OrderScreen) InGame.top();
        Emulator.key(53);
        Emulator.choose(menuEntry);
        return empty;
    }

    /** Menu, "Xem": the selected order's detail (dialog 119). */
    static void view() throws Exception {
        Thread.sleep(300);
        Emulator.key(53);
        Emulator.choose("Xem");
        Emulator.waitFor("the order's detail", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 119);
    }

    @Test
    void searchFilterViewBuy() throws Exception {
        Player p = TradeSteps.inVillage("trader");
        TradeSteps.stepTo(16, 13);
        // Menu, "Tìm kiếm theo điều kiện": the filters; the kind once ("Thiết bị": equipment), OK
        OrderScreen empty = open("Mua", "T\u00ecm ki\u1ebfm theo \u0111i\u1ec1u ki\u1ec7n");
        Emulator.waitFor("the filters", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 122);
        row(1);
        row(0);
        Emulator.waitFor("the results", () -> InGame.top() instanceof OrderScreen && InGame.top() != empty);
        OrderScreen market = (OrderScreen) InGame.top();
        // the stand-in's equipment on sale: the leather coat (item 14) alone
        assertEquals(1, market.itemCount);
        // Menu, "Xem": its detail, "Mua"
        int coats = p.countItemsById(14);
        view();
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
        OrderScreen empty2 = open("Cung c\u1ea5p", "T\u00ecm ki\u1ebfm theo \u0111i\u1ec1u ki\u1ec7n");
        Emulator.waitFor("the filters", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 122);
        row(0);
        Emulator.waitFor("the wanted orders", () -> InGame.top() instanceof OrderScreen && InGame.top() != empty2);
        int money = p.getFaceCode();
        view();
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

        // twenty more potions on sale: a second page ("Tiếp theo"), then a new search starts at the first
        java.lang.reflect.Field orders = Class.forName("server.Jobs").getDeclaredField("orders");
        orders.setAccessible(true);
        java.lang.reflect.Constructor<?> order = Class.forName("server.Jobs$Order").getDeclaredConstructors()[0];
        order.setAccessible(true);
        synchronized (Class.forName("server.World")) {
            for (int k = 0; k < 20; k++) {
                ((java.util.List<Object>) orders.get(null)).add(order.newInstance(1, QuestTest.call("server.World", "item", 3), 1, 90, 0, "Th\u01b0\u01a1ng Nh\u00e2n"));
            }
        }
        OrderScreen empty3 = open("Mua", "T\u00ecm ki\u1ebfm theo \u0111i\u1ec1u ki\u1ec7n");
        Emulator.waitFor("the filters", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 122);
        row(0);
        Emulator.waitFor("the first page", () -> InGame.top() instanceof OrderScreen && InGame.top() != empty3);
        Thread.sleep(300);
        Emulator.key(53);
        Emulator.choose("Ti\u1ebfp theo");
        Emulator.waitFor("the second page", () -> InGame.top() instanceof OrderScreen && ((OrderScreen) InGame.top()).pageOffset == 20);
        OrderScreen second = (OrderScreen) InGame.top();
        Emulator.key(53);
        Emulator.choose("T\u00ecm ki\u1ebfm theo \u0111i\u1ec1u ki\u1ec7n");
        Emulator.waitFor("the filters", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 122);
        row(0);
        Emulator.waitFor("the new search", () -> InGame.top() instanceof OrderScreen && InGame.top() != second);
        assertEquals(0, ((OrderScreen) InGame.top()).pageOffset);
        InGame.closeScreens();
    }

    @Test
    void cancelOwnOrder() throws Exception {
        // demo, a start account, has its own large HP potions (item 3) on sale
        Emulator.start();
        Emulator.toTitle();
        // as enterMap does: the taken name is refused, the title menu steady
        Emulator.register("demo", "demo123");
        Emulator.logIn("demo", "demo123");
        Emulator.waitFor("character select", () -> InGame.top() instanceof unnamed.CharacterSelectScreen);
        Emulator.enterGame();
        Emulator.closeNotice();
        Player p = unnamed.GameContext.session.player;
        int potions = p.countItemsById(3);
        TradeSteps.stepTo(16, 13);
        // Menu, "Tôi đang bán trên đơn đặt hàng gửi bán": the own order; Xem, "Hủy Đặt hàng "
        OrderScreen empty = open("Giao nh\u1eadn", "T\u00f4i \u0111ang b\u00e1n tr\u00ean \u0111\u01a1n \u0111\u1eb7t h\u00e0ng g\u1eedi b\u00e1n");
        Emulator.waitFor("the own orders", () -> InGame.top() instanceof OrderScreen && InGame.top() != empty);
        assertEquals(1, ((OrderScreen) InGame.top()).itemCount);
        view();
        Emulator.choose("Hu\u0309y \u0110\u1eb7t h\u00e0ng ");
        Emulator.waitFor("the potions back", () -> p.countItemsById(3) == potions + 3);
        Emulator.closeMessages();
        InGame.closeScreens();
    }
}
