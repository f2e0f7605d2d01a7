package game.main;

import static game.main.Emulator.key;
import static game.main.Emulator.top;
import static game.main.Emulator.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import unnamed.Actor2;
import unnamed.Camera;
import unnamed.ChoiceDialog;
import unnamed.GameContext;
import unnamed.MainWindow;
import unnamed.Player;

/**
 * Job 7: the map: loaded (tiles, NPCs) and drawn with the player, walked with the arrows, the tile
 * synced to the stand-in, water refused, the view following the player, the world map, and a
 * portal to the next map and back; the other players of the map, come, walking and gone.
 */
class MapTest {
    @Test
    void loadDrawWalkSyncAndWorldMap() throws Exception {
        Emulator.enterMap("map7");
        Player p = GameContext.session.player;
        Camera map = GameContext.tileMap;
        assertNotNull(map);
        assertEquals(24, map.cols);
        assertEquals(20, map.rows);
        assertEquals(5, GameContext.npcs.size(), "the village's NPCs");
        assertNotNull(Emulator.playerBox(), "the player is drawn");
        // the status box's HP bar: the share of the stand-in's maximum (a new character is not at it),
        // then a potion's record (HP 1 + 50) redraws it
        assertEquals(76 * p.hp / server.StandIn.stats(p.name)[2], hpBar());
        server.StandIn.hp(p.name, 1);
        GameCanvas.instance.useItem((short) 20, null);
        BagTest.confirmAll();
        waitFor("the potion's record", () -> p.hp == 51);
        InGame.closeScreens();
        waitFor("the status box redrawn", () -> hpBar() == 76 * 51 / p.maxHp);

        // up the west side: the pond (2..5, 2..5) stops the walk at its shore
        Emulator.walkTo(p.tileX(), 6);
        key(-1);
        waitFor("the step", () -> !p.isMoving());
        assertEquals(6, p.tileY());
        waitFor("the stand-in to have the tile", () -> Arrays.equals(new int[] {1, p.tileX(), 6}, server.Peek.position(p.name)));

        // east along the road: the view follows
        int camX = map.getCameraX();
        Emulator.walkTo(p.tileX(), 10);
        Emulator.walkTo(20, 10);
        waitFor("the view to follow", () -> map.getCameraX() > camX);
        int sx = p.x - map.getCameraX();
        assertTrue(sx > 0 && sx < GameCanvas.mode, "the player stays in view");
        waitFor("the stand-in to have the tile", () -> Arrays.equals(new int[] {1, 20, 10}, server.Peek.position(p.name)));

        // the world map (menu, "Hệ thống", "Bản đồ"): the places, this one chosen
        assertEquals("L\u00e0ng T\u00e2n Th\u1ee7", worldMapPlace());
        key(-4);
        assertEquals("R\u1eebng Tr\u00fac", ((MainWindow) top()).getSelectedText());
        key(-7);
        waitFor("the map", Emulator::onMap);

        // the portal at the road's east end: the bamboo forest
        Emulator.key(-4);
        Emulator.key(-4);
        Emulator.key(-4);
        waitFor("the forest", () -> Emulator.onMap() && GameContext.tileMap != map && p.tileX() == 1);
        assertArrayEquals(new int[] {2, 1, 10}, server.Peek.position(p.name));
        // the world map knows the player is here
        assertEquals("R\u1eebng Tr\u00fac", worldMapPlace());
        key(-7);
        waitFor("the map", Emulator::onMap);

        // back west: the village's arrival tile (22,10) beside the border trees is walked off
        Camera forest = GameContext.tileMap;
        Emulator.key(-3);
        waitFor("the village", () -> Emulator.onMap() && GameContext.tileMap != forest);
        Emulator.walkTo(21, 10);
        waitFor("the stand-in to have the tile", () -> Arrays.equals(new int[] {1, 21, 10}, server.Peek.position(p.name)));
    }

    /** The width of the status box's HP bar: its red pixels along the bar's row. */
    private static int hpBar() {
        int[] px = Emulator.render();
        int n = 0;
        for (int x = 0; x < 84; x++) {
            n += (px[18 * GameCanvas.mode + x] & 0xFFFFFF) == 0xC02020 ? 1 : 0;
        }
        return n;
    }

    /** The world map (menu, "Hệ thống", "Bản đồ") opened: the place it has chosen. */
    private static String worldMapPlace() throws Exception {
        key(-6);
        key('9');
        key('4');
        waitFor("the world map", () -> top() instanceof MainWindow);
        return ((MainWindow) top()).getSelectedText();
    }

    @Test
    void otherPlayersComeWalkAndLeave() throws Exception {
        Emulator.enterMap("map7seen");
        Player p = GameContext.session.player;
        Peer peer = Peer.create("map7peer", "Lang Gieng");
        peer.player.x = (p.tileX() + 1) * Camera.tileWidth;
        peer.player.y = p.tileY() * Camera.tileHeight;
        peer.send(Action.syncPlayer(peer.player));
        waitFor("the neighbour on the map", () -> GameContext.findActor(peer.player.id) != null);
        Actor2 other = GameContext.findActor(peer.player.id);
        assertEquals("Lang Gieng", other.name);

        // it walks one tile on: the client's next poll has it walk there
        peer.player.x += Camera.tileWidth;
        peer.send(Action.syncPlayer(peer.player));
        waitFor("the neighbour to walk", () -> other.x == peer.player.x && !other.isMoving());
        // its name is drawn over it once (on its shadow)
        assertEquals(2, Emulator.drawn(other.name), "the neighbour's name drawn once, with its shadow");
        // '*' three times (far, near, none): the view range hides it, its name too; once more: all again
        key('*');
        key('*');
        key('*');
        assertEquals(0, Emulator.drawn(other.name), "no name over the hidden neighbour");
        key('*');

        // the nearby list (fire with nobody ahead) offers it; its player menu acts on it
        key(-5);
        Emulator.choose("Lang Gieng(1)");
        waitFor("the player menu", () -> top() instanceof ChoiceDialog && top().id == 54);
        assertEquals(other, ((ChoiceDialog) top()).getSelectedItem());
        key(-7);

        // it leaves the game: gone from the map
        peer.send(new Action(Action.EXIT_GAME));
        waitFor("the neighbour gone", () -> GameContext.findActor(peer.player.id) == null);
    }
}
