package game.main;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import unnamed.Actor2;
import unnamed.Callback;
import unnamed.ChoiceDialog;
import unnamed.CommandListener2;
import unnamed.Combatant;
import unnamed.Draw;
import unnamed.GameContext;
import unnamed.HintPanel;
import unnamed.InputBox;
import unnamed.MenuItem;
import unnamed.Npc;
import unnamed.Player;
import unnamed.QuestInfo;
import unnamed.Screen;
import unnamed.TitleScreen;
import unnamed.Widget;

public final class GameCanvas extends Canvas implements CommandListener2, Runnable, CanvasCallback {
    public static GameCanvas instance = null;
    private Vector items = new Vector();
    public static int mode = 0;
    public static int canvasHeight = 0;
    public static int centerX = 0;
    public static int centerY = 0;
    private static Graphics graphics = null;
    private static int flags = 0;
    private static int[] eventTimes = new int[1];
    private static int scrollSpeed = 0;
    private static int counter2 = 0;
    public static int NO_VALUE = 2;
    private static Command okCommand = null;
    private static Command backCommand = null;
    private static byte lastDirection = -1;
    private static byte rightCommandCode = -1;
    private long lastTick = 0L;
    private MenuItem[] menuItems = null;
    private int scrollOffset = 0;
    private static int[] cachedIndices;
    private int infoOffset = 0;
    public static Callback assets;
    public TitleScreen menu = null;
    private int[] barColors = {11390284, 11116393, 3619904, 4544859, 16183514};
    public static int bankIndex;
    private static long timerDeadline;
    private static int syncInterval;
    public static int height;
    private static long lastRefresh;
    private static int cellHeight;
    private static int cellSize;
    private static byte cursorY;
    public static BattleScreen battle;
    private int frameCount = 0;
    private long fpsTimestamp = 0L;
    public InputBox dialog = null;
    private HintPanel hintBox = null;
    private boolean busy = false;

    private void showGroupMenu() {
        Vector leaders = new Vector();
        Vector nearby = new Vector();
        int count = GameContext.actors.size();
        for (int j = 0; j < count; j++) {
            Actor2 combatant;
            if ((combatant = (Actor2) GameContext.actors.elementAt(j)) == null) {
                continue;
            }
            int x = Draw.distance(combatant.tileX(), GameContext.session.player.tileX());
            int y = Draw.distance(combatant.tileY(), GameContext.session.player.tileY());
            // Only actors within 2 tiles of the player on both axes are listed.
            if (x > 2 || y > 2) continue;
            insertSorted(nearby, combatant);
            if (!combatant.isLeader()) continue;
            leaders.addElement(combatant);
        }

        Actor2 leader = null;
        int entryCount = nearby.size();
        int totalCount = entryCount;

        if (GameContext.session.player.inGroup()) {
            leader = GameContext.getActorById(GameContext.session.player.leaderId);
            // These increments must equal the fixed entries written below: back at slot 0, the
            // follow toggle, leave group and disband. The total slot + entryCount then fills
            // labels and actors exactly.
            totalCount = !GameContext.session.player.isLeader() && leader != null ? totalCount + 3 : totalCount + 2;
        } else {
            totalCount++;
        }

        if (GameContext.session.player.canDisband()) {
            totalCount++;
        }

        String[] labels = new String[totalCount];
        Object[] actors = new Object[totalCount];
        labels[0] = "Quay l\u1ea1i";
        actors[0] = null;
        // When nothing but the back entry exists, its label is replaced.
        if (totalCount == 1) {
            labels[0] = "Kh\u00f4ng c\u00f3";
        }

        int slot = 1;
        if (GameContext.session.player.inGroup() && GameContext.session.player.isFollowing() && !GameContext.session.player.isLeader()) {
            labels[slot] = "D\u01b0\u0300ng \u0111i theo";
            actors[slot] = GameContext.session.player;
            slot++;
        } else if (GameContext.session.player.inGroup() && !GameContext.session.player.isFollowing() && !GameContext.session.player.isLeader() && leader != null) {
            labels[slot] = "B\u0103\u0301t \u0111\u00e2\u0300u theo";
            actors[slot] = GameContext.session.player;
            slot++;
        }

        if (GameContext.session.player.inGroup()) {
            labels[slot] = "tho\u00e1t kh\u1ecfi nh\u00f3m";
            actors[slot] = GameContext.session.player;
            slot++;
        }

        if (GameContext.session.player.canDisband()) {
            labels[slot] = "H\u1ee7y b\u1ecf";
            actors[slot] = GameContext.session.player;
            slot++;
        }

        for (int k = 0; k < entryCount; k++) {
            Actor2 member = (Actor2) nearby.elementAt(k);
            int index = k + slot;
            StringBuffer entry = new StringBuffer();
            if (member.isStalled()) {
                entry.append("\u3011 \u3010Stall");
            }
            if (member.inGroup()) {
                if (member.isLeader()) {
                    if (GameContext.session.player.isHostileTo(member)) {
                        entry.append("#ff0000");
                    }
                    entry.append("\u0110\u1ed9i tr\u01b0\u1edfng");
                } else if (GameContext.session.player.isHostileTo(member)) {
                    entry.append("#ff0000\u3010\u0110\u1ed3ng \u0111\u1ed9i");
                } else {
                    entry.append("Nh\u00f3m");
                }
                int groupIndex;
                if ((groupIndex = indexInGroup(leaders, member)) > 0) {
                    entry.append(groupIndex);
                }
                entry.append("\u3011");
            }
            entry.append(member.name);
            entry.append("(");
            entry.append(member.level);
            entry.append(")");
            labels[index] = entry.toString();
            actors[k + slot] = member;
        }

        Screen dialog;
        (dialog = new ChoiceDialog(53, labels, actors, true)).attach(this);
        dialog.show();
    }

