package unnamed;

import game.main.Action;
import game.main.GameCanvas;
import game.main.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The one state holder: the static game state (map, actors, queues, resources loaded at state 44,
 * settings kept in the record store) and the session object {@link #session}, created anew at the
 * title and on reset, which holds the logged-in player and the character list.
 */
public class GameContext {
    /** The session object, created anew at the title and on reset. */
    public static GameContext session;

    // ---- session (instance) ----
    /** The local player (the selected character once in game). */
    public Player player;
    /** Characters of the account, shown by CharacterSelectScreen. */
    public Vector characterList = new Vector();
    /** Map entities of this session that are removed when the game is entered. */
    public Vector entities = new Vector();
    /** Weapon kind (Integer) to the combat skill used with it. */
    public Hashtable skillTable = new Hashtable();

    public GameContext() {
    }

    /**
     * Comparison text between the bag item at bagSlot and what is worn at equipSlot; just the
     * item's text when nothing is worn there.
     */
    public MenuItem buildComparison(short bagSlot, short equipSlot) {
        ItemSlot slot = player.getSlot(bagSlot);
        ItemSlot worn = player.getSlot(equipSlot);
        Equipment item = (Equipment) slot.item;
        return worn == null || worn.item == null ? buildMenuItem(item, equipSlot)
                : buildMenuItem((Equipment) worn.item, item, equipSlot);
    }

    /** The item's description followed by its changes against the worn item cur. */
    public MenuItem buildMenuItem(Equipment cur, Equipment item, short slot) {
        MenuItem text = buildMenuItem(item, slot);
        text.append("\n#ffff00So với đang dùng:#");
        String[] names = { "Sức mạnh", "Độ bền", "Cường hóa", "Lỗ khảm" };
        int[] a = { item.power(), item.maxDurability, item.enhanceLevel, item.socketCount };
        int[] b = { cur.power(), cur.maxDurability, cur.enhanceLevel, cur.socketCount };
        for (int i = 0; i < a.length; i++) {
            int d = a[i] - b[i];
            if (d != 0) {
                text.append("\n" + names[i] + (d > 0 ? " #00ff00+" : " #ff0000") + d + "#");
            }
        }
        return text;
    }

    /** The item's own description text. */
    public MenuItem buildMenuItem(Equipment item, short slot) {
        return item.getDescription();
    }

    // ---- start-up and app properties ----
    /** App property "CP" (channel), "0" by default. */
    public static String cpCode;
    /** App property "UA", "N73" by default. */
    public static String userAgent;
    /** MIDlet-Version, drawn on the title screen. */
    public static String version;
    /** The first int of each server reply. */
    public static int dataVersion;
    /** 1 hides "register" on the title menu. */
    public static int menuOffset;
    /** Register was chosen before a connection existed. */
    public static boolean registerPending;

    // ---- account and login ----
    /** Saved account name and password (prefill of the login and register forms). */
    public static String accountName = "";
    public static String accountPassword = "";
    public static boolean rememberPassword = true;
    /** Name and password of the running login. */
    public static String userName = "";
    public static String password = "";
    public static String serverName = "";
    public static String roleName = "";
    public static Object roleData;
    public static int roleCount;
    public static int lastServer = -1;
    public static boolean firstLogin;
    /** Captcha image (verification code) shown beside the code field, or null. */
    public static Image bannerImage;
    /** The typed captcha answer sent with an activation. */
    public static String activationCode = "";
    /** The character chosen on the selection screen. */
    public static Player selectedRole;
    /** Security lock code and its change code; securityMode 1 = auto-protect at login. */
    public static String securityCode = "";
    public static String recoveryCode = "";
    public static byte securityMode;
    /** The lock was opened in this login. */
    public static boolean securityEnabled;
    public static byte phoneBound;
    public static byte emailBound;
    /** Outside payment service (stand-in): address, channel and key. */
    public static String billingServer = "";
    public static int billingPort = 0;
    public static String billingChannel = "";
    public static String billingKey = "";
    public static String billingUrl = "";
    /** A payment request was sent. */
    public static boolean settingsChanged;

    /** Shown on entering state 6 (server list) or 127 (disconnected). */
    public static String pendingMessage;
    /** The first map entry still has to report the map as ready. */
    public static boolean enterPending;
    /** Notice service: 0 not started, 1 started; a notice waits to be shown. */
    public static int noticeState;
    public static boolean noticePending;
    public static String providerId = "";
    /** Quick registration (sign-in stand-in): account id got, proxy, channel. */
    public static String quickAccountId = "";
    public static String proxySetting = "";
    public static String registerChannel = "";
    /** Id of the list last opened, refreshed by "Làm mới". */
    public static int lastSelectedId;
    /** Features not yet opened to the player (help). */
    public static boolean featuresLocked;

    // ---- settings (saved by save(), read by loadSettings()) ----
    public static boolean soundOn = true;
    public static boolean musicOn = true;
    /** Player view range in tiles: 100 all, 5 far, 2 near, -1 none. */
    public static byte viewRange = 100;
    /** Portraits: show the player's, the pet's. */
    public static boolean lanEnabled = true;
    public static boolean wanEnabled = true;
    /** Mini map: 0 detailed, 1 simple, 2 off. */
    public static byte chatMode;
    /** Name display: 0 detailed, 1 simple, 2 off. */
    public static byte screenMode;
    /** Shortcut-key hints on. */
    public static boolean showAvatars = true;
    /** NPC greetings on. */
    public static boolean showNames = true;
    /** Team application, team invitation: 0 manual, 1 auto-accept, 2 auto-reject. */
    public static byte minimapSize;
    public static byte sightRange;
    /** Battle commands chosen automatically: the player's (slot 9), the pet's (slot 10). */
    public static boolean shortcutHints;
    public static boolean npcGreetings;
    /** Challenge requests: 0 manual, 1 auto-reject. */
    public static byte dataRate;
    /** Data traffic: 0 save, 1 normal, 2 full. */
    public static byte battleMode = 1;
    /** Battle display: 0 simple, 1 detailed. */
    public static byte battleChatMode = 1;
    /** Chat channels shown. */
    public static boolean showLocal = true;
    public static boolean showWorld = true;
    public static boolean showParty = true;
    public static boolean showGuild = true;
    /** The last chat channel used. */
    public static byte chatChannel = 1;
    /** Quick phrases said in battle. */
    public static String[] battlePhrases = { "Xin chào!", "Cố lên!", "Cảm ơn!", "Tạm biệt!", "Đợi một chút!", "Tuyệt vời!" };
    /** Notices shown once: equipment, starter kit, attribute points, stage points, first battle, kit. */
    public static boolean tutorialSeen;
    public static boolean phaseNoticeSeen;
    public static boolean deviceNoticeSeen;
    public static boolean talentNoticeSeen;
    public static boolean pointNoticeSeen;
    public static boolean kitNoticeSeen;
    /** First-battle tutorial still to run. */
    public static boolean guideEnabled = true;
    /** 2 hides the status bar. */
    public static int hudMode;

    private static final String STORE = "settings";

    public static boolean isPlayerAuto() {
        return shortcutHints;
    }

    public static void setPlayerAuto(boolean on) {
        shortcutHints = on;
    }

    public static boolean isPetAuto() {
        return npcGreetings;
    }

    public static void setPetAuto(boolean on) {
        npcGreetings = on;
    }

    /** 2 hides ground items (data traffic "save"). */
    public static int displayMode() {
        return battleMode == 0 ? 2 : 0;
    }

    public static boolean showNames() {
        return screenMode != 2;
    }

    public static boolean showMiniMap() {
        return chatMode != 2;
    }

    /** Detailed mini map: its overlay and the markers. */
    public static boolean showOverlay() {
        return chatMode == 0;
    }

    public static boolean showMarkers() {
        return screenMode == 0;
    }

    /** Writes the settings to the record store; read back by loadSettings at the next start. */
    public static void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        RecordStore rs = null;
        try {
            out.writeUTF(accountName == null ? "" : accountName);
            out.writeUTF(rememberPassword && accountPassword != null ? accountPassword : "");
            out.writeBoolean(rememberPassword);
            out.writeBoolean(soundOn);
            out.writeBoolean(musicOn);
            out.writeByte(viewRange);
            out.writeBoolean(lanEnabled);
            out.writeBoolean(wanEnabled);
            out.writeByte(chatMode);
            out.writeByte(screenMode);
            out.writeBoolean(showAvatars);
            out.writeBoolean(showNames);
            out.writeByte(minimapSize);
            out.writeByte(sightRange);
            out.writeBoolean(shortcutHints);
            out.writeBoolean(npcGreetings);
            out.writeByte(dataRate);
            out.writeByte(battleMode);
            out.writeByte(battleChatMode);
            out.writeBoolean(showLocal);
            out.writeBoolean(showWorld);
            out.writeBoolean(showParty);
            out.writeBoolean(showGuild);
            out.writeByte(chatChannel);
            out.writeByte(battlePhrases.length);
            for (int i = 0; i < battlePhrases.length; i++) {
                out.writeUTF(battlePhrases[i] == null ? "" : battlePhrases[i]);
            }
            boolean[] seen = { tutorialSeen, phaseNoticeSeen, deviceNoticeSeen, talentNoticeSeen, pointNoticeSeen, kitNoticeSeen, guideEnabled };
            for (int i = 0; i < seen.length; i++) {
                out.writeBoolean(seen[i]);
            }
            out.flush();
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            Draw.closeQuietly(out);
            closeStore(rs);
        }
    }

    /** Reads the settings written by save(); keeps the defaults when there are none. */
    public static void loadSettings() {
        RecordStore rs = null;
        DataInputStream in = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() == 0) {
                return;
            }
            in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            accountName = in.readUTF();
            accountPassword = in.readUTF();
            rememberPassword = in.readBoolean();
            soundOn = in.readBoolean();
            musicOn = in.readBoolean();
            viewRange = in.readByte();
            lanEnabled = in.readBoolean();
            wanEnabled = in.readBoolean();
            chatMode = in.readByte();
            screenMode = in.readByte();
            showAvatars = in.readBoolean();
            showNames = in.readBoolean();
            minimapSize = in.readByte();
            sightRange = in.readByte();
            shortcutHints = in.readBoolean();
            npcGreetings = in.readBoolean();
            dataRate = in.readByte();
            battleMode = in.readByte();
            battleChatMode = in.readByte();
            showLocal = in.readBoolean();
            showWorld = in.readBoolean();
            showParty = in.readBoolean();
            showGuild = in.readBoolean();
            chatChannel = in.readByte();
            String[] phrases = new String[in.readByte()];
            for (int i = 0; i < phrases.length; i++) {
                phrases[i] = in.readUTF();
            }
            battlePhrases = phrases;
            tutorialSeen = in.readBoolean();
            phaseNoticeSeen = in.readBoolean();
            deviceNoticeSeen = in.readBoolean();
            talentNoticeSeen = in.readBoolean();
            pointNoticeSeen = in.readBoolean();
            kitNoticeSeen = in.readBoolean();
            guideEnabled = in.readBoolean();
        } catch (Exception e) {
        } finally {
            Draw.closeQuietly(in);
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null) rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ---- fonts ----
    public static Font font = Font.getDefaultFont();
    public static Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /** The small bitmap font (/fi.dat), loaded at state 44. */
    public static ImageFactory smallFont;
    /** Soft-key caption "Quay lại" and the chat send hint, made at state 44 in the small font. */
    public static Label backLabel;
    public static Label sendHintLabel;
    /** Appended inside a menu text to set two parts apart. */
    public static String separatorText = " - ";

    // ---- images loaded at state 44 (from /c.pak) ----
    public static Image backgroundTile, drugImage, menuImage, edgeBig, edgeSmall, lineImage, barImage, arrowImage;
    /** Digit strips of 15 cells ("0".."9", then signs; cells 13 and 14 are '*' and '#'). */
    public static Image digitsImage, bigNumImage, bigNumImage3, keyLabels;
    public static int numWidth, bigNumWidth;
    public static Image deckIcon, deckIcon2, sign1, sign2, avatarImage, pointerImage, petsIcon, showIcon, stopIcon;
    public static Image elementPoint, basePointer, targetIcon, slotFrame, slotHighlight;
    public static Image levelIcon, hpIcon, mpIcon, expIcon;
    public static Image fightingImage, talkImage, shopImage, practiceImage, softkeyImage;
    /** Currency icons: gold (元宝, skinCode), silver (hairCode), copper (faceCode); contribution. */
    public static Image goldIcon, silverIcon, copperIcon, contributionIcon;
    public static Image statusImage, statusHp, statusMp, statusExp, member2, member3, loadingInner, loadingBack, icon4;
    /** Header icons of the role-7 (guild) and role-2 (item) NPC menus; the bottom HUD image. */
    public static Image groupIcon, itemIcon, hudIcon;
    /** Title logo drawn above the character seats. */
    public static Image logo;
    public static Image[] iconBackgrounds = new Image[8];
    public static Image[] talkIcons = new Image[7];
    public static Image[] menuIcons = new Image[7];
    /** Mail read/unread icons, and the attachment (chest) icons at the same index. */
    public static Image[] mailIcons = new Image[2];
    public static Image[] chestIcons = new Image[2];
    /** Lazy caches of the skill icons and the status (buff) overlays, read from /images.pak. */
    public static Image[] skillImages = new Image[256];
    public static Image[] statusImages = new Image[64];
    public static Emoji[] emojis = new Emoji[18];
    public static unnamed.Font levelUpAnim, iconAnim, faceAnim;
    /** Frames of the "a_dead" and "a_hlight" effects (dead units, target flash). */
    public static unnamed.Font deadEffect, highlightEffect;
    /** Loads the frames of each EffectSprite in the list. */
    public static void loadEffects(Vector sprites) {
        for (int i = 0; i < sprites.size(); i++) {
            EffectSprite sprite = (EffectSprite) sprites.elementAt(i);
            sprite.load();
        }
    }

    /** Set up after the resources of state 44: the images that have no file of their own. */
    public static void initData() {
        if (logo == null) {
            logo = Draw.loadImage("/logo.png");
        }
        if (hudIcon == null) {
            hudIcon = statusImage;
        }
        if (groupIcon == null) {
            groupIcon = talkIcons[4];
        }
        if (itemIcon == null) {
            itemIcon = talkIcons[2];
        }
    }

    /** Drops empty entries of the character list and builds each character's look from its bits. */
    public static void refreshCharacters(Vector list) {
        if (list == null) return;
        for (int i = list.size() - 1; i >= 0; i--) {
            Player p = (Player) list.elementAt(i);
            if (p == null) {
                list.removeElementAt(i);
            } else {
                p.rebuildLook();
            }
        }
    }

    // ---- game tables (sent by the server at login; these are the defaults) ----
    /** Pet slots (they start at bag slot 84). */
    public static int maxPets = 8;
    /** Storage pages of 32 slots. */
    public static int storagePageCount = 1;
    /** Tile radius of "near". */
    public static int nearRange = 2;
    public static int guildMinLevel = 20;
    /** [service][currency]: [0] gold (元宝), [1] silver, [2] copper. Row 3 pet fatigue, row 4 guild creation. */
    public static int[][] guildCosts = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 2, 0, 0 }, { 100, 0, 100000 } };
    public static String[] factionNames = { "Không", "Thiếu Lâm", "Võ Đang", "Nga Mi", "Cái Bang", "Đường Môn" };
    public static String[] titleNames = { "Thành viên", "Tinh anh", "Trưởng lão", "Phó bang chủ", "Bang chủ" };
    /** Labels of the tree screen rows. */
    public static String[] menuLabels;

    public static String factionName(int faction) {
        return faction >= 0 && faction < factionNames.length ? factionNames[faction] : "";
    }

    public static String getTitleName(int index) {
        return index >= 0 && index < titleNames.length ? titleNames[index] : "";
    }

    // ---- map and actors ----
    /** The current map. */
    public static Camera tileMap;
    public static int mapId;
    /** Current chapter (map id) against which quests are turned in. */
    public static int currentChapter;
    /** Other players on the map (Actor2). */
    public static Vector actors = new Vector();
    /** NPCs and monsters of the map (Npc). */
    public static Vector npcs = new Vector();
    /** Items lying on the map. */
    public static Vector groundItems = new Vector();
    /** Monster template id (Short) to its battle group (Actor[]). */
    public static Hashtable unitGroups = new Hashtable();
    /** What the camera follows when a key asks for it. */
    public static Combatant focusTarget;
    /** A battle ends straight back on the map (state 11) rather than through state 12. */
    public static boolean battleExitToMap;
    /** The units of the running battle (cleared on exit). */
    public static Actor[] battleSlots = new Actor[0];
    /** Main menu screen kept between openings. */
    public static Screen menuScreen;

    public static Actor2 findActor(int id) {
        for (int i = 0; i < actors.size(); i++) {
            Actor2 a = (Actor2) actors.elementAt(i);
            if (a != null && a.id == id) return a;
        }
        return session != null && session.player != null && session.player.id == id ? session.player : null;
    }

    public static Npc findNpc(byte index) {
        for (int i = 0; i < npcs.size(); i++) {
            Npc npc = (Npc) npcs.elementAt(i);
            if (npc.level == index) return npc;
        }
        return null;
    }

    /** The visible NPC standing on the tile, or null. */
    public static Npc getNpcAt(int tileX, int tileY) {
        for (int i = 0; i < npcs.size(); i++) {
            Npc npc = (Npc) npcs.elementAt(i);
            if (npc.tileX() == tileX && npc.tileY() == tileY) return npc;
        }
        return null;
    }

    /** The monster group of an encounter template. */
    public static Actor[] findUnits(short templateId) {
        // fresh copies: a battle's hits and deaths stay out of the template
        Actor[] group = (Actor[]) unitGroups.get(new Short(templateId));
        Actor[] units = group == null ? null : new Actor[group.length];
        for (int i = 0; units != null && i < units.length; i++) {
            units[i] = group[i].copy();
        }
        return units;
    }

    /** Brings the NPCs back to their start state when a map is (re)loaded. */
    public static void refreshNpcs(Vector list) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < list.size(); i++) {
            Npc npc = (Npc) list.elementAt(i);
            if (npc.defeated && now >= npc.spawnTime + npc.respawnSeconds * 1000L) {
                npc.setDefeated(false);
            }
        }
    }

    /** Talks to the NPC: the server answers with its dialog (quest turn-in, channels or items). */
    public static void interactWith(Npc npc) {
        GameCanvas.instance.sendAction(true, Action.interact(npc.id));
    }

    /** Clears the map state before the character selection. */
    public static void clearSession() {
        actors.removeAllElements();
        npcs.removeAllElements();
        groundItems.removeAllElements();
        unitGroups.clear();
        tileMap = null;
        focusTarget = null;
        selectedRole = null;
    }

    // ---- battle ----
    /** Plain attack of player-kind and pet units (id 0, no MP, range 1, physical). */
    private static Channel plainAttack;

    public static Channel defaultAttack() {
        if (plainAttack == null) {
            plainAttack = new Channel((short) 0, "Tấn công", 0, (byte) 1, 1, 100);
        }
        return plainAttack;
    }

    /**
     * Puts a buff on the target and returns its events: an instant one acts once, a periodic one
     * already there is prolonged by one interval, any other replaces the buff of its type.
     */
    public static Action[] applyBuff(Actor target, Skill buff, long t) {
        if (target == null || buff == null || target.isDead()) {
            return null;
        }
        if (buff.isInstant()) {
            return buff.applyOnce(target, t);
        }
        Skill old = target.getBuff(buff.type);
        if (old != null && old.isActive()) {
            old.addDuration();
            return null;
        }
        buff.startTime = t;
        target.addBuff(buff);
        target.displayedBuff = buff.type;
        return new Action[] { Action.buffEvent(target, buff, (byte) 0) };
    }

    // ---- queues, messages and notices ----
    /** Tips shown at the bottom, one at a time (MenuItem). */
    private static Vector messages = new Vector();
    /** Marquee items scrolling at the top (MenuItem). */
    private static Vector panels = new Vector();
    public static Hashtable cache = new Hashtable();
    /** Moves of the player not yet reported to the server (Action). */
    private static Vector moves = new Vector();

    public static Vector pendingMoves() {
        return moves;
    }

    public static Vector pendingMessages() {
        return messages;
    }

    public static Vector pendingPanels() {
        return panels;
    }

    /** A system line at the bottom; "#rrggbb...#" colours a part. */
    public static void showMessage(String text) {
        messages.addElement(new MenuItem(text));
    }

    /** A notice in the top marquee; "#rrggbb...#" colours a part. */
    public static void showNotice(String text) {
        panels.addElement(new MenuItem(text));
    }

    /** Resets everything global at the title screen. */
    public static void reset() {
        clearSession();
        messages.removeAllElements();
        cache.clear();
        resetChat();
        resetTeam();
        resetTasks();
        resetTrade();
    }

    // ---- chat, team, tasks, trade (reset at the title and on logout) ----
    /** Chat lines received, per channel code (Byte to a Vector of ChatMessage). */
    public static Hashtable chatLines = new Hashtable();

    /** Chat: the lines received, the fetched attachment texts and the open chat form. */
    public static void resetChat() {
        chatLines.clear();
        ChatMessage.attachmentCache.clear();
        QuestListScreen.chatScreen = null;
    }

    /** Team: the camera stops following a team member. */
    public static void resetTeam() {
        focusTarget = null;
    }

    /** Tasks: unsent moves, queued notices and the units of a battle. */
    public static void resetTasks() {
        moves.removeAllElements();
        panels.removeAllElements();
        battleSlots = new Actor[0];
    }

    /** Trade: a market or stall screen left open no longer holds the world. */
    public static void resetTrade() {
        worldPaused = false;
    }

    /** The session goes on: no state change (logout, error, ...) waits in the received queue. */
    public static boolean isActive() {
        return errorCode() == 0;
    }

    // ---- screens ----
    /** The world (map, actors) stands still while a full screen such as the order market is open. */
    private static boolean worldPaused;

    public static boolean isWorldPaused() {
        return worldPaused;
    }

    public static void pauseWorld() {
        worldPaused = true;
    }

    public static void resumeWorld() {
        worldPaused = false;
    }

    /** Opens the gift mail form addressed to the contact. */
    public static void composeMail(Actor2 to) {
        new GiftMailForm().show();
        GiftMailForm.mail.level = to.id;
        GiftMailForm.mail.title = to.name;
        GiftMailForm.setRecipient(to.name);
    }

    /** Opens the gift mail form as a reply to the mail. */
    public static void openReply(PlayerProfile mail) {
        new GiftMailForm().show();
        // a full mail knows the sender's id (level); a list row only the name
        GiftMailForm.mail.level = mail.fromServer ? mail.level : 0;
        GiftMailForm.mail.title = mail.name;
        GiftMailForm.setRecipient(mail.name);
    }

    /** Asks for a new lock code; the input box answers GameCanvas (setSecurityCode). */
    public static void enableSecurity() {
        GameCanvas.instance.dialog = InputBox.open(GameCanvas.instance, "Khóa", "Mã khóa (6-10 chữ hoặc số)", "", 10, 0);
        MainMIDlet.display.setCurrent(GameCanvas.instance.dialog);
    }

    /** The account has a lock code. */
    public static boolean isSecurityLocked() {
        return securityCode != null && securityCode.length() > 0;
    }

    // ---- network ----
    /** The HTTP worker: the Navigator thread that fetches the queued messages in turn. */
    public static Navigator loopTask;
    /** The JAD property that names the game server(s): comma-separated "host:port/path". */
    public static final String SERVER_PROPERTY = "Game-Server";
    public static String[] serverList = new String[0];
    public static int serverIndex;
    public static String currentServer = "";
    /** Requests through the carrier proxy (cmwap); off unless the network setting turns it on. */
    public static boolean networkOpen;
    /** The session token of reply 1, sent with every request as s=. */
    public static String sessionId = "";
    /** Sent by Navigator as &t=; counts the messages so that no cache answers a request. */
    public static int timeParam;
    /** When the server last answered (Navigator). */
    public static long lastReply;
    /** Requests waiting for the next message (postAction, createMessage). */
    public static Vector pendingActions = new Vector();
    /** Replies and local events in arrival order, handled by pollState. */
    public static Vector receivedActions = new Vector();
    /** Resource names still to be downloaded (addName, takeMessage). */
    private static Vector downloads = new Vector();

    /** The network's progress (probe, retry), shown in the notice line. */
    public static void showStatus(String text) {
        showNotice(text);
    }

    /** Reads the server setting and starts the worker; once, at start. */
    public static void startNetwork() {
        if (loopTask != null) {
            return;
        }
        String list = game.main.MainMIDlet.instance == null ? null
                : game.main.MainMIDlet.instance.getAppProperty(SERVER_PROPERTY);
        Vector v = new Vector();
        for (int i = 0; list != null && i < list.length();) {
            int j = list.indexOf(',', i);
            if (j < 0) {
                j = list.length();
            }
            String s = list.substring(i, j).trim();
            if (s.length() > 0) {
                v.addElement(s);
            }
            i = j + 1;
        }
        if (v.size() > 0) {
            serverList = new String[v.size()];
            v.copyInto(serverList);
            currentServer = serverList[0];
        }
        loopTask = new Navigator();
    }

    private static String url(String query) {
        String base = currentServer == null ? "" : currentServer;
        timeParam++;
        return base + (base.indexOf('?') < 0 ? "?" : "&") + "s=" + sessionId + query;
    }

    /** One message carrying every pending request (hex of game.main.Action.write each), to the reply listener of the last bound one. */
    public static Message createMessage() {
        StringBuffer hex = new StringBuffer("&a=");
        game.main.GameListener listener = null;
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        synchronized (pendingActions) {
            try {
                java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
                for (int i = 0; i < pendingActions.size(); i++) {
                    game.main.Action a = (game.main.Action) pendingActions.elementAt(i);
                    a.write(out);
                    if (a.listener != null) {
                        listener = a.listener;
                    }
                }
            } catch (java.io.IOException e) {
            }
            pendingActions.removeAllElements();
        }
        byte[] b = bytes.toByteArray();
        for (int i = 0; i < b.length; i++) {
            hex.append("0123456789abcdef".charAt((b[i] >> 4) & 15)).append("0123456789abcdef".charAt(b[i] & 15));
        }
        Message m = new Message(url(hex.toString()));
        m.listener = listener;
        return m;
    }

    /** The message for one request (and whatever else is pending). */
    public static Message toRequest(game.main.Action a) {
        postAction(a);
        return createMessage();
    }

    public static Message serverListRequest(String account, String password) {
        return toRequest(game.main.Action.serverList(account, password));
    }

    /** Enter the game with the chosen character; the first map shown then tells the server (mapReady). */
    public static Message enterGameRequest() {
        enterPending = true;
        return toRequest(game.main.Action.enterGame(session.player.id));
    }

    /** Queues a message on the worker. */
    public static void send(Message m) {
        if (loopTask != null && m != null) {
            loopTask.enqueue(m);
        }
    }

    /** A request for the next message; a local action (state, event) for the received queue. */
    public static void postAction(game.main.Action a) {
        if (a != null) {
            (a.isLocal() ? receivedActions : pendingActions).addElement(a);
        }
    }

    /** Sends what is pending without waiting. */
    public static void flush() {
        if (!pendingActions.isEmpty()) {
            send(createMessage());
        }
    }

    public static void send(game.main.Action a) {
        postAction(a);
        flush();
    }

    /** The reply to this request goes to the listener. */
    public static void bindAction(game.main.Action a, game.main.GameListener listener) {
        a.listener = listener;
    }

    /** Fetches one request at once, in the calling thread; the caller applies the reply. */
    public static Message request(game.main.Action a) {
        Message m = toRequest(a);
        Navigator.fetchNow(m);
        return m;
    }

    /** Probes the current server with an empty request. */
    public static Message testConnection() {
        Message m = new Message(url(""));
        Navigator.fetchNow(m);
        return m;
    }

    /** A received reply (Navigator thread): it goes to the listener of the message it answers. */
    public static void queueAction(game.main.Action a) {
        Message m;
        if (a.listener == null && loopTask != null && (m = loopTask.current()) != null) {
            a.listener = m.listener;
        }
        receivedActions.addElement(a);
    }

    /** Handles what has arrived, in order, up to the first state change, which it returns (0 = none). */
    public static int pollState() {
        while (!receivedActions.isEmpty()) {
            game.main.Action a = (game.main.Action) receivedActions.elementAt(0);
            receivedActions.removeElementAt(0);
            int state = a.local == game.main.Action.KIND_STATE ? a.type : dispatchReply(a);
            if (state != 0) {
                return state;
            }
        }
        return 0;
    }

    /** The state change waiting in the received queue, or 0. */
    public static int errorCode() {
        for (int i = 0; i < receivedActions.size(); i++) {
            game.main.Action a = (game.main.Action) receivedActions.elementAt(i);
            if (a.local == game.main.Action.KIND_STATE) {
                return a.type;
            }
        }
        return 0;
    }

    /**
     * One reply: the session's own part first (session, state, servers, characters, downloads),
     * then the bound listener, or GameCanvas.handleEvent. Returns the state it asks for, or 0.
     */
    public static int dispatchReply(game.main.Action a) {
        int state = 0;
        switch (a.type) {
            case game.main.Action.R_SESSION:
                sessionId = (String) a.payload;
                break;
            case game.main.Action.R_STATE:
                Object[] s = (Object[]) a.payload;
                if (((String) s[1]).length() > 0) {
                    pendingMessage = (String) s[1];
                }
                return ((Integer) s[0]).intValue();
            case game.main.Action.R_NOTICE:
                game.main.GameCanvas.instance.showMessage((String) a.payload, (byte) 0);
                return 0;
            case game.main.Action.R_SERVERS:
                serverList = (String[]) a.payload;
                serverIndex = 0;
                return 6;
            case game.main.Action.R_ROLES:
                session.characterList = (Vector) a.payload;
                state = a.listener == null ? 15 : 0;
                break;
            case game.main.Action.R_ROLES_CHANGED:
                session.characterList = (Vector) a.payload;
                break;
            case game.main.Action.R_PLAYER:
                if (session.player == null) {
                    session.player = new Player();
                }
                session.player.loadFromBytes(a.data);
                // the record's pet slot names the pet in battle (-1: none)
                if (session.player.weaponSlot < 0) {
                    session.player.clearActivePet();
                }
                session.player.refreshActivePet();
                session.player.checkNotices();
                Camera.updateCamera();
                break;
            case 134:
                // the own guild's record (GuildInfo.readFull): its buildings for the building menu
                session.player.pendingTrade = (GuildInfo) a.payload;
                break;
            case game.main.Action.R_MAP:
                tileMap = (Camera) a.payload;
                session.player.mapName = tileMap.name;
                break;
            case game.main.Action.R_NPCS:
                npcs.removeAllElements();
                for (int i = 0; i < ((Vector) a.payload).size(); i++) {
                    npcs.addElement(((Vector) a.payload).elementAt(i));
                }
                break;
            case game.main.Action.R_POSITION:
                short[] at = (short[]) a.payload;
                session.player.clearPath();
                session.player.stopMoving();
                session.player.x = at[0] * Camera.tileWidth;
                session.player.y = at[1] * Camera.tileHeight;
                break;
            case game.main.Action.R_ACTORS:
                // Those already on the map walk to where they stand now; the ones not sent have left.
                Vector seen = (Vector) a.payload;
                for (int i = 0; i < seen.size(); i++) {
                    Actor2 o = (Actor2) seen.elementAt(i), known = findActor(o.id);
                    if (known != null) {
                        known.walkTo(o.x, o.y);
                        known.level = o.level;
                        known.leaderId = o.leaderId;
                        known.stateFlags = o.stateFlags;
                        seen.setElementAt(known, i);
                    }
                }
                actors = seen;
                break;
            case game.main.Action.R_CONTACTS:
                // A page of friends (1) or of the blacklist (2) replaces the one shown.
                Object[] contacts = (Object[]) a.payload;
                ContactMenuScreen list = ((Byte) contacts[0]).byteValue() == 1 ? session.player.itemMap : session.player.npcMap;
                // friends go to the gift mail's recipient picker (contactMenu) as well
                for (int n = 0; n < 2; n++, list = ((Byte) contacts[0]).byteValue() == 1 ? session.player.contactMenu : null) {
                    if (list != null) {
                        list.onResume();
                        list.count = ((Byte) contacts[1]).byteValue();
                        list.offset = ((Byte) contacts[2]).byteValue();
                        for (int i = 0; i < ((Vector) contacts[3]).size(); i++) {
                            list.addContact((Actor2) ((Vector) contacts[3]).elementAt(i));
                        }
                    }
                }
                break;
            case game.main.Action.R_QUESTS:
                session.player.skills = (QuestInfo[]) a.payload;
                session.player.checkNotices();
                break;
            case game.main.Action.R_SKILLS:
                session.player.knownSkills = (Vector) a.payload;
                break;
            case game.main.Action.R_BAG:
                short[] slots = (short[]) ((Object[]) a.payload)[0];
                for (int i = 0; i < slots.length; i++) {
                    session.player.setSlotItem(((ItemSlot[]) ((Object[]) a.payload)[1])[i], slots[i]);
                }
                ItemSlot.notifyChanged(session.player);
                session.player.refreshActivePet();
                break;
            case game.main.Action.R_CHAT:
                ChatMessage line = (ChatMessage) a.payload;
                Vector lines = (Vector) chatLines.get(new Byte(line.channel));
                if (lines == null) {
                    chatLines.put(new Byte(line.channel), lines = new Vector());
                }
                lines.addElement(line);
                QuestListScreen.showLines(game.main.GameCanvas.instance.findScreenById(62), line);
                showMessage(line.senderName.length() > 0 ? line.senderName + ": " + line.text : line.text);
                break;
            case game.main.Action.R_DIALOG:
                Object[] d = (Object[]) a.payload;
                ChoiceDialog dialog = new ChoiceDialog(((Short) d[0]).shortValue(), (String) d[1], (String[]) d[2], null, true);
                // At the title, the title screen answers the server's dialogs (203 activation).
                dialog.setCommandListener(game.main.GameCanvas.instance.menu != null ? (CommandListener2) game.main.GameCanvas.instance.menu : game.main.GameCanvas.instance);
                dialog.show();
                return 0;
            case game.main.Action.R_SHOP:
                Object[] shop = (Object[]) a.payload;
                new ShopScreen(((Integer) shop[0]).intValue(), ((Short) shop[1]).shortValue(), (ItemSlot[]) shop[2]).show();
                return 0;
            case game.main.Action.R_ORDERS:
                // A page of the order market replaces the one shown.
                Object[] page = (Object[]) a.payload;
                Screen shown = game.main.GameCanvas.instance.findScreenById(116);
                if (shown != null) {
                    shown.close();
                }
                OrderScreen orders = new OrderScreen(((Byte) page[0]).byteValue());
                orders.itemCount = ((Integer) page[1]).intValue();
                orders.pageOffset = ((Integer) page[2]).intValue();
                orders.pendingCount = (byte) ((Order[]) page[3]).length;
                for (int i = 0; i < orders.pendingCount; i++) {
                    orders.addItem(((Order[]) page[3])[i]);
                }
                orders.show();
                return 0;
            case game.main.Action.R_STALL:
                Object[] stall = (Object[]) a.payload;
                StallScreen.stallSlots = (ItemSlot[]) stall[2];
                StallScreen.stallListings = (Vector) stall[3];
                StallScreen other = new StallScreen(1, ((Integer) stall[0]).intValue());
                other.stallId = ((Short) stall[1]).shortValue();
                other.show();
                return 0;
            case game.main.Action.R_WORLD_MAP:
                MainWindow.data = a.data;
                new MainWindow().show();
                return 0;
            case 33:
                // An encounter template's monster group (for findUnits): short templateId; byte n;
                // n x ChannelGroup.read; byte catchable (the pet model a capture gives, 0 = none).
                try {
                    java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(a.data));
                    Short template = new Short(in.readShort());
                    Actor[] group = new Actor[in.readByte()];
                    for (int i = 0; i < group.length; i++) {
                        group[i] = ChannelGroup.read(in);
                        // monsters: neither player (2) nor pet (4)
                        group[i].kind = 1;
                    }
                    int catchable = in.readByte();
                    for (int i = 0; i < group.length; i++) {
                        group[i].catchable = catchable;
                    }
                    unitGroups.put(template, group);
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
                return 0;
            case 35:
                // The account's security state: UTF lock code; UTF change code; byte auto-protect
                // mode; byte unlocked this session; byte phone bound; byte e-mail bound.
                try {
                    java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(a.data));
                    securityCode = in.readUTF();
                    recoveryCode = in.readUTF();
                    securityMode = in.readByte();
                    securityEnabled = in.readByte() == 1;
                    phoneBound = in.readByte();
                    emailBound = in.readByte();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
                return 0;
            case game.main.Action.R_RESOURCE:
                Object[] r = (Object[]) a.payload;
                ResourceLoader.store((String) r[0], (byte[]) r[1]);
                return 0;
        }
        if (a.listener != null) {
            a.listener.handleEvent(a);
        } else if (game.main.GameCanvas.instance != null) {
            game.main.GameCanvas.instance.handleEvent(a);
        }
        return state;
    }

    public static boolean isIdle() {
        return pendingActions.isEmpty() && !isBusy();
    }

    /** A message is queued or on its way. */
    public static boolean isBusy() {
        return loopTask != null && loopTask.hasPending();
    }

    /** The server answered in the last 30 s. */
    public static boolean isAlive() {
        return System.currentTimeMillis() - lastReply < 30000L;
    }

    /** Keep-alive poll; it also fetches what the server has queued for the client. */
    public static void ping() {
        if (!isBusy()) {
            send(new game.main.Action(game.main.Action.PING));
        }
    }

    public static void addName(String name) {
        if (name != null && !downloads.contains(name)) {
            downloads.addElement(name);
        }
    }

    public static Vector pendingDownloads() {
        return downloads;
    }

    /** The message fetching the next pending download (taken off the list when take is set), or null. */
    public static Message takeMessage(boolean take) {
        if (downloads.isEmpty()) {
            return null;
        }
        String name = (String) downloads.elementAt(0);
        if (take) {
            downloads.removeElementAt(0);
        }
        return toRequest(game.main.Action.resource(name));
    }

    /** Drops the downloads still pending (a new map names its own). */
    public static void clearNetwork() {
        downloads.removeAllElements();
    }

    /** Drops everything queued, both ways (reset). */
    public static void resetQueue() {
        pendingActions.removeAllElements();
        receivedActions.removeAllElements();
        downloads.removeAllElements();
    }
    // ---- end network ----

    /** Same as showNotice. */
    public static void showInfo(String text) {
        showNotice(text);
    }


    // Forwarding methods to the members above.
    public static Actor2 findEntity(int id) {
        return findActor(id);
    }

    public static Actor2 findCombatant(int id) {
        return findActor(id);
    }

    public static void preload(String name) {
        addName(name);
    }

    public static void dispatch(game.main.Action a) {
        send(a);
    }

    public static void dispatch(game.main.Action a, game.main.GameListener listener) {
        bindAction(a, listener);
    }

    public static void sendRequest(game.main.Action a, game.main.GameListener listener) {
        bindAction(a, listener);
    }

    public static void queueAction(game.main.Action a, game.main.GameListener listener) {
        bindAction(a, listener);
    }

    public static void enter() {
        pauseWorld();
    }

    public static void leave() {
        resumeWorld();
    }

    public static void releaseScreen() {
        resumeWorld();
    }

    public static void saveGame() {
        save();
    }
}
