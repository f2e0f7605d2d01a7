package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import unnamed.ChoiceDialog;
import unnamed.GameContext;
import unnamed.Npc;
import unnamed.Player;

/** Job 10: a monster near the player starts a local battle; attack through the menu until it ends; back on the map. */
class BattleTest {
    /** From the village east into the forest, then up to the grey wolves: they engage. */
    static BattleScreen intoBattle() throws Exception {
        return intoBattle(false);
    }

    /** The same, with the first fight's guide on or off. */
    static BattleScreen intoBattle(boolean guide) throws Exception {
        TradeSteps.stepTo(23, 10);
        Emulator.waitFor("the forest", () -> GameContext.npcs.size() == 3 && GameContext.unitGroups.size() > 0
                && GameCanvas.screenState == 11);
        InGame.closeScreens();
        GameContext.guideEnabled = guide;
        // two tiles from the grey wolves: they engage
        TradeSteps.stepTo(7, 6);
        Emulator.waitFor("the battle", () -> GameCanvas.screenState == 20 && GameCanvas.battle != null
                && GameCanvas.instance.topScreen() == GameCanvas.battle);
        return GameCanvas.battle;
    }

    /** Waits up to 60 s for the battle to end. */
    static void battleOver() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; GameCanvas.screenState == 20 && System.currentTimeMillis() < end;) {
            Thread.sleep(200);
        }
    }

    @Test
    void encounterAttackResultAndBackToTheMap() throws Exception {
        Player p = TradeSteps.inVillage("fighter");
        int exp = p.experience, gold = p.gold;
        BattleScreen battle = intoBattle();
        assertEquals(p, battle.units[15]);
        assertTrue(battle.units[0] != null && battle.units[0].kind == 1);
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.screenState == 20 && System.currentTimeMillis() < end) {
            // OK: the menu; its first entry "Tấn công"; OK on the target the picker offers
            if (GameCanvas.instance.topScreen() instanceof ChoiceDialog) {
                assertEquals("T\u1ea5n c\u00f4ng", ((ChoiceDialog) GameCanvas.instance.topScreen()).getSelectedText());
            }
            Emulator.key(53);
        }
        Emulator.waitFor("the map", () -> GameCanvas.screenState == 11 && GameCanvas.battle == null);
        assertFalse(GameCanvas.instance.containsScreen(battle));
        assertTrue(battle.battleResult == 0 || battle.battleResult == 1, "result " + battle.battleResult);
        if (battle.battleResult == 1) {
            // the stand-in's reward for the grey wolves: 25 exp, 30 money
            Emulator.waitFor("the reward", () -> p.experience == exp + 25 && p.gold == gold + 30);
            // the client and the stand-in both hold the HP and MP the fight left (its copy of the player)
            unnamed.Actor left = battle.unitCopies[15];
            assertEquals(left.hp + " " + left.mp, p.hp + " " + p.mp);
            assertEquals(p.hp + " " + p.mp, server.StandIn.stats(p.name)[0] + " " + server.StandIn.stats(p.name)[1]);
        } else {
            Thread.sleep(500);
            assertEquals(exp, p.experience);
        }
        // the wolves that fought are gone from the map until they respawn: no second fight at once
        Npc wolf = null;
        for (int i = 0; i < GameContext.npcs.size(); i++) {
            Npc n = (Npc) GameContext.npcs.elementAt(i);
            wolf = n.id == 21 ? n : wolf;
        }
        assertFalse(wolf.isAlive());
        Thread.sleep(500);
        assertEquals(11, GameCanvas.screenState);
        // out of their reach, the player stays: once their respawn delay has passed they are back where they stood
        TradeSteps.stepTo(1, 10);
        Npc back = wolf;
        int x = back.x, y = back.y;
        back.spawnTime -= back.respawnSeconds * 1000L;
        Emulator.waitFor("the wolves back", back::isAlive);
        Thread.sleep(300);
        assertEquals(x + "," + y, back.x + "," + back.y);
        TradeSteps.stepTo(0, 10);
        Emulator.waitFor("the village", () -> GameContext.npcs.size() == 5 && GameCanvas.screenState == 11);
    }

    /**
     * The menu's "Kỹ năng": the skill list, a skill, its target picker drawn over the running
     * battle, the cast. Then the player waits: the wolves win; the stand-in's answer to the loss
     * (1 HP) lets the player walk on the map again.
     */
    @Test
    void skillFromTheMenuThenALostBattle() throws Exception {
        Player p = TradeSteps.inVillage("loser");
        BattleScreen battle = intoBattle();
        Emulator.key(53);
        Emulator.choose("K\u1ef9 n\u0103ng");
        Emulator.waitFor("the skill list", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 80);
        // the back entry first, then the skills
        Emulator.key(-2);
        Emulator.key(53);
        Emulator.waitFor("the target picker", () -> InGame.top() instanceof SlotSelectScreen);
        int[] px = Emulator.render();
        int blank = 0;
        for (int c : px) {
            // what nothing paints stays the new image's white
            blank += c == 0xFFFFFFFF ? 1 : 0;
        }
        assertTrue(blank < px.length / 2, "the battle is drawn under the picker");
        int mp = battle.units[15].mp;
        Emulator.key(53);
        // the cast: its MP is paid, hit or miss (the hit roll misses about one time in ten)
        Emulator.waitFor("the cast", () -> battle.units[15].mp < mp);
        // the turn is back with the player: the choosing labels and hint, not the waiting ones
        Emulator.waitFor("the choosing labels", () -> "Menu".equals(battle.labelA) && battle.hintIndex == 0);
        battleOver();
        assertEquals(0, battle.battleResult);
        Emulator.waitFor("the stand-in's answer", () -> GameCanvas.screenState == 11 && p.hp == 1);
        assertTrue(p.canMoveNow());
    }

    /** The menu's "Dùng thuốc": a potion used in the battle is gone from the bag the stand-in sends after it. */
    @Test
    void potionFromTheMenuLeavesTheBag() throws Exception {
        Player p = TradeSteps.inVillage("healer");
        intoBattle();
        short slot = p.usableItemIds()[0].shortValue();
        int count = p.getItem(slot).count;
        Emulator.key(53);
        Emulator.choose("D\u00f9ng thu\u1ed1c");
        Emulator.waitFor("the potions", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 93);
        Emulator.key(-2);
        Emulator.key(53);
        Emulator.waitFor("the target picker", () -> InGame.top() instanceof SlotSelectScreen);
        Emulator.key(53);
        battleOver();
        Emulator.waitFor("the map", () -> GameCanvas.screenState == 11);
        Emulator.waitFor("the stand-in's bag", () -> server.StandIn.count(p.name, slot) == count - 1);
    }

    /** The menu's "Tự động": the player fights on its own (plain attacks) until the battle ends. */
    @Test
    void autoFightsOnItsOwn() throws Exception {
        TradeSteps.inVillage("auto");
        BattleScreen battle = intoBattle();
        Emulator.key(53);
        Emulator.choose("T\u1ef1 \u0111\u1ed9ng");
        try {
            Emulator.waitFor("the player's own attack", () -> battle.getOutbox().size() > 0);
            battleOver();
        } finally {
            GameContext.setPlayerAuto(false);
        }
    }

    /**
     * Auto left on by a PK: the first fight's guide is still played by hand (OK, '1', OK on the
     * target ends it) and the fight goes on to its end.
     */
    @Test
    void guideAfterAutoFromAPk() throws Exception {
        TradeSteps.inVillage("guided");
        GameContext.setPlayerAuto(true);
        try {
            BattleScreen battle = intoBattle(true);
            Emulator.key(53);
            Emulator.key('1');
            Emulator.waitFor("the target picker", () -> InGame.top() instanceof SlotSelectScreen);
            Emulator.key(53);
            Emulator.waitFor("the guide done", () -> !GameContext.guideEnabled);
            battleOver();
            assertTrue(battle.battleResult == 0 || battle.battleResult == 1, "result " + battle.battleResult);
        } finally {
            GameContext.setPlayerAuto(false);
            GameContext.guideEnabled = false;
        }
    }

    /**
     * A PK's loser at 1 HP, struck down by the wolves while the first fight's guide waits: the fight
     * ends, lost. The first wolf's bite, due at once, misses about one time in twelve (the roll
     * follows the second the battle starts in): the guide then waits for the player, who follows it
     * (OK, '1', OK on the target), and the wolves strike him down after it.
     */
    @Test
    void guideFightLostBeforeTheFirstMove() throws Exception {
        TradeSteps.inVillage("beaten").hp = 1;
        try {
            BattleScreen battle = intoBattle(true);
            Emulator.waitFor("the first bite", () -> battle.unitCopies[0].lastTurnTime > battle.battleStartTime);
            if (battle.unitCopies[15].hp > 0) {
                Emulator.key(53);
                Emulator.key('1');
                Emulator.waitFor("the target picker", () -> InGame.top() instanceof SlotSelectScreen);
                Emulator.key(53);
            }
            battleOver();
            assertEquals(0, battle.battleResult);
        } finally {
            GameContext.guideEnabled = false;
        }
    }

    /**
     * The menu's "Đối với vật nuôi": the pet joins beside the player and the fight goes on to its
     * end (a wolf falling with the pet in the battle); after it the summoned pet is the active one.
     */
    @Test
    void summonedPetFightsOnAndStaysActive() throws Exception {
        Player p = TradeSteps.inVillage("tamer");
        assertEquals(null, p.pet);
        // one short of its level's bar: a won fight's share levels it up
        server.StandIn.petExp(p.name, 49);
        BattleScreen battle = intoBattle();
        Emulator.key(53);
        Emulator.choose("\u0110\u1ed1i v\u1edbi v\u1eadt nu\u00f4i");
        Emulator.waitFor("the pets", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 1000);
        Emulator.key(53);
        Emulator.waitFor("the pet beside the player", () -> battle.units[14] != null);
        for (long end = System.currentTimeMillis() + 30000; GameCanvas.screenState == 20 && System.currentTimeMillis() < end;) {
            Emulator.key(53);
        }
        Emulator.waitFor("the map", () -> GameCanvas.screenState == 11);
        Emulator.waitFor("the summoned pet active", () -> p.pet != null && p.pet.name.equals("Th\u1ecf Con"));
        if (battle.battleResult == 1) {
            Emulator.waitFor("the pet at level 2", () -> p.pet.level == 2 && p.pet.exp < p.pet.maxExp);
        }
    }

    /**
     * The pet in the battle from its start, not on auto, made chaotic (-16): when its turn comes it is
     * made to attack (an action done, as for the player), not left to skip the turn.
     */
    @Test
    void chaoticPetIsMadeToAttack() throws Exception {
        Player p = TradeSteps.inVillage("chaos");
        // the pet list's "Tấn công": the pet of the first pet slot goes with the player
        GameCanvas.instance.sendAction(true, Action.deployPet((short) 84));
        Emulator.waitFor("the active pet", () -> p.pet != null);
        BattleScreen battle = intoBattle();
        unnamed.Actor pet = battle.unitCopies[14];
        assertEquals(p.pet.id, pet.id);
        int done = pet.actionCount;
        pet.addBuff(new unnamed.Skill((byte) -16));
        Emulator.waitFor("the pet's forced attack", () -> pet.actionCount > done);
        battleOver();
    }

    /**
     * Job 29 in the forest: a duel asked for (the players-around menu's "Tỉ thí") is called off by
     * fire (dialog 187); then the other attacks (PK): one battle run by the server, both on auto to
     * a winner, and back on the map.
     */
    @Test
    void pkBetweenTwoPlayersToAWinner() throws Exception {
        Player me = TradeSteps.inVillage("pk29");
        Peer other = Peer.create("pk29b", "Pk29b");
        TradeSteps.stepTo(23, 10);
        TeamTest.walk(other, 23, 10);
        Emulator.waitFor("the other in the forest", () -> GameContext.npcs.size() == 3 && GameContext.findActor(other.player.id) != null);
        ChoiceDialog d = TeamTest.around();
        d.list.setSelectedIndex(d.indexOf("Pk29b(1)"));
        Emulator.key(53);
        Peer.choose("T\u1ec9 th\u00ed");
        Peer.settle();
        assertTrue(me.isDueling());
        Emulator.closeMessages();
        Emulator.key(53);
        Peer.choose("OK");
        Peer.settle();
        assertFalse(me.isDueling());
        assertTrue(other.poll().chat().contains("Pk29 \u0111\u00e3 h\u1ee7y b\u1ecf t\u1ec9 th\u00ed."), other.chat());

        other.send(Action.playerAction((byte) 1, me.id));
        Emulator.waitFor("the battle", () -> GameCanvas.battle != null && GameCanvas.instance.topScreen() == GameCanvas.battle);
        BattleScreen battle = GameCanvas.battle;
        assertTrue(battle.autoBattle);
        assertEquals(me, battle.units[4]);
        assertEquals(other.player.id, battle.units[15].id);
        Emulator.key(53);
        Emulator.choose("T\u1ef1 \u0111\u1ed9ng");
        try {
            other.send(Action.autoToggle(0, (byte) 1));
            for (long end = System.currentTimeMillis() + 30000; !other.chat().contains("th\u1eafng") && System.currentTimeMillis() < end;) {
                other.poll();
            }
            battleOver();
        } finally {
            GameContext.setPlayerAuto(false);
        }
        Emulator.waitFor("the map", () -> GameCanvas.screenState == 11 && GameCanvas.battle == null);
        // the one attacked acts first: with the same stats it wins
        assertEquals(1, battle.battleResult);
        assertTrue(other.chat().contains("Pk29 th\u1eafng"), other.chat());
    }
}
