package game.main;

import static game.main.Emulator.key;
import static game.main.Emulator.top;
import static game.main.Emulator.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import unnamed.ChoiceDialog;
import unnamed.GuildMemberScreen;
import unnamed.OrderScreen;

/**
 * Job 8: walking up to an NPC opens its role's menu: talk (role 7 elder), repair
 * (role 2 shop), the order market (role 9 trader), the guild NPC (role 10), the pet-fatigue NPC
 * (role 12): the rest of all pets offered (the starter pet).
 */
class NpcTest {
    /** Stands on the tile, then steps toward the NPC (arrow key): its menu of this id opens. */
    private static ChoiceDialog menuOf(int x, int y, int arrow, int id) throws Exception {
        Emulator.walkTo(x, y);
        key(arrow);
        waitFor("menu " + id, () -> top() instanceof ChoiceDialog && top().id == id);
        return (ChoiceDialog) top();
    }

    /** Fires the menu entry; the stand-in's answer (a dialog) is read and closed. */
    private static String talk(String entry) throws Exception {
        Emulator.choose(entry);
        waitFor("the answer", () -> top() instanceof ChoiceDialog && top().id == -1);
        String text = Emulator.dialogText();
        key(-5);
        waitFor("the map", Emulator::onMap);
        return text;
    }

    @Test
    void npcMenusTalkRepairTradeGuildAndPet() throws Exception {
        Emulator.enterMap("npc8");

        // the elder (role 7): his name heads the menu; talking gives his words (or his quest)
        menuOf(8, 10, -1, 78);
        assertTrue(talk("Tr\u01b0\u1edfng L\u00e0ng").startsWith("Tr\u01b0\u1edfng L\u00e0ng: "));

        // the shopkeeper (role 2): "Sửa chữa thiết bị", then "repair all": the stand-in answers
        menuOf(13, 9, -1, 106);
        Emulator.choose("S\u1eeda ch\u1eefa thi\u1ebft b\u1ecb");
        waitFor("the repair menu", () -> top() instanceof ChoiceDialog && top().id == 188);
        Emulator.choose("S\u1eeda ch\u1eefa thi\u1ebft b\u1ecb t\u1ea5t c\u1ea3");
        waitFor("the repair answer", () -> Emulator.messages().contains("Trang b\u1ecb c\u00f2n nguy\u00ean v\u1eb9n.")
                || Emulator.messages().contains("Kh\u00f4ng c\u00f3 trang b\u1ecb c\u1ea7n s\u1eeda!"));
        Emulator.closeMessages();

        // the trader (role 9): "Mua" opens the order market
        Emulator.walkTo(13, 10);
        menuOf(16, 10, -2, 115);
        Emulator.choose("Mua");
        waitFor("the order market", () -> top() instanceof OrderScreen);
        while (!Emulator.onMap() && top() != null) {
            key(-7);
        }

        // the guild envoy (role 10): "danh sách" (the list, or the stand-in's answer for one with no guild)
        Emulator.walkTo(8, 10);
        menuOf(8, 11, -2, 147);
        Emulator.choose("danh s\u00e1ch");
        waitFor("the guild list or the stand-in's answer", () -> top() instanceof GuildMemberScreen || Emulator.messages().length() > 0);
        while (!Emulator.onMap() && top() != null) {
            key(-7);
        }

        // the pet keeper (role 12): resting all pets is offered at its price
        Emulator.walkTo(8, 10);
        Emulator.walkTo(18, 10);
        menuOf(18, 9, -1, 157);
        Emulator.choose("Lo\u1ea1i b\u1ecf t\u1ea5t c\u1ea3 c\u00e1c con v\u1eadt c\u01b0ng m\u1ec7t m\u1ecfi");
        waitFor("the fatigue confirmation", () -> top() instanceof ChoiceDialog && top().id == 174);
        assertTrue(Emulator.dialogText().startsWith("Lo\u1ea1i b\u1ecf s\u1ef1 m\u1ec7t m\u1ecfi"), Emulator.dialogText());
        // OK: the rest goes to the stand-in, which answers (the starter pet has fought nothing)
        key(53);
        waitFor("the rest's answer", () -> Emulator.messages().contains("Th\u00fa nu\u00f4i kh\u00f4ng m\u1ec7t m\u1ecfi."));
        Emulator.closeMessages();
        waitFor("the map", Emulator::onMap);
    }
}