    /**
     * Returns the 1-based position of the first leader sharing the combatant's leaderId, or 0 when
     * there is none. Example: with leaders whose leaderIds are [7, 9], a member with leaderId 9
     * gets 2, which is appended to its label. A 0 appends nothing.
     */
    private static int indexInGroup(Vector vector, Actor2 combatant) {
        if (vector == null || vector.size() == 0 || combatant == null) {
            return 0;
        }
        for (int i = 0; i < vector.size(); i++) {
            Actor2 actor;
            if ((actor = (Actor2) vector.elementAt(i)).leaderId == combatant.leaderId) {
                return i + 1;
            }
        }
        return 0;
    }

    private static void resetTimer() {
        // The deadline is measured from now, so each call pushes it a full syncInterval ahead.
        timerDeadline = System.currentTimeMillis() + syncInterval;
    }

    private void actOnTile(int tileX, int tileY, boolean allowBattle) {
        // Tile (0,0) means no target. It stops auto-move instead of walking to the map corner.
        if (tileX == 0 && tileY == 0) {
            GameContext.session.player.setAutoMove(false);
            return;
        }

        Player player;
        // A move is only queued when the player's previous messages have drained and the player
        // can move.
        if (!(player = GameContext.session.player).isMessageQueueEmpty()) {
            return;
        }

        if (!player.canMoveNow()) {
            return;
        }

        player.setTarget(Combatant.encodeTile(tileX, tileY));
        if (allowBattle && tryInteract(tileX, tileY)) {
            return;
        }

        player.queueAction(Action.moveTo(player.id, tileX, tileY, player.entityType));
        // Counts moves queued since the last position sync. saveIfNeeded sends once this reaches
        // cellSize and then resets it to 0.
        height++;
    }

