package game.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import server.StandIn;
import unnamed.Channel;
import unnamed.ContactForm;
import unnamed.GameContext;
import unnamed.ShortcutScreen;
import unnamed.SkillSlot;
import unnamed.TreeNode;
import unnamed.TreeScreen;

/** Job 22: the skill form, a skill tree, the battle shortcuts. */
class SkillsTest {
    @Test
    void skillFormTreeAndShortcuts() throws Exception {
        // "Nhân vật" opens from level 2
        Peer.register("skill22", "Skill22");
        StandIn.grant("Skill22", 5, 2000);
        Peer.playOnMap("skill22", "Skill22");
        Vector skills = GameContext.session.player.knownSkills;
        assertTrue(skills != null && skills.size() > 0, "the faction's skills came with the character");
        Channel first = (Channel) skills.elementAt(0);

        // "Nhân vật", "Kỹ năng": the skill form, one tab per skill kind
        Peer.mainMenu("Nh\u00e2n v\u1eadt", "K\u1ef9 n\u0103ng");
        Emulator.waitFor("the skill form", () -> GameCanvas.instance.topScreen() instanceof ContactForm
                && GameCanvas.instance.topScreen().id == 49);
        ContactForm form = (ContactForm) GameCanvas.instance.topScreen();
        assertEquals(3, form.widgets.size());
        assertTrue(form.widgets.elementAt(0) instanceof SkillSlot);
        SkillSlot page = (SkillSlot) form.widgets.elementAt(0);
        assertEquals(page.getWidth() - 4, page.list.getWidth(), "the list spans the page: names and levels apart");
        // fire shows the skill's description; right goes on to the next tab ("Thụ động")
        Emulator.key(-5);
        Emulator.waitFor("the skill's description", () -> GameCanvas.instance.topScreen() instanceof unnamed.TextDialog);
        Emulator.key(-5);
        Emulator.key(-4);
        assertEquals(1, form.getSelectedIndex());
        Peer.closeScreens();

        // a skill tree: the skills under their name; right opens the branch, left closes it
        TreeScreen tree = new TreeScreen("K\u1ef9 n\u0103ng");
        TreeNode branch = new TreeNode("M\u00f4n ph\u00e1i");
        branch.parent = tree.root;
        tree.root.children.addElement(branch);
        String[] names = new String[skills.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((Channel) skills.elementAt(i)).name;
        }
        TreeScreen.fillTree(branch, names);
        branch.expanded = false;
        tree.show();
        tree.rebuild();
        if (tree.getSelected() == null) {
            tree.handleKey(56);
        }
        assertEquals(branch, tree.getSelected());
        assertTrue(tree.isLast(), "closed, the branch is the only row");
        tree.handleKey(54);
        tree.handleKey(56);
        assertEquals(first.name, tree.getSelected().toString());
        tree.handleKey(52);
        assertEquals(branch, tree.getSelected(), "left goes up to the branch");
        tree.handleKey(52);
        assertTrue(tree.isLast(), "the branch closed again");
        tree.close();

        // "Hệ thống", "Các phím tắt", "phím tắt chiến đấu": key 1 gets the first skill
        Peer.mainMenu("H\u1ec7 th\u1ed1ng", "C\u00e1c ph\u00edm t\u1eaft");
        Peer.choose("ph\u00edm t\u1eaft chi\u1ebfn \u0111\u1ea5u");
        Emulator.waitFor("the shortcuts", () -> GameCanvas.instance.topScreen() instanceof ShortcutScreen);
        Emulator.key(53);
        Peer.choose(first.name);
        Peer.settle();
        assertEquals(first.id, GameContext.session.player.shortcuts[1][0]);
        assertArrayEquals(new int[] {1, first.id}, StandIn.shortcut("Skill22", 0, 0));
        // key 2 gets a potion: the battle bar finds it by what is kept (BattleScreen: itemAt)
        Emulator.key(56);
        Emulator.key(53);
        Peer.choose("B\u00ecnh m\u00e1u nh\u1ecf x5");
        Peer.settle();
        assertEquals(1, GameContext.session.player.itemAt(GameContext.session.player.shortcuts[1][1]).item.id);
        Peer.closeScreens();
        // the next login's character list brings it back
        assertEquals(first.id, Peer.register("skill22", "Skill22").player.shortcuts[1][0]);
    }
}
