package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import server.StandIn;
import unnamed.AssetScreen;
import unnamed.DetailScreen;
import unnamed.GameContext;
import unnamed.Player;

/** Job 23: attribute and fate points (AssetScreen), the signature, the details screen. */
class CharacterTest {
    @Test
    void pointsSignatureAndDetails() throws Exception {
        // "Nhân vật" opens from level 2
        Peer.register("char23", "Char23");
        StandIn.grant("Char23", 5, 2000);
        Peer.playOnMap("char23", "Char23");
        Player me = GameContext.session.player;
        int force = me.baseForce, points = me.skillPoints, fate = me.fatePoints, crit = me.crit;

        // "Nhân vật", "Tài sản": two points on "Lực", the left soft key saves
        Peer.mainMenu("Nh\u00e2n v\u1eadt", "T\u00e0i s\u1ea3n");
        Emulator.waitFor("the points", () -> GameCanvas.instance.findScreenById(233) instanceof AssetScreen);
        // its first-time hint (left/right change the values) is dismissed
        Thread.sleep(300);
        while (GameCanvas.instance.topScreen() instanceof unnamed.TextDialog) {
            Emulator.key(53);
        }
        Emulator.key(54);
        Emulator.key(54);
        Emulator.key(-6);
        Peer.settle();
        assertEquals(force + 2, GameContext.session.player.baseForce);
        assertEquals(points - 2, GameContext.session.player.skillPoints);
        // row 0 turns to the fate points: one on "Chí mạng" (row 5)
        Emulator.key(50);
        Emulator.key(54);
        for (int i = 0; i < 5; i++) {
            Emulator.key(56);
        }
        Emulator.key(54);
        Emulator.key(-6);
        Peer.settle();
        assertEquals(crit + 1, GameContext.session.player.crit);
        assertEquals(fate - 1, GameContext.session.player.fatePoints);
        assertEquals((points - 2) + " " + (fate - 1) + " ", StandIn.role("Char23"));
        // up to "Công kích" (row 1), one point: it stays in the attack when the sword goes on
        for (int i = 0; i < 4; i++) {
            Emulator.key(50);
        }
        Emulator.key(54);
        Emulator.key(-6);
        Peer.settle();
        int attack = GameContext.session.player.attack;
        assertEquals(fate - 2, GameContext.session.player.fatePoints);
        Peer.closeScreens();
        GameCanvas.instance.showPlacementScreen();
        Emulator.waitFor("the equipment screen", () -> GameCanvas.instance.topScreen() instanceof unnamed.EquipmentScreen);
        Thread.sleep(300);
        Emulator.key(-4);
        Emulator.key(-4);
        Emulator.key(53);
        Emulator.waitFor("the picker", () -> GameCanvas.instance.topScreen().id == 123);
        Emulator.key(53);
        Emulator.waitFor("the sword worn", () -> me.getItem((short) 2) != null);
        Peer.settle();
        assertEquals(attack + 8, GameContext.session.player.attack);
        Peer.closeScreens();

        // "Nhân vật", "Chữ ký": the text box, OK: the stand-in keeps it
        Peer.mainMenu("Nh\u00e2n v\u1eadt", "Ch\u1eef k\u00fd");
        Emulator.type("Vo uy thien ha");
        Peer.settle();
        assertEquals((points - 2) + " " + (fate - 2) + " Vo uy thien ha", StandIn.role("Char23"));

        // the own menu ("dữ liệu"), "Xem chi tiết": the details screen
        Peer.closeScreens();
        GameCanvas.instance.showPetById(me.id);
        Peer.choose("Xem chi ti\u1ebft");
        Emulator.waitFor("the details", () -> GameCanvas.instance.topScreen() instanceof DetailScreen);
        // right twice, onto the worn sword: its description below the name
        Thread.sleep(300);
        Emulator.key(-4);
        Emulator.key(-4);
        java.lang.reflect.Field box = DetailScreen.class.getDeclaredField("nameLabel");
        box.setAccessible(true);
        assertEquals(me.getItem((short) 2).item.getDescription().toString(), ((unnamed.DescriptionBox) box.get(GameCanvas.instance.topScreen())).getText());
        Peer.closeScreens();
    }
}