    private boolean tryInteract(int tileX, int tileY) {
        int[][] neighbors = GameContext.session.player.neighborTiles(tileX, tileY);

        for (int i = 0; i < neighbors.length; i++) {
            Npc npc;
            // Roles 1 and 4 are never interacted with. Roles 8 and any unlisted role get no menu
            // and fall through to the default handling below.
            if ((npc = GameContext.getNpcAt(neighbors[i][0], neighbors[i][1])) != null && npc.role != 1 && npc.role != 4 && npc.isVisible()) {
                if (npc.isVisible()) {
                    GameContext.session.player.setAutoMove(false);
                    boolean handled;
                    Combatant combatant = npc;
                    boolean questReady;
                    // A completed quest for this NPC in the current chapter takes priority over its menu
                    questCheck: {
                        QuestInfo[] quests;
                        if ((quests = GameContext.session.player.skills) != null) {
                            for (int j = 0; j < quests.length; j++) {
                                QuestInfo quest;
                                // A match needs the quest's timeLimit to equal the current chapter
                                // and its repeatable to equal this NPC's id.
                                if ((quest = quests[j]) != null && quest.timeLimit == GameContext.currentChapter && quest.repeatable == combatant.id && quest.isCompleted()) {
                                    questReady = true;
                                    break questCheck;
                                }
                            }
                        }
                        questReady = false;
                    }

                    if (questReady) {
                        GameContext.interactWith(npc);
                        handled = true;
                    } else if (npc.role == 3) {
                        String[] labels = {npc.name, "Quay l\u1ea1i"};
                        Object[] targets = {npc, null};
                        Screen menuScreen;
                        (menuScreen = new ChoiceDialog(51, labels, targets, true)).attach(this);
                        menuScreen.show();
                        handled = true;
                    } else if (npc.role == 7) {
                        MenuItem header;
                        (header = new MenuItem()).setIcon(GameContext.groupIcon);
                        header.setLabel(npc.portrait);
                        MenuItem back = new MenuItem("Quay l\u1ea1i");
                        MenuItem[] entries = {header, back};
                        Object[] targets = {npc, null};
                        Screen menuScreen;
                        (menuScreen = new ChoiceDialog(78, entries, targets, true)).attach(this);
                        menuScreen.show();
                        handled = true;
                    } else if (npc.role == 8) {
                        handled = false;
                    } else if (npc.role == 2) {
                        MenuItem header;
                        (header = new MenuItem()).setIcon(GameContext.itemIcon);
                        header.setLabel(npc.name);
                        MenuItem repair = new MenuItem("S\u1eeda ch\u1eefa thi\u1ebft b\u1ecb");
                        MenuItem back = new MenuItem("Quay l\u1ea1i");
                        MenuItem[] entries = {header, repair, back};
                        Object[] targets = {npc, npc, null};
                        Screen menuScreen;
                        (menuScreen = new ChoiceDialog(106, entries, targets, true)).attach(this);
                        menuScreen.show();
                        handled = true;
                    } else if (npc.role == 9) {
                        String[] labels = {"Giao nh\u1eadn", "Mua l\u1ea1i", "Mua", "Cung c\u1ea5p",
                                "Quay l\u1ea1i"};
                        Object[] targets = {npc, npc, npc, npc, null};
                        Screen menuScreen;
                        (menuScreen = new ChoiceDialog(115, labels, targets, true)).attach(this);
                        menuScreen.show();
                        handled = true;
                    } else if (npc.role == 10) {
                        String[] labels;
                        Object[] targets;
                        if (GameContext.session.player.groupSize > 0) {
                            labels = new String[]{"danh s\u00e1ch", "V\u00e0o c\u00e1c b\u0103ng \u0111\u1ea3ng",
                                    "Gi\u1ea3i th\u1ec3 nh\u00f3m", "Quay l\u1ea1i"};
                            targets = new Object[]{npc, npc, npc, null};
                        } else {
                            labels = new String[]{"danh s\u00e1ch",
                                    "Th\u00e0nh l\u1eadp c\u00e1c b\u0103ng \u0111\u1ea3ng", "Quay l\u1ea1i"};
                            targets = new Object[]{npc, npc, null};
                        }

                        Screen menuScreen;
                        (menuScreen = new ChoiceDialog(147, labels, targets, true)).attach(this);
                        menuScreen.show();
                        handled = true;
                    } else if (npc.role == 12) {
                        String[] labels = {"Lo\u1ea1i b\u1ecf t\u1ea5t c\u1ea3 c\u00e1c con v\u1eadt c\u01b0ng m\u1ec7t m\u1ecfi",
                                "Ch\u1ecdn v\u1eadt nu\u00f4i \u0111\u1ec3 lo\u1ea1i b\u1ecf s\u1ef1 m\u1ec7t m\u1ecfi",
                                "Quay l\u1ea1i"};
                        Object[] targets = {npc, npc, null};
                        Screen menuScreen;
                        (menuScreen = new ChoiceDialog(157, labels, targets, true)).attach(this);
                        menuScreen.show();
                        handled = true;
                    } else {
                        handled = false;
                    }

                    if (handled) {
                        return true;
                    }

                    if (npc.channels == null && (npc.items == null || npc.items.size() <= 0)) {
                        // The forced position sync runs before the interaction is posted, so the
                        // interaction follows the current tile. It only runs when the NPC has no
                        // channels and no items.
                        saveIfNeeded(true);
                        resetTimer();
                        sendAction(true, Action.interact(npc.id));
                        return true;
                    }

                    GameContext.interactWith(npc);
                    return true;
                }
            }
        }

        return false;
    }

