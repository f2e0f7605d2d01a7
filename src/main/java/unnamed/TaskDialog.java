package unnamed;

import javax.microedition.lcdui.Displayable;

import game.main.MainMIDlet;

/**
 * Quest picker of the chat form ("nh\u1eadp nhi\u1ec7m v\u1ee5", id 71): lists the player's quests; fire
 * inserts the chosen quest as "\\mXXXX" into the chat text (ChatForm.insertMsgRef) and goes back to
 * the form, as does back.
 */
public final class TaskDialog extends ListScreen {
    private QuestInfo[] quests;
    private Displayable form;

    public TaskDialog(int id) {
        super(id, "Nhi\u1ec7m v\u1ee5");
        // not the display's current one: under the emulator's command menu that is still the menu
        form = ChatForm.instance;
        quests = GameContext.session.player.skills;
        for (int i = 0; quests != null && i < quests.length; i++) {
            if (quests[i] != null) {
                rows.addElement(quests[i].title);
                slots[rows.size() - 1] = (short) i;
            }
        }
    }

    protected void select(int i) {
        ChatForm.insertMsgRef(quests[slots[i]].questId);
        back();
    }

    protected void back() {
        close();
        if (form != null) {
            MainMIDlet.display.setCurrent(form);
        }
    }
}
