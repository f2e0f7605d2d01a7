package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.jupiter.api.Test;

import unnamed.ChoiceDialog;
import unnamed.GameContext;
import unnamed.Player;
import unnamed.QuestInfo;

/** Job 9: accept a quest from the village elder, read it in the quest log, turn one in with a chosen reward. */
class QuestTest {
    static QuestInfo quest(int id) {
        QuestInfo[] list = GameContext.session.player.skills;
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i] != null && list[i].questId == id) {
                return list[i];
            }
        }
        return null;
    }

    /** Next to the elder (8,8): up walks into him, his menu, his name: the talk. */
    static void talkToElder() throws Exception {
        TradeSteps.bumpUp(8, 9, 78);
        Emulator.key(53);
        Emulator.waitFor("the elder's answer", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id != 78);
    }

    @Test
    void acceptReadTurnInWithRewardChoice() throws Exception {
        Player p = TradeSteps.inVillage("quester");
        talkToElder();
        // quest 1 "Trừ hại sói xám" accepted: in the list, not done
        QuestInfo q1 = quest(1);
        assertNotNull(q1);
        assertFalse(q1.isCompleted());
        InGame.closeScreens();

        // the quest log (menu "Nhiệm vụ") lists it with its details; OK on an open quest just closes the log
        GameCanvas.showQuestLog();
        ChoiceDialog log = (ChoiceDialog) InGame.top();
        assertEquals(76, log.id);
        assertTrue(log.getSelectedText().startsWith(q1.title), log.getSelectedText());
        assertTrue(q1.buildDetailText().toString().length() > 0);
        Emulator.key(53);
        Emulator.waitFor("the log closed", () -> !GameCanvas.instance.containsScreen(log));

        // the stand-in's world: the three wolf packs beaten by now, two wolf skins (item 20) in the bag
        Object role = call("server.World", "findRole", Emulator.roleName("quester"));
        ((int[]) ((Map<?, ?>) field(role, "quests")).get(1))[0] = 3;
        Object skin = call("server.World", "item", 20);
        Method give = Class.forName("server.Jobs").getDeclaredMethod("give", role.getClass(), skin.getClass(), int.class);
        give.setAccessible(true);
        give.invoke(null, role, skin, 2);
        // quest 1 turned in at the elder: its reward
        int exp1 = p.experience;
        talkToElder();
        Emulator.waitFor("quest 1 turned in", () -> quest(1) == null && p.experience == exp1 + 60);
        InGame.closeScreens();
        // quest 2 "Da sói": accepted and, with the skins, done at once
        talkToElder();
        Emulator.waitFor("quest 2", () -> quest(2) != null && quest(2).isCompleted());
        InGame.closeScreens();
        // handed in at the elder: up into him offers its reward choice (dialog 75) too; backed out of, it stays open
        Emulator.key(-1);
        Emulator.waitFor("the elder's reward choice", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 75);
        InGame.closeScreens();
        assertNotNull(quest(2));

        // turned in from the log: its reward choice, the second of the two (item 14)
        GameCanvas.showQuestLog();
        ChoiceDialog log2 = (ChoiceDialog) InGame.top();
        while (log2.getSelectedItem() != quest(2)) {
            Emulator.key(-2);
        }
        Emulator.key(53);
        Emulator.waitFor("the reward choice", () -> InGame.top() instanceof ChoiceDialog && InGame.top().id == 75);
        Emulator.key(-2);
        Object[] pick = (Object[]) ((ChoiceDialog) InGame.top()).getSelectedItem();
        assertEquals(14, ((unnamed.Item) pick[1]).id);
        Emulator.key(53);
        // (its 80 exp take the player past level 1)
        Emulator.waitFor("quest 2 turned in", () -> quest(2) == null && p.countItemsById(14) > 0 && p.level == 2);
        InGame.closeScreens();
    }

    static Object call(String cls, String name, Object arg) throws Exception {
        for (Method m : Class.forName(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1) {
                m.setAccessible(true);
                return m.invoke(null, arg);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