    private static void saveIfNeeded(boolean force) {
        Player player = GameContext.session.player;
        // Nothing is sent while NO_VALUE is 20, when there is no player, or when the player is
        // following someone else's lead.
        if (NO_VALUE != 20 && player != null && (!player.isFollowing() || player.isLeader())) {
            // Because && binds tighter than ||, there are three triggers. A forced call sends if
            // the tile moved since the last send. height >= cellSize sends even without movement.
            // Otherwise a send needs both more than cellHeight ms since lastRefresh and a moved
            // tile. Example: with cellHeight 3000 and lastRefresh 4000 ms ago, a player who moved
            // is synced and one who stayed put is not.
            if (force && (player.tileX() != player.lastSentX || player.tileY() != player.lastSentY) || height >= cellSize
                    || System.currentTimeMillis() - lastRefresh > cellHeight
                    && (player.tileX() != player.lastSentX || player.tileY() != player.lastSentY)) {
                GameContext.postAction(Action.syncPlayer(player));
                lastRefresh = System.currentTimeMillis();
                player.lastSentX = player.tileX();
                player.lastSentY = player.tileY();
                height = 0;
            }
        }
    }

    private static void tickAll() {
        Vector actors;
        if ((actors = GameContext.actors) == null) {
            return;
        }

        for (int i = actors.size() - 1; i >= 0; --i) {
            Combatant combatant;
            (combatant = (Combatant) actors.elementAt(i)).flush();
        }
    }

    public static void updateEntities(Vector entities) {
        if (entities == null) {
            return;
        }

        for (int i = entities.size() - 1; i >= 0; --i) {
            Combatant entity;
            // The local player is skipped here. Hidden NPCs (type 1, not visible) are not
            // refreshed, only checked for respawn.
            if ((entity = (Combatant) entities.elementAt(i)).id != GameContext.session.player.id) {
                if (entity.entityType != 1 || ((Npc) entity).isVisible()) {
                    entity.refresh();
                    entity.flush();
                    Actor2 actor;
                    // A type-8 actor's pet is updated here only while the actor is not following.
                    if (entity.entityType == 8 && (actor = (Actor2) entity).pet != null && !actor.isFollowing()) {
                        actor.pet.refresh();
                        actor.pet.flush();
                    }
                } else {
                    Npc npc;
                    long now;
                    // Hidden NPCs come back once their respawn delay has passed
                    if ((npc = (Npc) entity).role == 1 && npc.respawnSeconds > 0 && npc.spawnTime > 0L
                            && (now = System.currentTimeMillis()) - npc.spawnTime >= npc.respawnSeconds * 1000) {
                        npc.setVisible(true);
                        npc.setSolid(true);
                        npc.setInteractive(true);
                        npc.setFrame(-1);
                        npc.setActive(false);
                        npc.spawnTime = 0L;
                    }
                }
            }
        }
    }

