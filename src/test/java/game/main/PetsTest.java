package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import unnamed.ChannelGroup;
import unnamed.GameContext;
import unnamed.GameMenuScreen;
import unnamed.PetAssetScreen;
import unnamed.PetEnhanceScreen;
import unnamed.PetListScreen;
import unnamed.PetSkillScreen;
import unnamed.Screen;

/** Job 21: the pet list, details, into battle and back, its skills and assets, feeding. */
class PetsTest {
    /** On the pet list: fire opens the pet's menu; the entry with this text is fired. */
    private static void petMenu(String entry) throws Exception {
        Emulator.waitFor("the pet list", () -> GameCanvas.instance.topScreen() instanceof PetListScreen);
        Emulator.key(53);
        Emulator.waitFor("the pet menu", () -> GameCanvas.instance.topScreen() instanceof GameMenuScreen);
        Screen menu = GameCanvas.instance.topScreen();
        for (int i = 0; i < menu.widgets.size(); i++) {
            Object w = menu.widgets.elementAt(i);
            if (w instanceof unnamed.ActionButton && entry.equals(((unnamed.ActionButton) w).getText())) {
                menu.setFocus((unnamed.Widget) w);
            }
        }
        Emulator.key(1004);
    }

    /** The pet list's selected entry (what its row draws). */
    private static Object listed() {
        return ((unnamed.ItemList) field("petList")).getSelected();
    }

    private static Object field(String name) {
        try {
            java.lang.reflect.Field f = PetListScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(GameCanvas.instance.findScreenById(134));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void listDetailsBattleSkillsAssetsAndFeeding() throws Exception {
        // the pet menu opens from level 5
        Peer.register("pet21", "Pet21");
        server.StandIn.grant("Pet21", 5, 2000);
        Peer.playOnMap("pet21", "Pet21");
        Peer.mainMenu("V\u1eadt nu\u00f4i");
        Emulator.waitFor("the pet list", () -> GameCanvas.instance.topScreen() instanceof PetListScreen);
        ChannelGroup pet = GameContext.session.player.getPet((short) 84);
        assertEquals("Th\u1ecf Con", pet.name);
        // the row the list draws: the pet's name
        assertEquals("Th\u1ecf Con", String.valueOf(listed()));

        // "Tấn công": the pet goes into battle; "Hủy bỏ" calls it back
        petMenu("T\u1ea5n c\u00f4ng");
        Peer.settle();
        Emulator.waitFor("the active pet", () -> GameContext.session.player.pet != null);
        assertEquals(pet.id, GameContext.session.player.pet.id);
        petMenu("H\u1ee7y b\u1ecf");
        Peer.settle();
        Emulator.waitFor("no active pet", () -> GameContext.session.player.pet == null);

        // "Tài sản" and "Kỹ năng": the pet's values and skills
        petMenu("T\u00e0i s\u1ea3n");
        Emulator.waitFor("the pet's assets", () -> GameCanvas.instance.topScreen() instanceof PetAssetScreen);
        Emulator.key(-7);
        petMenu("K\u1ef9 n\u0103ng");
        Emulator.waitFor("the pet's skills", () -> GameCanvas.instance.topScreen() instanceof PetSkillScreen);
        Emulator.key(-7);

        // "Tăng cường": a potion from the bag, OK: fed, one potion fewer
        int potions = GameContext.session.player.getSlot((short) 20).count;
        petMenu("T\u0103ng c\u01b0\u1eddng");
        Emulator.waitFor("the feeding list", () -> GameCanvas.instance.topScreen() instanceof PetEnhanceScreen);
        Emulator.key(53);
        Peer.choose("OK");
        Peer.settle();
        Emulator.waitFor("a potion used", () -> GameContext.session.player.getSlot((short) 20).count == potions - 1);
        // a second one brings the pet to level 2: the list's footer shows it at once
        Emulator.key(53);
        Peer.choose("OK");
        Peer.settle();
        java.lang.reflect.Field footer = unnamed.ListScreen.class.getDeclaredField("footer");
        footer.setAccessible(true);
        assertTrue(String.valueOf(footer.get(GameCanvas.instance.topScreen())).startsWith("C\u1ea5p 2 "));
        // back on the list: it shows the fed pet
        Emulator.key(-7);
        Emulator.waitFor("the fed pet listed", () -> listed() == GameContext.session.player.getPet((short) 84));

        // "Đổi tên": the price, OK, the new name: the list and the panel show it at once
        petMenu("\u0110\u1ed5i t\u00ean");
        Peer.choose("OK");
        Emulator.waitFor("the name box", () -> MainMIDlet.display.getCurrent() instanceof unnamed.InputBox);
        Emulator.fill("Bong");
        Emulator.command("OK");
        Emulator.waitFor("the new name", () -> "Bong".equals(String.valueOf(listed())));
        assertEquals("Bong", ((unnamed.ActionButton[]) field("infoLabels"))[0].getText());
        Peer.closeScreens();
    }

    /** Issue 37: a pet slot holding a card without its pet is left out of the idle pets. */
    @Test
    void aCardWithoutItsPetIsNoIdlePet() throws Exception {
        Emulator.start();
        unnamed.Player p = new unnamed.Player();
        p.inventory[84] = new unnamed.ItemSlot(new unnamed.CardItem(), 1);
        assertNull(p.getIdlePetSlots());
    }
}
