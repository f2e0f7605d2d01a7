package game.main;

import unnamed.Camera;
import unnamed.ChoiceDialog;
import unnamed.GameContext;
import unnamed.Player;

/** Shared steps of the jobs 9-15 tests (quests, battle, equipment, bag, shop, stall, market). */
final class TradeSteps {
    private TradeSteps() {
    }

    /** The account's own character on the village map (map 1), no screen open. */
    static Player inVillage(String account) throws Exception {
        Emulator.enterMap(account);
        if (GameContext.tileMap != null && GameContext.unitGroups.size() > 0 && GameContext.npcs.size() == 3) {
            // the forest: back west through its portal
            stepTo(0, 10);
            Emulator.waitFor("the village", () -> GameContext.npcs.size() == 5 && GameCanvas.screenState == 11);
        }
        Emulator.closeMessages();
        InGame.closeScreens();
        return GameContext.session.player;
    }

    /** The player stands on the tile, and the position goes to the server as the walk's sync does. */
    static void stepTo(int tx, int ty) throws Exception {
        Player p = GameContext.session.player;
        p.x = tx * Camera.tileWidth + Camera.tileWidth / 2;
        p.y = ty * Camera.tileHeight + Camera.tileHeight / 2;
        GameCanvas.instance.sendAction(true, Action.syncPlayer(p));
    }

    /**
     * From the tile below an NPC: up walks into him, and his menu (dialog id) opens on its first entry.
     * The held key can open the menu before the key's own press is read, which then moves the selection.
     */
    static void bumpUp(int tx, int ty, int id) throws Exception {
        stepTo(tx, ty);
        Emulator.key(-1);
        Emulator.waitFor("the menu " + id, () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == id);
        int[] queue = (int[]) QuestTest.field(GameCanvas.instance, "eventQueue");
        Emulator.waitFor("the key read", () -> queue[0] == 0);
        while (((ChoiceDialog) InGame.top()).getSelectedIndex() != 0) {
            Emulator.key(-2);
        }
    }
}