    public final void paint(Graphics g) {
        graphics = g;
        // frameCount counts the frames inside the current one-second window and restarts at 0 when
        // the window ends.
        if (this.fpsTimestamp + 1000L < System.currentTimeMillis()) {
            this.frameCount = 0;
            this.fpsTimestamp = System.currentTimeMillis();
        } else {
            ++this.frameCount;
        }

        if (graphics.getFont() != Draw.font) {
            graphics.setFont(Draw.font);
        }

        // Raises an event when no full-size screen is visible. The top index is looked up again
        // below because this call may change the stack.
        if (findTopScreenIndex() < 0) {
            handleScreenEvent(NO_VALUE, 4, 0);
        }

        Graphics screenGraphics = graphics;
        int count = this.items.size();
        int top = this.findTopScreenIndex();
        // Paint from the topmost full-size screen upwards
        for (int i = top < 0 ? 0 : top; i < count; ++i) {
            Widget widget;
            if ((widget = (Widget) this.items.elementAt(i)) != null) {
                widget.paint(screenGraphics, widget.posX, widget.posY);
            }
        }

        Graphics menuGraphics = graphics;
        if (this.menuItems != null) {
            // The menu sits above the HUD icon at the bottom of the canvas and is raised further
            // by scrollOffset.
            int y = canvasHeight - (GameContext.hudIcon == null ? 0 : GameContext.hudIcon.getHeight()) - this.scrollOffset;
            Draw.drawPanel(menuGraphics, cachedIndices, 5, 0, y, mode, this.scrollOffset);

            for (int i = 0; i < this.menuItems.length; ++i) {
                this.menuItems[i].draw(menuGraphics, 0, y, 20);
                y += this.menuItems[i].rowHeight;
            }
        }

        Graphics panelGraphics = graphics;
        Vector panels;
        // Only the first active panel is drawn, in a strip rowHeight + 4 pixels tall at the top.
        if ((panels = GameContext.getActivePanels()).size() != 0) {
            MenuItem panel = (MenuItem) panels.elementAt(0);
            Draw.drawPanel(panelGraphics, cachedIndices, 5, 0, 0, mode, panel.rowHeight + 4);
            panel.draw(panelGraphics, this.infoOffset, 0, 20);
        }

        if (this.busy) {
            if (this.hintBox != null && this.busy) {
                this.hintBox.update();
                this.hintBox.draw(graphics, this.hintBox.posX, this.hintBox.posY);
            }
        }
    }

    public final boolean isEmpty2() {
        return this.items.isEmpty();
    }

    public final Screen topScreen() {
        if (this.items.isEmpty()) {
            return null;
        } else {
            return (Screen) this.items.lastElement();
        }
    }

    public final int screenCount() {
        return this.items.size();
    }

    public final Screen findScreenById(int screenId) {
        if (this.items.isEmpty()) {
            return null;
        } else {
            for (int i = 0; i < this.items.size(); ++i) {
                Screen screen;
                if ((screen = (Screen) this.items.elementAt(i)).screenId == screenId) {
                    return screen;
                }
            }

            return null;
        }
    }

    public final boolean containsScreen(Screen screen) {
        // Returns false for a null screen or an empty stack.
        return !this.items.isEmpty() && screen != null ? this.items.contains(screen) : false;
    }

    public final int indexOfScreen(Screen screen) {
        return screen == null ? -1 : this.items.indexOf(screen);
    }

