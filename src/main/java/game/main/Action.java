package game.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import unnamed.*;

/**
 * The unit of the protocol, of the client's local events and of battle playback.
 *
 * Wire: every action, request or reply, is framed as
 *   short type; int length; byte[length] data
 * ({@link #write} / {@link #read}). A request is an HTTP GET whose query is
 *   ?s=<session>&a=<hex of the written actions, two lower-case digits per byte>
 * (see GameContext.createMessage); Navigator appends &t=. A reply body is
 *   int version; int (ignored); short count; count x action.
 * The request data layouts are the factories below (big-endian, UTF = writeUTF);
 * read() turns a reply's data into the object in {@link #payload} for the types whose
 * handlers take an object (see decode()); all other replies keep the bytes in {@link #data}.
 *
 * Local actions ({@link #local}) never go on the wire: the state requests (simple/ofType),
 * the battle display events and the scripted steps of Player.messageQueue.
 */
public class Action {

    // ---- request codes (client -> server) ----
    public static final short LOGIN = 1, REGISTER = 2, ACTIVATE = 3, QUICK_REGISTER = 4,
            SERVER_LIST = 5, EXIT_GAME = 7, ENTER_GAME = 8, DELETE_ROLE = 9,
            MAP_READY = 10, MOVE = 11, INTERACT = 12, ENCOUNTER = 13, CANCEL_ACTION = 14,
            SETTING = 15, BATTLE_RESULT = 16, AUTO_BATTLE = 17, BATTLE_CHAT = 18, PING = 19,
            VIEW_PLAYER = 20, RELATION = 21, REMOVE_RELATION = 22, CONTACTS = 23,
            SECURITY_CODE = 24, OPEN_MAIN = 25, ANSWER_CODE = 26, ANSWER_BACK = 27,
            ANSWER_PET = 28, ANSWER_DATA = 29, PET_REST = 30, USE_ITEM = 31, MOVE_ITEM = 32,
            SKILL = 33, ITEM = 34, PET_EQUIP = 35, FLEE = 36, DISSOLVE_GUILD = 37,
            TIDY_BAG = 38, IDENTIFY = 39, LEAVE_TEAM = 40, FOLLOW = 41, DISBAND_TEAM = 42,
            TURN_IN_QUEST = 43, SIGN_NAME = 44, EXCHANGE = 45, SEND_MAIL = 46, BIND = 47,
            BUYBACK_CODE = 48, LOCK_CODE = 49, ACTIVITY = 50, REFRESH = 51, TOP_UP = 52,
            RESET_SETTINGS = 53, MALL = 54, LOCK_MODE = 55, CHANGE_LOCK = 56, REPAIR = 57,
            ORDER_SEARCH = 58, ORDER_VIEW = 59, ORDER_BUY = 60, ORDER_CANCEL = 61,
            ORDER_SUPPLY = 62, STALL_OPEN = 63, STALL_BUY = 64, SHOP_BUY = 65, SHOP_SELL = 66,
            GUILD_DONATE = 67, GUILD_RANK = 69, GUILD_MEMBERS = 70,
            GUILD_REPLY = 71, TEAM_INVITE = 72, TEAM_JOIN = 73, PET_RENAME = 74,
            PET_RELEASE = 75, PET_DEPLOY = 76, ATTACHMENT = 77, MAIL_VIEW = 78,
            MAIL_DELETE = 79, MAIL_LIST = 80, CHAT = 81, RESOURCE = 82, PLAYER_ACTION = 83,
            GUILD_ACTION = 84, DISCARD = 85, CREATE_GUILD = 86, CAPTURE = 114, SUMMON = 117;

    // ---- reply types (server -> client) that the session handles itself (GameContext.dispatchReply) ----
    public static final short R_SESSION = 1, R_STATE = 2, R_NOTICE = 3, R_SERVERS = 4, R_ROLES = 5,
            R_PLAYER = 10, R_ROLES_CHANGED = 19, R_MAP = 20, R_NPCS = 21, R_POSITION = 22, R_CONTACTS = 23, R_QUESTS = 24,
            R_SKILLS = 25, R_ACTORS = 26, R_CHAT = 27, R_DIALOG = 28, R_SHOP = 29, R_ORDERS = 30, R_STALL = 31,
            R_WORLD_MAP = 32, R_RESOURCE = 82, R_BAG = 88;

    // ---- local kinds (never sent) ----
    /** A state request read back by GameContext.pollState: type = the state. */
    public static final int KIND_STATE = 1;
    /** A battle display event played by BattleScreen. */
    public static final int KIND_EVENT = 2;
    /** A scripted step of Player.messageQueue. */
    public static final int KIND_STEP = 3;

    /** The battle tutorial's tip bubble: its greatest height and the x its arrow points at. */
    public static int maxTipHeight = 96, tipArrowX = 40;

    /** Request code, reply type, state or event type. */
    public int type;
    /** The byte payload: request body, raw reply body, or event bytes (data[10] = range for 33). */
    public byte[] data;
    /** The object a reply was decoded into (Player, GuildInfo, PlayerProfile, Integer, ...). */
    public Object payload;
    /** 0 = wire action; otherwise one of the KIND_ values. */
    public int local;
    /** The listener that the reply to this request goes to (GameContext.bindAction). */
    public GameListener listener;

    // battle event fields
    public int actorIndex = -1;
    public int targetIndex = -1;
    public long time;
    public Action[] results;
    public Object[] args;
    protected int frame;
    protected boolean finished;

