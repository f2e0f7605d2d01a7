package game.main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Actor;
import unnamed.Actor2;
import unnamed.Animation;
import unnamed.Camera;
import unnamed.ChoiceDialog;
import unnamed.CommandListener2;
import unnamed.Draw;
import unnamed.Effect;
import unnamed.FloatingPanel;
import unnamed.Font;
import unnamed.GameContext;
import unnamed.MenuItem;
import unnamed.Navigator;
import unnamed.Npc;
import unnamed.Pet;
import unnamed.ResourceLoader;
import unnamed.Screen;
import unnamed.Skill;

public final class GameCanvas extends Canvas implements CommandListener2, Runnable, Callback {

    public static final int TICK_INTERVAL_MS = 1000;
    public static final int EVENT_TYPE_BATTLE = 21;

    public static GameCanvas instance = null;
    private Vector items = new Vector();
    public static int mode = 0;
    private long lastTick = 0L;
    public static int canvasHeight = 0;
    private MenuItem[] menuItems = null;
    private int scrollOffset = 0;
    private static int[] cachedIndices;
    private int infoOffset = 0;
    private int panelY = 0;
    private int baseY = 0;
    public static Animation assets;
    private int counter = 0;
    private Image logo = null;
    private MenuItem[] loginButtons = null;
    private static int barHeight;
    private int[] bandColors = {4544859, 5594714, 6185558, 6841941, 7105110};
    private int[] barColors = {11390284, 11116393, 3619904, 4544859, 16183514};
    public static int centerX = 0;
    public static int centerY = 0;
    private static int frameCount2 = 0;
    public static final int Color2 = 0xFFFFFF;
    private static Graphics graphics = null;
    public static final int Color5 = 7625508;
    private static int flags = 0;
    private static int[] eventTimes = new int[1];
    private static int scrollSpeed = 0;
    public static final int STATE_ACTIVE = 4;
    private static int bankIndex = 0;
    private static int[] colorBuffer = new int[1];
    private static int eventIndex = 0;
    private static int frameCounter = 0;
    private static int mapScale = 0;
    private static Command okCommand = null;
    private static int animFrame;
    public static int rowHeight;
    public static BattleScreen battle;
    private FloatingPanel currentPanel = null;

    /**
     * Shows at most one new tip per TICK_INTERVAL_MS. menuItems is cleared before the queue is
     * checked, so once the interval has passed an empty queue hides the current tip. lastTick only
     * moves when a tip is taken.
     */
    public final void refreshTip() {
        if (System.currentTimeMillis() < lastTick + TICK_INTERVAL_MS) {
            return;
        }
        menuItems = null;
        Vector pending = GameContext.pendingMenus();
        if (pending.size() == 0) {
            return;
        }
        lastTick = System.currentTimeMillis();
        MenuItem item = (MenuItem)pending.elementAt(0);
        menuItems = item.expand(mode);
        if (menuItems != null) {
            scrollOffset = 0;
            // scrollOffset becomes the total height of the expanded lines.
            for (int idx = 0; idx < menuItems.length; idx++) {
                scrollOffset += menuItems[idx].height;
            }
        }
        pending.removeElementAt(0);
    }

    /**
     * Moves the head of the panel queue 6 per call. Once it has scrolled past its own width it is
     * dropped and the offset restarts at mode. For example, with mode 240 and width 100, the item
     * is dropped after 57 calls.
     */
    public final void scrollTicker() {
        Vector pending = GameContext.pendingPanels();
        if (pending.size() == 0) {
            return;
        }
        Object obj = pending.elementAt(0);
        MenuItem item = (MenuItem)obj;
        infoOffset -= 6;
        if (infoOffset < -item.width) {
            pending.removeElementAt(0);
            infoOffset = mode;
        }
    }
    