    public static void fillBackground(Graphics graphics, int color) {
        int width = mode;
        int screenHeight = canvasHeight;
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, screenHeight);
    }

    // Records the key in a ring buffer
    private static void pushKey(int key) {
        eventTimes[counter2] = key;
        // With a one-slot buffer, counter2 always stays 0 and each key overwrites the previous
        // one.
        counter2 = (counter2 + 1) % eventTimes.length;
    }

    protected final void keyPressed(int keyCode) {
        // Soft keys -6 and -7 skip the direction mapping and are recorded as-is.
        if (keyCode != -6 && keyCode != -7) {
            // Directional game actions map to internal codes unless the matching number key was pressed
            switch (((Canvas) this).getGameAction(keyCode)) {
                // Game actions 1, 2, 5, 6 and 8 are Canvas.UP, LEFT, RIGHT, DOWN and FIRE. Key
                // codes 50, 52, 54, 56 and 53 are the number keys 2, 4, 6, 8 and 5, which keep
                // their own code.
                case 1:
                    if (keyCode != 50) {
                        keyCode = 1002;
                    }
                    break;
                case 2:
                    if (keyCode != 52) {
                        keyCode = 1000;
                    }
                    break;
                case 5:
                    if (keyCode != 54) {
                        keyCode = 1001;
                    }
                    break;
                case 6:
                    if (keyCode != 56) {
                        keyCode = 1003;
                    }
                    break;
                case 8:
                    if (keyCode != 53) {
                        keyCode = 1004;
                    }
            }

            pushKey(keyCode);
            flags = keyCode;
        } else {
            pushKey(keyCode);
            flags = keyCode;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Any release clears the held key, even if another key is still down.
        flags = 0;
    }

    public final void refreshScreen() {
        ((Canvas) this).repaint();
        ((Canvas) this).serviceRepaints();
    }

    private int findTopScreenIndex() {
        int size;
        if ((size = this.items.size()) <= 0) {
            return -1;
        }

        for (int i = size - 1; i >= 0; --i) {
            Screen screen;
            if ((screen = (Screen) this.items.elementAt(i)).getX() == mode && screen.getY() == canvasHeight && !screen.hidden) {
                return i;
            }
        }

        return -1;
    }

    private static Command commandFor(int id) {
        switch (id) {
            case 0:
                return null;
            case 1:
                return null;
            case 2:
                return null;
            case 3:
                return null;
            case 4:
                return null;
            case 5:
                return null;
            case 6:
                return null;
            default:
                return null;
        }
    }

    /**
     * The nearest screen that covers the whole canvas is where painting starts. A screen counts as
     * covering it when getX() equals mode (the width fillBackground uses), getY() equals
     * canvasHeight, and it is not hidden. Returns -1 for an empty stack or when no screen matches.
     */
    private static byte commandCode(Command cmd) {
        return (byte) (cmd == null ? -1 : (cmd == null ? 0 : (cmd == null ? 3 : (cmd == null ? 4 : (cmd == null ? 1 : (cmd == null ? 2 : (cmd == null ? 5 : (cmd == null ? 6 : -1))))))));
    }

    public final void removeScreen(Widget screen) {
        if (screen == null) {
            return;
        }

        // After removal, the new top screen regains focus. removeScreenAt does not do this.
        this.items.removeElement(screen);
        Screen nextTopScreen;
        if ((nextTopScreen = this.topScreen()) != null) {
            nextTopScreen.onFocus();
        }
    }

    public final void removeScreenAt(int index) {
        // Out-of-range indices are ignored rather than thrown.
        if (index < 0 || index >= this.items.size()) {
            return;
        }

        this.items.removeElementAt(index);
    }

    private void popScreensAbove(Screen screen) {
        if (screen == null) {
            return;
        }

        int start;
        if ((start = this.screenIndex(screen)) < 0) {
            return;
        }

        // Closes from the top of the stack down to and including the given screen. Each pass
        // closes whatever is on top at that moment.
        for (int i = this.items.size() - 1; i >= start; --i) {
            Screen last;
            (last = (Screen) this.items.lastElement()).close();
        }
    }

    public final void popAllScreens() {
        // This loop ends only if close() takes the screen off this stack.
        while (!this.items.isEmpty()) {
            Screen first;
            (first = (Screen) this.items.elementAt(0)).close();
        }
    }

    public final void pushScreen(Screen screen) {
        if (screen == null) {
            return;
        }

        this.items.addElement(screen);
        Displayable canvas = this;
        if (this.topScreen() == null) {
            Command leftCommand = commandFor(lastDirection);
            Command rightCommand = commandFor(rightCommandCode);
            boolean resetCodes = true;
            canvas.removeCommand(null);
            canvas.removeCommand(null);
            canvas.removeCommand(null);
            canvas.removeCommand(null);
            canvas.removeCommand(null);
            canvas.removeCommand(null);
            canvas.removeCommand(null);
            okCommand = null;
            backCommand = null;
            if (resetCodes) {
                lastDirection = -1;
                rightCommandCode = -1;
            }

            okCommand = leftCommand;
            backCommand = rightCommand;
            lastDirection = commandCode(okCommand);
            rightCommandCode = commandCode(backCommand);
        }
    }

    public final void insertScreen(Screen screen, int index) {
        if (screen == null) {
            return;
        }

        // Vector throws ArrayIndexOutOfBoundsException when index is negative or greater than the
        // current size.
        this.items.insertElementAt(screen, index);
    }

    public final int screenIndex(Screen screen) {
        return screen == null ? -1 : this.items.indexOf(screen);
    }
}
