/*
 * Drives the main menu through key presses to check top-up, silver exchange and a mall purchase
 * against the server's replies. Each test enters a fresh map and records outgoing actions into
 * sent, so later steps look up the actions they expect there. The pick helper opens the menu with
 * soft key -6 and presses one key. The choose helper waits for a dialog holding the entry, moves
 * down to it and fires with 53. Teardown puts the canvas back and closes screens.
 */
package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.AccountService;
import unnamed.ChoiceDialog;
import unnamed.GameContext;
import unnamed.GameMenuScreen;

/** Job 26: top-up (the billing stand-in answers unpaid), currency exchange and the mall from the main menu. */
class TopUpTest {
    private Vector sent;

    @BeforeEach
    void onMap() throws Exception {
        InGame.enterMap("topup26");
        // The vector fills as actions go out, so InGame.find can later look up TOP_UP, EXCHANGE
        // and MALL after the steps that send them.
        sent = InGame.record();
    }

    @AfterEach
    void close() throws Exception {
        // The canvas is restored first, since a failed step can leave an input box or form as the
        // current displayable.
        MainMIDlet.display.setCurrent(GameCanvas.instance);
        InGame.closeScreens();
    }

    private static void pick(int key) throws Exception {
        Emulator.key(-6);
        Emulator.waitFor("the main menu", () -> InGame.top() instanceof GameMenuScreen);
        Emulator.key(key);
    }

    private static void choose(String entry) throws Exception {
        // Waiting until the dialog holds the entry, not just for any dialog, keeps the keys from
        // going to an earlier dialog still on top.
        Emulator.waitFor("the choice " + entry, () -> InGame.top() instanceof ChoiceDialog
                && ((ChoiceDialog) InGame.top()).indexOf(entry) >= 0);
        ChoiceDialog d = (ChoiceDialog) InGame.top();
        // At most 8 presses down; an entry further down fails the assertion below instead of
        // looping.
        for (int k = 0; k < 8 && !entry.equals(d.getSelectedText()); k++) {
            Emulator.key(-2);
        }
        assertEquals(entry, d.getSelectedText());
        Emulator.key(53);
    }

    @Test
    void topUpStaysUnpaidExchangeAndMallSpendTheBalance() throws Exception {
        // Read before any step, so each balance is checked against its start value.
        int gold = GameContext.session.player.gold;
        // the three balances apart: gold (元宝, nguyên bảo), silver (bạc), the record's copper
        int yuanbao = GameContext.session.player.getSkinCode(), silver = GameContext.session.player.getHairCode();

        // top-up: the package goes to the billing service, which answers unpaid
        pick('*');
        // Each opening with '*' first shows this notice, which is awaited before the choice
        // appears.
        InGame.awaitMessage("Thanh toán chưa hoàn tất");
        choose("nạp tiền");
        choose("Gói 1");
        choose("Gói 101: chưa có thanh toán");
        InGame.awaitMessage("chưa được thanh toán");
        assertFalse(AccountService.paid);
        assertEquals("101", AccountService.lastPackage);
        assertNotNull(InGame.find(sent, Action.TOP_UP));

        // exchange: 5 gold is more than the player has (2); 1 gold goes for 10 silver ingots
        pick('*');
        InGame.awaitMessage("Thanh toán chưa hoàn tất");
        choose("Trao đổi bạc");
        InGame.answerInputBox("5", true);
        InGame.awaitMessage("Không đủ nguyên bảo để đổi 5!");
        Action exchange = InGame.find(sent, Action.EXCHANGE);
        assertNotNull(exchange);
        // The payload holds a byte, then the requested amount as an int: 1, then 5 here.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(exchange.data));
        assertEquals(1, in.readByte());
        assertEquals(5, in.readInt());
        pick('*');
        InGame.awaitMessage("Thanh toán chưa hoàn tất");
        choose("Trao đổi bạc");
        InGame.answerInputBox("1", true);
        InGame.awaitMessage("Đã đổi 1 nguyên bảo lấy 10 thỏi bạc.");
        // The new silver arrives with a later record, so it is waited for, not asserted at once.
        Emulator.waitFor("10 silver more", () -> GameContext.session.player.getHairCode() == silver + 10);
        assertEquals(yuanbao - 1, GameContext.session.player.getSkinCode());
        assertEquals(gold, GameContext.session.player.gold);

        // the mall's hot goods, bought with the player's own money: 1 gold
        pick('#');
        choose("hàng hóa Hot");
        Emulator.waitFor("the hot goods", () -> InGame.top() instanceof unnamed.ShopScreen);
        Action mall = InGame.find(sent, Action.MALL);
        assertNotNull(mall);
        // The request must start with the short 9999.
        assertEquals(9999, new DataInputStream(new ByteArrayInputStream(mall.data)).readShort());
        Thread.sleep(300);
        Emulator.key(53);
        Emulator.choose("\u4e70\u4e00\u4e2a");
        Emulator.waitFor("the potion bought", () -> GameContext.session.player.countItemsById(5) == 1);
        Peer.settle();
        // its price is 1 gold, taken from the gold alone
        assertEquals(yuanbao - 2, GameContext.session.player.getSkinCode());
        // In all two are gone from the yuanbao balance, one exchanged and one paid for the potion,
        // while gold is unchanged.
        assertEquals(gold, GameContext.session.player.gold);
        assertFalse(AccountService.paid);
    }
}