    // request builder
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;

    public Action() {
    }

    public Action(int type) {
        this.type = type;
        this.data = new byte[0];
    }

    // ---------------------------------------------------------------- wire

    public final void write(DataOutputStream os) throws IOException {
        byte[] d = this.data == null ? new byte[0] : this.data;
        os.writeShort(this.type);
        os.writeInt(d.length);
        os.write(d);
    }

    public static Action read(DataInputStream is) throws IOException {
        Action a = new Action();
        a.type = is.readShort();
        int len = is.readInt();
        a.data = new byte[len < 0 ? 0 : len];
        is.readFully(a.data);
        try {
            a.payload = decode(a.type, a.data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return a;
    }

    /** The payload object of the reply types whose handlers take an object. */
    static Object decode(int type, byte[] d) throws IOException {
        return decode(type, d, new DataInputStream(new ByteArrayInputStream(d)));
    }

    /** The same, read on from in (a player's view reads its skills and slots in the layouts of 25 and 88). */
    private static Object decode(int type, byte[] d, DataInputStream in) throws IOException {
        switch (type) {
            case R_SESSION:
            case R_NOTICE:
                return in.readUTF();
            case R_STATE:
                return new Object[] {new Integer(in.readByte()), in.readUTF()};
            case R_SERVERS: {
                String[] list = new String[in.readShort()];
                for (int k = 0; k < list.length; k++) {
                    list[k] = in.readUTF();
                }
                return list;
            }
            case R_ROLES:
            case R_ROLES_CHANGED: {
                Vector roles = new Vector();
                for (int k = in.readByte(); k > 0; k--) {
                    byte[] b = new byte[in.readShort()];
                    in.readFully(b);
                    Player p = new Player();
                    p.loadFromBytes(b);
                    roles.addElement(p);
                }
                return roles;
            }
            case R_RESOURCE: {
                String name = in.readUTF();
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return new Object[] {name, b};
            }
            case R_MAP:
                return Camera.read(in);
            case R_NPCS: {
                Vector npcs = new Vector();
                for (int k = in.readShort(); k > 0; k--) {
                    Npc n = new Npc();
                    n.id = in.readInt();
                    n.name = in.readUTF();
                    n.fileName = in.readUTF();
                    n.kind = in.readByte();
                    n.role = in.readByte();
                    // the header of its talk menu (role 7)
                    n.portrait = n.name;
                    n.level = in.readByte();
                    n.x = in.readShort();
                    n.y = in.readShort();
                    n.setDirection(in.readByte());
                    n.skillIds = new short[in.readByte()];
                    for (int j = 0; j < n.skillIds.length; j++) {
                        n.skillIds[j] = in.readShort();
                    }
                    n.respawnSeconds = in.readShort();
                    npcs.addElement(n);
                }
                return npcs;
            }
            case R_POSITION:
                return new short[] {in.readShort(), in.readShort()};
            case R_ACTORS: {
                // the other players of the map
                Vector actors = new Vector();
                for (int k = in.readShort(); k > 0; k--) {
                    Actor2 m = new Actor2();
                    m.id = in.readInt();
                    m.name = in.readUTF();
                    m.level = in.readByte();
                    m.appearanceBits = new byte[in.readByte()];
                    in.readFully(m.appearanceBits);
                    m.initLook();
                    m.resetAnimation();
                    m.x = in.readShort();
                    m.y = in.readShort();
                    m.leaderId = in.readInt();
                    m.stateFlags = in.readByte();
                    actors.addElement(m);
                }
                return actors;
            }
            case R_CONTACTS: {
                Object[] page = {new Byte(in.readByte()), new Byte(in.readByte()), new Byte(in.readByte()), new Vector()};
                for (int k = in.readByte(); k > 0; k--) {
                    Actor2 m = new Actor2();
                    m.id = in.readInt();
                    m.name = in.readUTF();
                    m.level = in.readByte();
                    m.status = in.readByte();
                    ((Vector) page[3]).addElement(m);
                }
                return page;
            }
            case R_QUESTS: {
                QuestInfo[] quests = new QuestInfo[in.readByte()];
                for (int k = 0; k < quests.length; k++) {
                    quests[k] = QuestInfo.read(in);
                }
                return quests;
            }
            case R_SKILLS: {
                Vector skills = new Vector();
                for (int k = in.readByte(); k > 0; k--) {
                    skills.addElement(Channel.read(in));
                }
                return skills;
            }
            case R_CHAT: {
                ChatMessage m = ChatMessage.create(in.readByte(), "", 0, "", (byte) 0);
                m.senderId = in.readInt();
                m.senderName = in.readUTF();
                m.text = in.readUTF();
                // then, when the line links items, pets or quests: byte n; n x (byte kind; int key; UTF name)
                int n = in.available() > 0 ? in.readByte() : 0;
                if (n > 0) {
                    m.attachments = new int[n][];
                    m.attachmentNames = new String[n];
                    for (int k = 0; k < n; k++) {
                        m.attachments[k] = new int[] {in.readByte(), in.readInt()};
                        m.attachmentNames[k] = in.readUTF();
                    }
                }
                return m;
            }
            case R_DIALOG: {
                Object[] dialog = {new Short(in.readShort()), in.readUTF(), new String[in.readByte()]};
                String[] labels = (String[]) dialog[2];
                for (int k = 0; k < labels.length; k++) {
                    labels[k] = in.readUTF();
                }
                return dialog;
            }
            case R_SHOP:
                return new Object[] {new Integer(in.readInt()), new Short(in.readShort()), readSlots(in)};
            case R_ORDERS: {
                Object[] page = {new Byte(in.readByte()), new Integer(in.readInt()), new Integer(in.readInt()),
                        new Order[in.readByte()]};
                Order[] orders = (Order[]) page[3];
                for (int k = 0; k < orders.length; k++) {
                    orders[k] = Order.read(in);
                }
                return page;
            }
            case R_STALL: {
                Object[] stall = {new Integer(in.readInt()), new Short(in.readShort()), new ItemSlot[32], new Vector()};
                for (int k = in.readByte(); k > 0; k--) {
                    Listing l = new Listing();
                    l.itemId = in.readInt();
                    l.index = in.readByte();
                    l.slot = in.readShort();
                    l.count = in.readShort();
                    l.goldCost = in.readInt();
                    l.levelCost = in.readInt();
                    l.moneyCost = in.readInt();
                    ((ItemSlot[]) stall[2])[l.index] = ItemSlot.read(in);
                    // the stall view and the buyer's money checks read the prices from the cell's item
                    ItemSlot cell = ((ItemSlot[]) stall[2])[l.index];
                    cell.item.goldCost = l.goldCost;
                    cell.item.levelCost = l.levelCost;
                    cell.item.moneyCost = l.moneyCost;
                    ((Vector) stall[3]).addElement(l);
                }
                return stall;
            }
            case R_BAG: {
                short[] slots = new short[in.readShort()];
                ItemSlot[] items = new ItemSlot[slots.length];
                for (int k = 0; k < slots.length; k++) {
                    slots[k] = in.readShort();
                    items[k] = in.readBoolean() ? ItemSlot.read(in) : null;
                }
                return new Object[] {slots, items};
            }
            case 110:
                return ChannelGroup.read(in);
            case 73: {
                // short n, the record (n bytes); the player's skills (as R_SKILLS); its worn and pet slots (as R_BAG)
                Player p = new Player();
                byte[] b = new byte[in.readShort()];
                in.readFully(b);
                p.loadFromBytes(b);
                p.knownSkills = (Vector) decode(R_SKILLS, d, in);
                Object[] bag = (Object[]) decode(R_BAG, d, in);
                for (int k = 0; k < ((short[]) bag[0]).length; k++) {
                    p.setSlotItem(((ItemSlot[]) bag[1])[k], ((short[]) bag[0])[k]);
                }
                return p;
            }
            case 90: {
                MailListScreen page = new MailListScreen((byte) 0);
                page.totalCount = in.readShort();
                page.offset = in.readShort();
                page.pageCount = in.readByte();
                for (int k = 0; k < page.pageCount; k++) {
                    page.addMail(PlayerProfile.readCompact(in));
                }
                return page;
            }
            case 91:
                return PlayerProfile.readFull(in);
            case 94:
            case 104:
            case 105:
                return new Integer(in.readInt());
            case 119:
                return new Object[] {new Short(in.readShort()), in.readUTF()};
            case 131:
            case 134:
                return GuildInfo.readFull(in);
        }
        return null;
    }

    /** short count, count x (boolean present, ItemSlot.read): the goods of a shop. */
    private static ItemSlot[] readSlots(DataInputStream in) throws IOException {
        ItemSlot[] slots = new ItemSlot[in.readShort()];
        for (int k = 0; k < slots.length; k++) {
            slots[k] = in.readBoolean() ? ItemSlot.read(in) : null;
        }
        return slots;
    }

    public final boolean isLocal() {
        return this.local != 0;
    }

    // ---------------------------------------------------------------- builder

    static Action req(int type) {
        Action a = new Action(type);
        a.bytes = new ByteArrayOutputStream();
        a.out = new DataOutputStream(a.bytes);
        return a;
    }

    final Action b(int v) {
        try { out.writeByte(v); } catch (IOException e) { }
        return this;
    }

    final Action s(int v) {
        try { out.writeShort(v); } catch (IOException e) { }
        return this;
    }

    final Action i(int v) {
        try { out.writeInt(v); } catch (IOException e) { }
        return this;
    }

    final Action l(long v) {
        try { out.writeLong(v); } catch (IOException e) { }
        return this;
    }

    final Action u(String v) {
        try { out.writeUTF(v == null ? "" : v); } catch (IOException e) { }
        return this;
    }

    final Action raw(byte[] v) {
        try {
            if (v == null) {
                out.writeInt(0);
            } else {
                out.writeInt(v.length);
                out.write(v);
            }
        } catch (IOException e) { }
        return this;
    }

    final Action done() {
        this.data = bytes.toByteArray();
        this.bytes = null;
        this.out = null;
        return this;
    }

    // ---------------------------------------------------------------- local

    /** A local state request (GameCanvas.sendCommand), read back by GameContext.pollState. */
    public static Action simple(int state) {
        Action a = new Action(state);
        a.local = KIND_STATE;
        return a;
    }

    /** Navigator's state events: 6 = back to the server list, 127 = disconnected. */
    public static Action ofType(byte state) {
        return simple(state);
    }

    // ---------------------------------------------------------------- account and session

    public static Action serverList(String account, String password) {
        return req(SERVER_LIST).u(account).u(password).done();
    }

    public static Action enterGame(int playerId) {
        return req(ENTER_GAME).i(playerId).done();
    }

    public static Action resource(String name) {
        return req(RESOURCE).u(name).done();
    }

    public static Action login(String account, String password, String extra) {
        return req(LOGIN).u(account).u(password).u(extra).u(GameContext.version).done();
    }

    public static Action register(String account, String password, String extra, boolean flag) {
        return req(REGISTER).u(account).u(password).u(extra).b(flag ? 1 : 0).done();
    }

    public static Action activate(String account, String password, String extra) {
        return req(ACTIVATE).u(account).u(password).u(extra).u(GameContext.activationCode).done();
    }

    /** Quick registration; the quick account id is sent when there is one. */
    public static Action quickRegister(boolean haveQuickId) {
        return req(QUICK_REGISTER).b(haveQuickId ? 1 : 0).u(haveQuickId ? GameContext.quickAccountId : "").done();
    }

    /** Delete a character. */
    public static Action deleteRole(int playerId) {
        return req(DELETE_ROLE).i(playerId).done();
    }

    public static Action mapReady() {
        return req(MAP_READY).done();
    }

    public static Action setting(int key, byte value) {
        return req(SETTING).b(key).b(value).done();
    }

    public static Action openMain() {
        return req(OPEN_MAIN).done();
    }

    public static Action setSecurityCode(String code) {
        return req(SECURITY_CODE).u(code).done();
    }

    public static Action signName(String text) {
        return req(SIGN_NAME).u(text).done();
    }

    public static Action exchangeCurrency(byte kind, int amount) {
        return req(EXCHANGE).b(kind).i(amount).done();
    }

    public static Action bindAccount(byte kind, String value) {
        return req(BIND).b(kind).u(value).done();
    }

    public static Action requestBuyback(String code) {
        return req(BUYBACK_CODE).u(code).done();
    }

    public static Action setLockCode(String code) {
        return req(LOCK_CODE).u(code).done();
    }

    public static Action setLockCodeMode(String code, byte mode) {
        return req(LOCK_MODE).u(code).b(mode).done();
    }

    public static Action changeLock(String oldCode, String changeCode, String newCode) {
        return req(CHANGE_LOCK).u(oldCode).u(changeCode).u(newCode).done();
    }

    public static Action requestActivity() {
        return req(ACTIVITY).done();
    }

    public static Action requestList(int id) {
        return req(REFRESH).i(id).done();
    }

    public static Action requestTopUp() {
        return req(TOP_UP).done();
    }

    public static Action resetSettings() {
        return req(RESET_SETTINGS).done();
    }

    public static Action useMallItem(short tab, byte a, byte b) {
        return req(MALL).s(tab).b(a).b(b).done();
    }

    // ---------------------------------------------------------------- map

    /** A walk to a tile, stepped from Player.messageQueue (the position goes out with syncPlayer). */
    public static Action moveTo(int actorId, int x, int y, int entityType) {
        Action a = new Action(MOVE);
        a.local = KIND_STEP;
        a.actorIndex = actorId;
        a.args = new Object[] {new Integer(x), new Integer(y), new Integer(entityType)};
        return a;
    }

    public static Action syncPlayer(Player p) {
        return req(MOVE).i(p.id).s(p.tileX()).s(p.tileY()).b(p.entityType).done();
    }

    public static Action interact(int npcId) {
        return req(INTERACT).i(npcId).done();
    }

    public static Action encounter(byte kind, int templateId, byte level) {
        return req(ENCOUNTER).b(kind).i(templateId).b(level).done();
    }

    /** (16, 1): cancel the current action. */
    public static Action cancelAction(byte what, byte arg) {
        return req(CANCEL_ACTION).b(what).b(arg).done();
    }

    public static Action viewPlayer(int playerId) {
        return req(VIEW_PLAYER).i(playerId).done();
    }

    // ---------------------------------------------------------------- answers to server dialogs

    public static Action forCode(int id) {
        return req(ANSWER_CODE).i(id).done();
    }

    public static Action forBack() {
        return req(ANSWER_BACK).done();
    }

    public static Action forPet(int petId, byte accepted) {
        return req(ANSWER_PET).i(petId).b(accepted).done();
    }

    public static Action forData(byte[] payload) {
        return req(ANSWER_DATA).raw(payload).done();
    }

    public static Action forPetItem(byte mode, short petSlot, byte npcId) {
        return req(PET_REST).b(mode).s(petSlot).b(npcId).done();
    }

    // ---------------------------------------------------------------- items

    /** Use the item in a bag slot on a target (-1 = the character). */
    public static Action useItem(int target, short slot, int zero) {
        return req(USE_ITEM).i(target).s(slot).i(zero).done();
    }

    /** Move an item: mode 1 swap, 2 unequip to bag, 3 equip into an empty slot. */
    public static Action moveItem(short target, short source, byte mode) {
        return req(MOVE_ITEM).s(target).s(source).b(mode).done();
    }

    public static Action createUseItem(int petId, short slot, int zero) {
        return req(USE_ITEM).i(petId).s(slot).i(zero).done();
    }

    public static Action createEquip(int petId, int removedId, short slotType, int newId, short bagIndex) {
        return req(PET_EQUIP).i(petId).i(removedId).s(slotType).i(newId).s(bagIndex).done();
    }

    public static Action tidyBag(byte page) {
        return req(TIDY_BAG).b(page).done();
    }

    public static Action identify(short itemSlot, short identifierSlot) {
        return req(IDENTIFY).s(itemSlot).s(identifierSlot).done();
    }

    public static Action discard(short slot, int count) {
        return req(DISCARD).s(slot).i(count).done();
    }

    public static Action repair(short slot) {
        return req(REPAIR).s(slot).done();
    }

    // ---------------------------------------------------------------- team, guild, contacts

    /** Leave the group (player id, self id). */
    public static Action leaveTeam(int playerId, int selfId) {
        return req(LEAVE_TEAM).i(playerId).i(selfId).done();
    }

    /** Turn in a quest with the chosen optional reward (-1 = none). */
    public static Action turnInQuest(int questId, int reward) {
        return req(TURN_IN_QUEST).i(questId).i(reward).done();
    }

    public static Action follow(int leaderId, byte start) {
        return req(FOLLOW).i(leaderId).b(start).done();
    }

    public static Action disbandTeam(int teamId) {
        return req(DISBAND_TEAM).i(teamId).done();
    }

    /** Confirm dissolving the guild. */
    public static Action dissolveGuild(int selfId, byte arg) {
        return req(DISSOLVE_GUILD).i(selfId).b(arg).done();
    }

    /** Toward another player: 1 PK, 2 duel, 3 remove from the team, 4 ask for help, 5 and 6 as the menus send. */
    public static Action playerAction(byte kind, int playerId) {
        return req(PLAYER_ACTION).b(kind).i(playerId).done();
    }

    /** Guild: 1 join (at an NPC or from the menu), 2 leave, 3 withdraw the application, 4 build (arg = building). */
    public static Action guildAction(byte kind, byte arg, int npcId) {
        return req(GUILD_ACTION).b(kind).b(arg).i(npcId).done();
    }

    public static Action createGuild(String name) {
        return req(CREATE_GUILD).u(name).done();
    }

    public static Action relation(byte kind, int playerId, String name) {
        return req(RELATION).b(kind).i(playerId).u(name).done();
    }

    public static Action removeContact(byte kind, int playerId) {
        return req(REMOVE_RELATION).b(kind).i(playerId).done();
    }

    public static Action requestContacts(byte kind, byte offset, byte count) {
        return req(CONTACTS).b(kind).b(offset).b(count).done();
    }

    public static Action invite(int targetId) {
        return req(TEAM_INVITE).i(targetId).done();
    }

    public static Action inviteToParty(int targetId) {
        return invite(targetId);
    }

    public static Action inviteToTeam(int targetId) {
        return invite(targetId);
    }

    public static Action requestJoinParty(int targetId) {
        return req(TEAM_JOIN).i(targetId).done();
    }

    public static Action requestJoinTeam(int targetId) {
        return requestJoinParty(targetId);
    }

    public static Action setRank(int memberId, byte rank) {
        return req(GUILD_RANK).i(memberId).b(rank).done();
    }

    public static Action requestMembers(int guildId, short offset, byte count, byte mode) {
        return req(GUILD_MEMBERS).i(guildId).s(offset).b(count).b(mode).done();
    }

    public static Action reply(int candidateId, byte accept, String text) {
        return req(GUILD_REPLY).i(candidateId).b(accept).u(text).done();
    }

    /** Donate currency (or an item slot and count) to the guild storehouse. */
    public static Action donate(int gold, int silver, int copper, int slot, int count) {
        return req(GUILD_DONATE).i(gold).i(silver).i(copper).i(slot).i(count).done();
    }

    // ---------------------------------------------------------------- pets

    public static Action renamePet(short petSlot, String name) {
        return req(PET_RENAME).s(petSlot).u(name).done();
    }

    public static Action releasePet(short petSlot, short to, byte mode) {
        return req(PET_RELEASE).s(petSlot).s(to).b(mode).done();
    }

    public static Action deployPet(short slot) {
        return req(PET_DEPLOY).s(slot).done();
    }

    // ---------------------------------------------------------------- chat and mail

    public static Action fromAttachment(byte kind, int key) {
        return req(ATTACHMENT).b(kind).i(key).done();
    }

    public static Action chat(ChatMessage m) {
        return req(CHAT).b(m.channel).u(m.text).i(m.targetId).u(m.targetName).b(m.useFlag).done();
    }

    public static Action viewMail(int mailId) {
        return req(MAIL_VIEW).i(mailId).done();
    }

    public static Action deleteMail(int mailId) {
        return req(MAIL_DELETE).i(mailId).done();
    }

    public static Action listMail(byte box, short offset, byte count) {
        return req(MAIL_LIST).b(box).s(offset).b(count).done();
    }

    // ---- requests of the screens (CharacterCreator, AssetScreen, ...) ----
    public static final short CREATE_ROLE = 140, ADD_POINTS = 141, GEM = 142, REFINE = 143,
            SHORTCUT = 144, PET_ENHANCE = 145, MAIL_TAKE = 146;

    /** New character: name, gender (0 male), faction (1..), hair style, hair colour. Reply 5/19. */
    public static Action createCharacter(String name, byte gender, byte faction, byte hairStyle, byte hairColor) {
        return req(CREATE_ROLE).u(name).b(gender).b(faction).b(hairStyle).b(hairColor).done();
    }

    /** Points added on AssetScreen page 0 (force, physique, wisdom, agility) or 1 (attack, defense, hit, dodge, crit). */
    public static Action addPoints(byte page, short[] add) {
        Action a = req(ADD_POINTS).b(page).b(add.length);
        for (int k = 0; k < add.length; k++) {
            a.s(add[k]);
        }
        return a.done();
    }

    public static Action inlayGem(short equipSlot, short gemSlot) {
        return req(GEM).s(equipSlot).s(gemSlot).done();
    }

    public static Action refine(short slot) {
        return req(REFINE).s(slot).done();
    }

    /** Shortcut key (0-4) of the player (unit 0) or the active pet (1): kind 0 none, 1 skill, 2 item; id skill id / item id. */
    public static Action setShortcut(byte unit, byte key, byte kind, short id) {
        return req(SHORTCUT).b(unit).b(key).b(kind).s(id).done();
    }

    public static Action petEnhance(short petSlot, short bagSlot) {
        return req(PET_ENHANCE).s(petSlot).s(bagSlot).done();
    }

    /** Take a mail's attachments (and pay its fee). */
    public static Action takeMail(int mailId) {
        return req(MAIL_TAKE).i(mailId).done();
    }

    /**
     * Send a mail: recipient id and name, subject, body, gift gold/silver/copper,
     * fee gold/silver/copper, then three (short bag slot or -1, byte count) attachments.
     */
    public static Action forMail(PlayerProfile m) {
        Action a = req(SEND_MAIL).i(m.level).u(m.title).u(m.description).u(m.guildName)
                .i(m.giftGold).i(m.giftSilver).i(m.giftCopper).i(m.feeGold).i(m.feeSilver).i(m.feeCopper);
        for (int k = 0; k < 3; k++) {
            a.s(m.itemSlots[k]).b(m.itemCounts[k]);
        }
        return a.done();
    }

    public static Action sendMail(PlayerProfile m) {
        return forMail(m);
    }

    // ---------------------------------------------------------------- market, stall, shop

    public static Action search(byte mode, byte ratingMin, byte ratingMax, byte quality, int zero,
            byte typeCode, byte bodyPart, byte weapon, String keyword, int ownerId, int offset,
            byte pageSize, byte sort) {
        return req(ORDER_SEARCH).b(mode).b(ratingMin).b(ratingMax).b(quality).i(zero).b(typeCode)
                .b(bodyPart).b(weapon).u(keyword).i(ownerId).i(offset).b(pageSize).b(sort).done();
    }

    public static Action viewOrder(int orderId, byte type) {
        return req(ORDER_VIEW).i(orderId).b(type).done();
    }

    public static Action buy(int orderId) {
        return req(ORDER_BUY).i(orderId).done();
    }

    public static Action cancelOrder(int orderId, byte type) {
        return req(ORDER_CANCEL).i(orderId).b(type).done();
    }

    public static Action setQuantity(int orderId, short count) {
        return req(ORDER_SUPPLY).i(orderId).s(count).done();
    }

    /** Open the own stall: name, short count, count x listing (int itemId, byte index, short slot, short count, int goldCost, int levelCost, int moneyCost). */
    public static Action openStall(String name, Vector listings, Vector other) {
        Action a = req(STALL_OPEN).u(name).s(listings.size());
        for (int k = 0; k < listings.size(); k++) {
            writeListing(a, (Listing) listings.elementAt(k));
        }
        return a.done();
    }

    /** Buy one listing from another player's stall. */
    public static Action buyFromStall(int ownerId, short stallId, Listing listing) {
        return writeListing(req(STALL_BUY).i(ownerId).s(stallId), listing).done();
    }

    private static Action writeListing(Action a, Listing l) {
        return a.i(l.itemId).b(l.index).s(l.slot).s(l.count).i(l.goldCost).i(l.levelCost).i(l.moneyCost);
    }

    public static Action shopBuy(short shopType, int itemId, byte count, short slot, byte shopId) {
        return req(SHOP_BUY).s(shopType).b(shopId).i(itemId).s(slot).b(count).done();
    }

    public static Action shopSell(short shopType, byte shopId, int itemId, short slot, byte count) {
        return req(SHOP_SELL).s(shopType).b(shopId).i(itemId).s(slot).b(count).done();
    }

    // ---------------------------------------------------------------- battle requests

    public static Action skillRequest(short skillId, byte target) {
        return req(SKILL).s(skillId).b(target).done();
    }

    public static Action itemRequest(short slot, byte target) {
        return req(ITEM).s(slot).b(target).done();
    }

    public static Action captureRequest(byte target) {
        return req(CAPTURE).b(target).done();
    }

    public static Action summonRequest(short petSlot) {
        return req(SUMMON).s(petSlot).done();
    }

    public static Action chatRequest(byte slot, String text) {
        return req(BATTLE_CHAT).b(slot).u(text).done();
    }

    public static Action autoToggle(int id, byte on) {
        return req(AUTO_BATTLE).i(id).b(on).done();
    }

    // ---------------------------------------------------------------- battle events (local)

    /** Event types of the battle timeline. 33 = skill cast, 34 = item use, 36 = flee, 114 = capture, 117 = summon. */
    public static final short EV_SKILL = 33, EV_ITEM = 34, EV_FLEE = 36, EV_CAPTURE = 114, EV_SUMMON = 117,
            EV_SKIP = 200, EV_STATE = 201, EV_MOVE = 202, EV_SPEECH = 203, EV_STAT = 204, EV_BUFF = 205,
            EV_END = 206;

    static Action event(int type, int actor, int target, long t, Object[] args) {
        Action a = new Action(type);
        a.local = KIND_EVENT;
        a.actorIndex = actor;
        a.targetIndex = target;
        a.time = t;
        a.args = args;
        return a;
    }

    public static Action skillCast(byte slot, byte target, long t, Channel skill, Action[] results) {
        Action a = event(EV_SKILL, slot, target, t, new Object[] {skill});
        a.results = results;
        a.data = new byte[11];
        a.data[10] = skill == null ? 0 : (byte) skill.range;
        return a;
    }

    public static Action itemUse(byte slot, byte target, byte item, long t, Action[] results) {
        Action a = event(EV_ITEM, slot, target, t, null);
        a.results = results;
        return a;
    }

    public static Action summon(long t, byte ownerSlot, byte petSlot, int petId, String name, int modelId,
            int speed, int hp, int mp, int maxHp, int maxMp) {
        return event(EV_SUMMON, ownerSlot, petSlot, t, new Object[] {new Integer(petId), name,
                new Integer(modelId), new Integer(speed), new Integer(hp), new Integer(mp),
                new Integer(maxHp), new Integer(maxMp)});
    }

    public static Action capture(long t, byte slot, byte target, byte success) {
        return event(EV_CAPTURE, slot, target, t, new Object[] {new Integer(success)});
    }

    public static Action flee(long t, byte slot, byte escaped) {
        return event(EV_FLEE, slot, -1, t, new Object[] {new Integer(escaped)});
    }

    public static Action skipTurn(byte slot, long t) {
        return event(EV_SKIP, slot, -1, t, null);
    }

    public static Action unitState(byte slot, byte state, byte arg) {
        return event(EV_STATE, slot, -1, 0, new Object[] {new Integer(state), new Integer(arg)});
    }

    public static Action moveTo(byte slot, short x, short y) {
        return event(EV_MOVE, slot, -1, 0, new Object[] {new Integer(x), new Integer(y)});
    }

    public static Action speech(byte slot, byte kind, String text) {
        return event(EV_SPEECH, slot, -1, 0, new Object[] {new Integer(kind), text});
    }

    /** Stat 1 = HP, 2 = MP; code 0 plain, 1 crit, 4 no-HP outcome, 32 resisted. */
    public static Action statChange(byte slot, byte stat, int delta, byte code) {
        return event(EV_STAT, slot, slot, 0, new Object[] {new Integer(stat), new Integer(delta), new Integer(code)});
    }

    /** Skill's form of statChange: it names the unit by id, shown at that unit's battle slot. */
    public static Action create(int id, byte stat, int delta, byte code) {
        Actor[] units = GameCanvas.battle == null ? null : GameCanvas.battle.unitCopies;
        int slot = -1;
        for (int k = 0; units != null && k < units.length; k++) {
            if (units[k] != null && units[k].id == id) {
                slot = units[k].slot;
            }
        }
        return statChange((byte) slot, stat, delta, code);
    }

    public static Action buffEvent(Actor unit, Skill buff, byte code) {
        return event(EV_BUFF, unit.slot, unit.slot, 0, new Object[] {buff, new Integer(code)});
    }

    public static Action endMarker() {
        return event(EV_END, -1, -1, 0, null);
    }

    /** The outcome of a battle closed before it finished: encounter id, seed, then the command log. */
    public static Action battleResult(BattleScreen battle) {
        // template; seed; result (0 lost or fled, 1 won, 2 draw, 3/4 error); monsters caught; the command log
        Action a = req(BATTLE_RESULT).i(battle.playerSide).l(battle.randomSeed).b(battle.battleResult).b(battle.captured);
        Vector log = battle.getOutbox();
        a.s(log.size());
        for (int k = 0; k < log.size(); k++) {
            Object[] e = (Object[]) log.elementAt(k);
            a.s(((Short) e[0]).shortValue()).raw((byte[]) e[1]);
        }
        // what the fight left the player and the pet beside him (BattleScreen.saveStats; -1: none, or server-run)
        Actor self = battle.autoBattle ? null : BattleScreen.getUnit(battle.unitCopies, GameContext.session.player.slot);
        Actor pet = self == null ? null : BattleScreen.getUnit(battle.unitCopies, self.slot < 10 ? self.slot + 1 : self.slot - 1);
        a.i(self == null ? -1 : self.hp).i(self == null ? -1 : self.mp).i(pet == null ? -1 : pet.hp).i(pet == null ? -1 : pet.mp);
        return a.done();
    }

    /** Runs a reply stored for later (battle.resultMessage): it goes through the dispatch. */
    public final void handle() {
        int state = GameContext.dispatchReply(this);
        if (state != 0) {
            GameContext.postAction(simple(state));
        }
    }

    // ---------------------------------------------------------------- playback

    private static int arg(Object[] args, int i) {
        return ((Integer) args[i]).intValue();
    }

    /** Plays one frame of a battle event on GameCanvas.battle; a wire action has nothing to play. */
    public void update() {
        BattleScreen b = GameCanvas.battle;
        if (this.local != KIND_EVENT || b == null) {
            this.finished = true;
            return;
        }
        int f = this.frame++;
        Actor unit = b.unitAtSlot(this.actorIndex);
        switch (this.type) {
            case EV_SKILL:
            case EV_ITEM:
                // The actor strikes, then its results (numbers, buffs) play until all are done.
                if (f == 0 && unit != null) {
                    unit.playActionOnce(this.type == EV_SKILL ? 2 : 3, 0, false);
                }
                if (f >= 6) {
                    this.finished = playAll(this.results) && b.effectsDone();
                    if (this.finished && unit != null && !unit.isDead()) {
                        unit.playAction(1, 0);
                    }
                }
                return;
            case EV_STAT:
                if (f == 0 && unit != null) {
                    int stat = arg(this.args, 0), delta = arg(this.args, 1), code = arg(this.args, 2);
                    if (code == 32) {
                        b.showStatusImage(this.actorIndex, b.resistImage);
                    } else if (code == 4) {
                        b.showStatusImage(this.actorIndex, b.immuneImage);
                    } else if (stat == 1 && delta == 0) {
                        b.showStatusImage(this.actorIndex, b.missImage);
                    } else if (stat == 1) {
                        unit.changeHp(delta);
                        b.showDamageNumber(delta, this.actorIndex, code == 1 ? 1 : 0);
                        b.markAllDead(new Actor[] {unit});
                    } else {
                        unit.changeMp(delta);
                    }
                }
                this.finished = f >= 4;
                return;
            case EV_SPEECH:
                if (unit != null) {
                    short[] at = b.slotPosition(this.actorIndex);
                    String[] lines = Draw.wrapText((String) this.args[1], Draw.font, GameCanvas.centerX);
                    b.addOverlay(MessageBox.createTip(lines, 40, Math.max(0, at[0] - GameCanvas.centerX / 2),
                            Math.max(0, at[1] - unit.height - lines.length * Draw.lineHeight - 8), GameCanvas.centerX,
                            lines.length * Draw.lineHeight, at[0], at[1] - unit.height));
                }
                break;
            case EV_STATE:
                // 4 = start running (away from the own edge), 2 = turn back, 0 = stand ready.
                if (unit != null) {
                    int state = arg(this.args, 0);
                    if (state == 0) {
                        unit.playAction(1, 0);
                    } else {
                        unit.setDirection((this.actorIndex < 10) == (state == 4) ? 2 : 3);
                        unit.playAction(4, 0);
                    }
                }
                break;
            case EV_MOVE:
                if (unit != null) {
                    int dx = arg(this.args, 0) - unit.x, dy = arg(this.args, 1) - unit.y;
                    unit.x += Math.max(-8, Math.min(8, dx));
                    unit.y += Math.max(-8, Math.min(8, dy));
                    if (dx != 0 || dy != 0) {
                        return;
                    }
                    if (unit.fled) {
                        b.setSlotHidden(this.actorIndex, true);
                    }
                }
                break;
            case EV_SUMMON: {
                // The pet of the owner's slot (beside it, as the battle places it) comes in.
                int slot = this.actorIndex < 10 ? this.actorIndex + 1 : this.actorIndex - 1;
                Actor pet = b.unitCopies[slot] == null ? null : b.unitCopies[slot].copy();
                if (pet != null) {
                    short[] at = b.slotPosition(slot);
                    pet.x = at[0];
                    pet.y = at[1];
                    BattleScreen.loadActorSprites(pet);
                    b.units[slot] = pet;
                    b.buildUnitFrames(pet);
                    b.setSlotHidden(slot, false);
                    pet.playAction(1, 0);
                }
                break;
            }
            case EV_CAPTURE:
                if (f == 0) {
                    if (arg(this.args, 0) == 1) {
                        b.captured++;
                        b.unitAtSlot(this.targetIndex).fled = true;
                        b.setSlotHidden(this.targetIndex, true);
                    } else {
                        b.showStatusImage(this.targetIndex, b.missImage);
                    }
                }
                this.finished = f >= 4;
                return;
            case EV_FLEE:
                if (f == 0) {
                    this.results = arg(this.args, 0) == 1 ? b.createEscapeEvents((byte) this.actorIndex)
                            : b.createFailedEscapeEvents((byte) this.actorIndex, this.time);
                }
                this.finished = playInTurn(this.results);
                return;
            case EV_END:
                // The result banner plays out before the battle is left.
                if (b.effectsDone() || f >= 60) {
                    b.exitRequested = true;
                    break;
                }
                return;
        }
        this.finished = true;
    }

    /** Plays every action side by side; true once all are finished. */
    private static boolean playAll(Action[] list) {
        boolean done = true;
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i] != null && !list[i].finished) {
                list[i].update();
                done &= list[i].finished;
            }
        }
        return done;
    }

    /** Plays the actions one after the other; true once the last is finished. */
    private static boolean playInTurn(Action[] list) {
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i] != null && !list[i].finished) {
                list[i].update();
                return i == list.length - 1 && list[i].finished;
            }
        }
        return true;
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * One frame of a scripted step of Player.messageQueue: a walk (moveTo) takes the player to the
     * middle of its tile; any other action is done at once.
     */
    public final void step() {
        Player p = GameContext.session.player;
        if (this.local != KIND_STEP || p == null) {
            this.finished = true;
            return;
        }
        int dx = arg(this.args, 0) * Camera.tileWidth + Camera.tileWidth / 2 - p.x;
        int dy = arg(this.args, 1) * Camera.tileHeight + Camera.tileHeight / 2 - p.y;
        if (dx == 0 && dy == 0) {
            p.setAction(0, false);
            this.finished = true;
            return;
        }
        p.setFacing(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 3 : 2) : (dy > 0 ? 0 : 1));
        p.setAction(1, false);
        p.x += Math.max(-p.moveSpeed, Math.min(p.moveSpeed, dx));
        p.y += Math.max(-p.moveSpeed, Math.min(p.moveSpeed, dy));
    }

    public final boolean isDone() {
        return this.finished;
    }
}