    private void initTipsAndGraphics() {
        byte[] fontData = Font.readSave();
        Font font = Font.fromBytes(fontData);
        assets = font.open(1, false);
        assets.setFrame(-1);
        
        // The counter wraps to 0 after passing 10000.
        if (++animFrame > 10000) {
            animFrame = 0;
        }
        
        String[] tips = Draw.readLines("/tips.dat");
        if (tips != null && tips.length > 0) {
            String tip = tips[Draw.randomIndex(tips.length)];
            // The line width is 4 less than the frame width drawn in paintPanel. With mode 240
            // that is 24 << 3 = 192, giving 188.
            int width = (mode / 10 << 3) - 4;
            loginButtons = new MenuItem(tip).expand(width);
        }
    }

    private void releaseResources() {
        assets = null;
        loginButtons = null;
    }

    /**
     * Step 1 opens the panel and resets the substep counter panelY. Step 2 advances one substep
     * per call while a tile map exists. Step 3 closes the panel and frees the tips and animation.
     */
    private void onStep(int step) {
        switch (step) {
            case STATE_ACTIVE:
                this.paintPanel(graphics, "T\u1ea3i b\u1ea3n \u0111\u1ed3", this.loginButtons);
                break;
            case 1:
                currentPanel = this.showFloatingPanel(centerX / 2, this.baseY, centerX, 8);
                this.panelY = 0;
                this.initTipsAndGraphics();
                GameContext.clearNetwork();
                break;
            case 2:
                if (GameContext.tileMap != null) {
                    switch (this.panelY) {
                        case 0:
                            GameContext.tileMap.reset();
                            GameContext.setLoading(false);
                            String[] names;
                            if ((names = GameContext.tileMap.takeStrings()) != null) {
                                for (int idx = 0; idx < names.length; ++idx) {
                                    GameContext.addName(names[idx]);
                                }
                            }

                            ++this.panelY;
                            break;
                        case 1:
                            // The loop stays on this substep, handling one message per call, until
                            // no downloads are pending.
                            if (GameContext.pendingDownloads().isEmpty()) {
                                ++this.panelY;
                            } else {
                                Navigator.handle(GameContext.takeMessage(true), currentPanel);
                            }
                            break;
                        case 2:
                            if (GameContext.npcs != null) {
                                GameContext.refreshNpcs(GameContext.npcs);

                                // Queue the script resources of every active NPC
                                for (int idx = 0; idx < GameContext.npcs.size(); ++idx) {
                                    Npc npc;
                                    // Only enabled NPCs are handled. An unloaded script queues
                                    // "<fileName>.s"; a loaded script queues each of its lines by
                                    // name.
                                    if ((npc = (Npc)GameContext.npcs.elementAt(idx)).enabled != 0) {
                                        if (npc.getScript().data == null) {
                                            GameContext.addName(npc.fileName + ".s");
                                        } else {
                                            Vector lines;
                                            if ((lines = npc.getScript().lines()) != null) {
                                                for (int line = 0; line < lines.size(); ++line) {
                                                    GameContext.addName((String)lines.elementAt(line));
                                                }
                                            }
                                        }

                                        npc.moveTo(0, 0, -1, npc.getDirection() == 0);
                                    }
                                }

                                // Queue the script resources of every unit group
                                if (GameContext.unitGroups != null) {
                                    Enumeration groups = GameContext.unitGroups.elements();
                                    while (groups.hasMoreElements()) {
                                        Actor[] group = (Actor[])groups.nextElement();
                                        for (int idx = 0; idx < group.length; ++idx) {
                                            // Empty group slots are skipped. Each unit gets its
                                            // own freshly loaded script.
                                            if (group[idx] != null) {
                                                Font script;
                                                (script = new Font(group[idx].fileName)).load();
                                                if (script.data == null) {
                                                    GameContext.addName(script.name + ".s");
                                                } else {
                                                    Vector lines;
                                                    if ((lines = script.lines()) != null) {
                                                        for (int line = 0; line < lines.size(); ++line) {
                                                            GameContext.addName((String)lines.elementAt(line));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            ++this.panelY;
                            break;
                        case 3:
                            // panelY is not advanced here, so every later call with step 2 repeats
                            // this substep.
                            GameContext.tileMap.finished = true;
                            this.sendCommand((byte) 11);
                    }    
                }
                break;
            case 3:
                currentPanel.close();
                this.releaseResources();
        }

    }

    /**
     * The record layout is a UTF name, then a boolean that is read and ignored, then a UTF key. An
     * account is filled in only when none is set and the stored name is non-empty. A read error
     * leaves both fields unchanged.
     */
    private static void loadServerConfig() {
        byte[] data;
        if ((data = Draw.readPackage("mmo2", "\u0110\u01b0\u1ee3c vi\u1ec7t h\u00f3a b\u1edfi sampleuser(^^)", "mi.MainMidlet")) == null) {
            return;
        }
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream input;
            String name = (input = new DataInputStream(byteStream)).readUTF();
            input.readBoolean();
            String key = input.readUTF();
            if ((GameContext.accountName == null || GameContext.accountName.trim().length() <= 0) && name != null && name.length() > 0) {
                GameContext.accountName = name;
                GameContext.accountKey = key;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void paintOverlay(Graphics g) {
        fillBackground(g, 14607335);
        if (this.logo != null) {
            // Anchor 3 is HCENTER | VCENTER, which centers the logo on the canvas.
            g.drawImage(this.logo, centerX, centerY, 3);
        }

    }

    private void paintPanel(Graphics graphics, String title, MenuItem[] entries) {
        fillBackground(graphics, 1659986);
        Screen.drawFrame(graphics);
        // With a height of 320, each stripe is 45 and each band is 25. Bands stack inward from the
        // top stripe and upward from the bottom stripe.
        int stripeHeight = getHeight() / 7;
        int y = stripeHeight * 5 / 9;
        // The extra tile covers a partial tile at the right edge. The loop runs to the larger of
        // the tile count and the band count.
        int tilesX = getWidth() / GameContext.tileImage.getWidth() + 1;
        int maxIndex = tilesX > bandColors.length ? tilesX : bandColors.length;
        for (int idx = 0; idx < maxIndex; idx++) {
            if (idx < bandColors.length) {
                graphics.setColor(bandColors[idx]);
                graphics.fillRect(0, stripeHeight + y * idx, getWidth(), y);
                graphics.fillRect(0, getHeight() - stripeHeight - y * (idx + 1), getWidth(), y);
            }
            if (idx < tilesX) {
                Draw.drawTile(graphics, GameContext.tileImage, idx * GameContext.tileImage.getWidth(), stripeHeight, Graphics.BOTTOM|Graphics.LEFT);
                Draw.drawTile(graphics, GameContext.tileImage, idx * GameContext.tileImage.getWidth(), getHeight() - stripeHeight, 0);
            }
        }
        // The frame starts at mode / 10 and is 8 times that wide. With mode 240 it spans 24 to
        // 216, leaving equal margins.
        int box = mode / 10;
        int top = centerY - barHeight / 2;
        int width = box << 3;
        graphics.setColor(barColors[1]);
        graphics.drawRect(box, top, width, barHeight - 1);
        graphics.setColor(barColors[2]);
        graphics.drawRect(box + 1, top + 1, width - 2, barHeight - 3);
        graphics.setColor(4076588);
        graphics.fillRect(box + 2, top + 2, width - 3, Draw.lineHeight);
        graphics.setColor(barColors[0]);
        graphics.drawString("B\u00e1 V\u01b0\u01a1ng", centerX, top + 2, Graphics.TOP|Graphics.HCENTER);
        graphics.setColor(barColors[3]);
        graphics.fillRect(box + 2, top + 2 + Draw.lineHeight, width - 3, Draw.lineHeight * 3);
        if (entries != null) {
            graphics.setColor(barColors[4]);
            // Entries start one line below the title row.
            for (int idx = 0; idx < entries.length; idx++) {
                entries[idx].draw(graphics, box + 4, top + 2 + Draw.lineHeight * (idx + 1), Graphics.TOP|Graphics.LEFT);
            }
        }
        Draw.drawText(graphics, Color5, Color2, title, centerX, canvasHeight, Graphics.BOTTOM|Graphics.HCENTER);
        if (assets != null) {
            assets.update();
            assets.draw(graphics, centerX, baseY - 2);
        }
    }

    /**
     * companion.ready ends true only if one of the first 3 slots holds a kind-0 effect; otherwise
     * it ends false. The camera is updated even without a companion.
     */
    public static void refreshHeroFlags() {
        if (GameContext.session.player.companion != null) {
            for (int i = 0; i < 3; i++) {
                if (GameContext.session.player.companion.slots[i] != null) {
                    Effect effect = (Effect)GameContext.session.player.companion.slots[i].item;
                    if (effect.kind == 0) {
                        GameContext.session.player.companion.ready = true;
                        break;
                    }

                    GameContext.session.player.companion.ready = false;
                } else {
                    GameContext.session.player.companion.ready = false;
                }
            }
        }
        Camera.updateCamera();
    }

    /**
     * readyToFight ends true only if one of the 16 equipment slots holds a kind-0 effect that has
     * not expired.
     */
    public static void refreshEquipFlags() {
        for (int i = 0; i < 16; i++) {
            if (GameContext.session.player.equipSlots[i] != null) {
                Effect effect = (Effect)GameContext.session.player.equipSlots[i].item;
                if (effect.kind == 0 && !effect.isExpired()) {
                    GameContext.session.player.readyToFight = true;
                    break;
                }

                GameContext.session.player.readyToFight = false;
            } else {
                GameContext.session.player.readyToFight = false;
            }
        }
        Camera.refreshCamera();
    }

    // Directions: 0 right, 1 left, 2 down, 3 up
    private int[] clampMovement(int x, int y, int dx, int dy) {
        int freeX = 0;
        int freeY = 0;
        if (dx != 0) {
            freeX = GameContext.tileMap.distanceToBlockFor(x, y, Camera.viewWidth, Camera.viewHeight, dx > 0 ? 0 : 1);
        }
        if (dy != 0) {
            freeY = GameContext.tileMap.distanceToBlockFor(x, y, Camera.viewWidth, Camera.viewHeight, dy > 0 ? 2 : 3);
        }
        int stepX = 0;
        int stepY = 0;
        if (freeX == 0 && freeY == 0) {
            // Fully blocked: try to slide sideways around the obstacle
            if (Math.abs(dx) > Math.abs(dy)) {
                if (dx == 0) {
                    return new int[]{0, 0};
                }
                int probeX = x + (dx < 0 ? -Camera.viewWidth : Camera.viewWidth);
                int upGap;
                int upClear;
                // A gap one view width ahead is discarded when the box cannot move that way at
                // all, or would be blocked before reaching it.
                if ((upGap = GameContext.tileMap.distanceToBlock(probeX, y, 3)) != -1 && ((upClear = GameContext.tileMap.distanceToBlockFor(x, y, Camera.viewWidth, Camera.viewHeight, 3)) == 0 || upClear < upGap)) {
                    upGap = -1;
                }
                int downGap;
                int downClear;
                if ((downGap = GameContext.tileMap.distanceToBlock(probeX, y, 2)) != -1 && ((downClear = GameContext.tileMap.distanceToBlockFor(x, y, Camera.viewWidth, Camera.viewHeight, 2)) == 0 || downClear < downGap)) {
                    downGap = -1;
                }
                if (upGap == -1 && downGap == -1) {
                    return new int[]{0, 0};
                }
                // The smaller usable gap wins; on a tie the downward gap is chosen. The slide is
                // capped at a quarter of the view, so a view height of 32 slides at most 8 per
                // call.
                if (upGap != -1 && upGap < downGap || downGap == -1) {
                    return new int[]{0, -Math.min(Camera.viewHeight / 4, upGap)};
                }
                return new int[]{0, Math.min(Camera.viewHeight / 4, downGap)};
            }
            // Equal |dx| and |dy| fall through to the vertical case, so dx = dy = 0 ends here with
            // no movement.
            if (dy == 0) {
                return new int[]{0, 0};
            }
            int probeY = y + (dy < 0 ? -Camera.viewHeight : Camera.viewHeight);
            int leftGap;
            int leftClear;
            if ((leftGap = GameContext.tileMap.distanceToBlock(x, probeY, 1)) != -1 && ((leftClear = GameContext.tileMap.distanceToBlockFor(x, y, Camera.viewWidth, Camera.viewHeight, 1)) == 0 || leftClear < leftGap)) {
                leftGap = -1;
            }
            int rightGap;
            int rightClear;
            if ((rightGap = GameContext.tileMap.distanceToBlock(x, probeY, 0)) != -1 && ((rightClear = GameContext.tileMap.distanceToBlockFor(x, y, Camera.viewWidth, Camera.viewHeight, 0)) == 0 || rightClear < rightGap)) {
                rightGap = -1;
            }
            if (leftGap == -1 && rightGap == -1) {
                return new int[]{0, 0};
            }
            if (leftGap != -1 && leftGap < rightGap || rightGap == -1) {
                return new int[]{-Math.min(Camera.viewWidth / 4, leftGap), 0};
            }
            return new int[]{Math.min(Camera.viewWidth / 4, rightGap), 0};
        }
        if (dx != 0) {
            // Each axis moves by the requested amount but never past the free distance, keeping
            // the sign of the request: dx = -10 with freeX = 4 gives stepX = -4.
            stepX = (dx < 0 ? -1 : 1) * Math.min(Math.abs(dx), Math.abs(freeX));
        }
        if (dy != 0) {
            stepY = (dy < 0 ? -1 : 1) * Math.min(Math.abs(dy), Math.abs(freeY));
        }
        return new int[]{stepX, stepY};
    }

    private static void paintSkillBar(Graphics graphics) {
        Actor player;
        if ((player = GameContext.session.player).skills == null) {
            return;
        }
        int top = 2;
        if (GameContext.tileMap.headerImage != null) {
            top = 2 + (GameContext.tileMap.headerY + (Draw.lineHeight << 1)) + GameContext.tileMap.headerImage.getHeight();
        }
        for (int idx = 0; idx < player.skills.length; idx++) {
            Skill skill = player.skills[idx];
            // itemRight is the frame's left edge, because frames are right-aligned at x = mode and
            // stacked rowHeight apart below the header.
            int itemRight = mode - GameContext.skillFrame.getWidth();
            int skillY = top + idx * rowHeight;
            graphics.drawImage(GameContext.skillFrame, mode, skillY, Graphics.TOP|Graphics.RIGHT);
            // iconId is 1-based and range-checked. skillId is also 1-based, and its image is
            // loaded on first use and cached.
            if (skill.iconId - 1 >= 0 && skill.iconId - 1 < GameContext.iconImages.length) {
                graphics.drawImage(GameContext.iconImages[skill.iconId - 1], itemRight + GameContext.skillFrame.getWidth() / 2, skillY + GameContext.skillFrame.getHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
            }
            if (GameContext.skillImages[skill.skillId - 1] == null) {
                GameContext.skillImages[skill.skillId - 1] = ResourceLoader.loadImage("/images.pak", "/skill_" + skill.skillId + ".png");
            }
            graphics.drawImage(GameContext.skillImages[skill.skillId - 1], itemRight + GameContext.skillFrame.getWidth() / 2, skillY + GameContext.skillFrame.getHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
            // Only status 0 or 1 draws an overlay. Its right edge touches the frame's left edge.
            if (skill.statusId >= 0 && skill.statusId <= 1) {
                if (GameContext.statusImages[skill.statusId] == null) {
                    GameContext.statusImages[skill.statusId] = ResourceLoader.loadImage("/images.pak", "/sta_" + skill.statusId + ".png");
                }
                graphics.drawImage(GameContext.statusImages[skill.statusId], itemRight, skillY, Graphics.TOP|Graphics.RIGHT);
            }
        }
    }

    private void showTradeMenu() {
        String[] menuItems = new String[]{ "Xem gian h\u00e0ng", "gian h\u00e0ng", "K\u1ebft th\u00fac gian h\u00e0ng c\u1ee7a ", "Quay l\u1ea1i" };
        ChoiceDialog panel = new ChoiceDialog(120, menuItems, true);
        Screen screen = panel;
        panel.showLabels = true;
        screen.setListener(this);
        screen.show();
    }

    private void showRespawnMenu() {
        String[] menuItems = new String[]{ "Tr\u1edf l\u1ea1i \u0111i\u1ec3m h\u1ed3i sinh", "Quay l\u1ea1i" };
        ChoiceDialog panel = new ChoiceDialog(83, menuItems, true);
        showWindow(panel);
    }

    /**
     * NPCs are scanned from last to first. If the player can act, a kind-1 action is sent for
     * every matching NPC. Otherwise the first NPC that yields a battle cancels the current action,
     * marks the player busy and stops the scan.
     */
    private void checkAutoTrade() {
        for (int idx = GameContext.npcs.size() - 1; idx >= 0; idx--) {
            Npc npc;
            if ((npc = (Npc)GameContext.npcs.elementAt(idx)) != null && npc.isAlive() && npc.kind == 1 && npc.getGroup() == GameContext.session.player.getGroup() && Draw.distance(npc.position, GameContext.session.player.position) < 8 && npc.skillIds != null && npc.skillIds.length > 0) {
                if (GameContext.session.player.canAct() && GameContext.session.player.getActionPoints() > 0) {
                    this.sendAction(true, Action.make((byte)1, (int)npc.skillIds[0], (byte)npc.level));
                } else {
                    BattleScreen panel;
                    if ((panel = buildAction(npc, 0)) != null) {
                        this.sendCancel();
                        GameContext.session.player.setBusy(true);
                        battle = panel;
                        this.sendCommand((byte) EVENT_TYPE_BATTLE);
                        return;
                    }
                }
            }
        }
    }

    private void sendCancel() {
        this.sendAction(false, Action.create((byte)16, (byte)1));
    }

    /**
     * Returns null unless the NPC is kind 1 or 5, idx indexes skillIds, and units exist for that
     * template.
     */
    private static BattleScreen buildAction(Npc npc, int idx) {
        if (npc != null && (npc.kind == 1 || npc.kind == 5)) {
            Actor[] units = new Actor[20];
            Actor hero = GameContext.session.player;
            // The player sits in slot 15 and a living companion with bond below 100 in slot 14.
            // Enemy units fill from slot 0, so a group longer than 14 overwrites those slots.
            units[15] = hero;
            Pet pet = GameContext.session.player.companion;
            if (pet != null && !pet.isDead() && pet.bond < 100) {
                units[14] = GameContext.session.player.companion;
            }
            Actor[] group;
            group = null;
            if (npc.kind == 1 || npc.kind == 5) {
                if (npc.skillIds != null) {
                    if (idx >= npc.skillIds.length) {
                        return null;
                    }
                    short templateId = npc.skillIds[idx];
                    group = GameContext.findUnits(templateId);
                }
            }
            if (group == null) {
                return null;
            }
            System.arraycopy(group, 0, units, 0, group.length);
            BattleScreen panel = new BattleScreen(npc.skillIds[idx], units, npc.level);
            return panel;
        }
        return null;
    }

    /**
     * Null arguments are ignored. Invalid units, and any unit added to an empty vector, go to the
     * end.
     */
    private static void insertSorted(Vector vector, Actor2 unit) {
        if (vector == null || unit == null) {
            return;
        }
        int size = vector.size();
        if (size == 0 || !unit.isValid()) {
            vector.addElement(unit);
            return;
        }
        // Units related to the player go to the front, but stay behind a leading member of the
        // same group that is in front.
        if (GameContext.session.player.isRelatedTo(unit)) {
            Actor2 lead = (Actor2)vector.elementAt(0);
            if (lead.isSameGroup(unit) && lead.isFront()) {
                vector.insertElementAt(unit, 1);
            } else {
                vector.insertElementAt(unit, 0);
            }
            return;
        }
        for (int idx = 0; idx < size; idx++) {
            Actor2 current = (Actor2)vector.elementAt(idx);
            // Valid units are kept ahead of invalid ones. A unit is placed next to the first
            // member of its group: after it if that member is in front, before it otherwise.
            if (!current.isValid()) {
                vector.insertElementAt(unit, idx);
                return;
            }
            if (current.isSameGroup(unit)) {
                if (current.isFront()) {
                    vector.insertElementAt(unit, idx + 1);
                } else {
                    vector.insertElementAt(unit, idx);
                }
                return;
            }
        }
        vector.addElement(unit);
    }

}
