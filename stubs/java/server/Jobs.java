package server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import server.GameServer.In;
import server.GameServer.Session;
import server.Out.Reply;
import server.World.Item;
import server.World.Role;
import server.World.Stack;

/**
 * Part of the game-server stand-in: the answers of the in-game jobs (NPC talk, quests, battle,
 * items, shop, stall, order market, chat, contacts, mail, team, guild, pets, skills, settings,
 * system menu, billing), each computed from the request and the in-memory world. A refusal is a
 * notice (reply 3), which the client shows without waking the request's listener.
 */
final class Jobs {
    // request codes (Action)
    static final int INTERACT = 12, ENCOUNTER = 13, CANCEL_ACTION = 14, SETTING = 15, BATTLE_RESULT = 16,
            AUTO_BATTLE = 17, BATTLE_CHAT = 18, VIEW_PLAYER = 20, RELATION = 21, REMOVE_RELATION = 22, CONTACTS = 23,
            SECURITY_CODE = 24, OPEN_MAIN = 25, ANSWER_CODE = 26, ANSWER_BACK = 27, ANSWER_PET = 28, ANSWER_DATA = 29,
            PET_REST = 30, USE_ITEM = 31, MOVE_ITEM = 32, SKILL = 33, ITEM = 34, PET_EQUIP = 35, FLEE = 36,
            DISSOLVE_GUILD = 37, TIDY_BAG = 38, IDENTIFY = 39, LEAVE_TEAM = 40, FOLLOW = 41, DISBAND_TEAM = 42,
            TURN_IN_QUEST = 43, SIGN_NAME = 44, EXCHANGE = 45, SEND_MAIL = 46, BIND = 47, BUYBACK_CODE = 48,
            LOCK_CODE = 49, ACTIVITY = 50, REFRESH = 51, TOP_UP = 52, RESET_SETTINGS = 53, MALL = 54, LOCK_MODE = 55,
            CHANGE_LOCK = 56, REPAIR = 57, ORDER_SEARCH = 58, ORDER_VIEW = 59, ORDER_BUY = 60, ORDER_CANCEL = 61,
            ORDER_SUPPLY = 62, STALL_OPEN = 63, STALL_BUY = 64, SHOP_BUY = 65, SHOP_SELL = 66, GUILD_DONATE = 67,
            GUILD_INVITE = 68, GUILD_RANK = 69, GUILD_MEMBERS = 70, GUILD_REPLY = 71, TEAM_INVITE = 72, TEAM_JOIN = 73,
            PET_RENAME = 74, PET_RELEASE = 75, PET_DEPLOY = 76, ATTACHMENT = 77, MAIL_VIEW = 78, MAIL_DELETE = 79,
            MAIL_LIST = 80, CHAT = 81, PLAYER_ACTION = 83, GUILD_ACTION = 84, DISCARD = 85, CREATE_GUILD = 86,
            CAPTURE = 114, SUMMON = 117, ADD_POINTS = 141, GEM = 142, REFINE = 143, SHORTCUT = 144, PET_ENHANCE = 145,
            MAIL_TAKE = 146;
    // reply types read by the screens (Action.decode / the listeners' handleEvent)
    static final int R_VIEW_PLAYER = 73, R_MAIL_PAGE = 90, R_MAIL = 91, R_MAIL_GONE = 94, R_OWN_STALL = 100,
            R_ORDER_CANCELLED = 104, R_ORDER_GONE = 105, R_ORDER = 108, R_PET_INFO = 110, R_PET_NAME = 119,
            R_GUILD_MEMBERS = 128, R_GUILD_MEMBER = 129, R_GUILD = 134;
    /**
     * The monster group of an encounter template (GameContext.unitGroups / findUnits), which no
     * reply of the client fills yet. Layout chosen here: short templateId; byte n; n x ChannelGroup.read.
     */
    static final int R_UNITS = 33;

    static final String[] CHANNELS = {"H\u1ec7 th\u1ed1ng", "L\u00e2n c\u1eadn", "Th\u1ebf gi\u1edbi", "Bang ph\u00e1i", "M\u00f4n ph\u00e1i",
            "\u0110\u1ed9i ng\u0169", "Ri\u00eang t\u01b0"};

    // ---------------------------------------------------------------- the world of the jobs

    /** A pet (ChannelGroup.read layout). */
    static final class Pet {
        static int nextId = 5001;
        final int id = nextId++;
        String name;
        int model, grade, level = 1, rating = 1, tired, hp, mp, maxHp, maxMp, exp, maxExp = 50;
        int str = 6, intel = 4, agi = 5, phy = 6, speed = 8;
        final Stack[] equip = new Stack[3];

        Pet(String name, int model, int level) {
            this.name = name;
            this.model = model;
            this.level = level;
            this.maxHp = this.hp = 80 + level * 20;
            this.maxMp = this.mp = 30 + level * 5;
        }

        Out write(Out o) {
            o.i(id).u(name).s(model).b(grade).b(level).s(rating).b(tired).i(hp).i(mp).i(maxHp).i(maxMp).i(exp).i(maxExp)
                    .s(str).s(intel).s(agi).s(phy).s(speed).i(20).b(1);
            skill(o, 3, "C\u1eafn x\u00e9", "C\u1eafn m\u1ea1nh m\u1ed9t m\u1ee5c ti\u00eau", 3, level, 8, 4, 1, 12 + level * 2);
            return o.b(0);
        }
    }

    /** Channel.read: a skill. */
    static Out skill(Out o, int id, String name, String text, int type, int level, int icon, int mp, int range, int power) {
        return o.s(id).u(name).u(text).b(type).b(level).s(icon).i(mp).b(range).b(1).b(0).b(0).i(power).i(-1).b(0).b(0);
    }

    static final class Guild {
        final int id;
        final String name;
        int leaderId, score, gold, silver, copper;
        String motto = "";
        /** member role id -> rank (3 leader, 2 deputy, 1 member) */
        final Map<Integer, Integer> members = new LinkedHashMap<>();
        final List<Integer> candidates = new ArrayList<>();
        /** building -> level; donated item id -> count */
        final Map<Integer, Integer> buildings = new TreeMap<>(), donated = new TreeMap<>();

        Guild(int id, String name, int leaderId) {
            this.id = id;
            this.name = name;
            this.leaderId = leaderId;
            members.put(leaderId, 3);
        }
    }

    static final Map<Integer, Guild> guilds = new TreeMap<>();
    private static int nextGuild = 1;

    static final class Mail {
        final int id = nextMail++;
        int fromId, toId, box;
        String from, to, subject, body;
        long time = System.currentTimeMillis();
        boolean read;
        final int[] gift = new int[3], fee = new int[3];
        final List<Stack> items = new ArrayList<>();

        /** PlayerProfile.type: 1000 for a mail from the system (fromId 0), which has no reply (isNoReply). */
        int type() {
            return fromId == 0 ? 1000 : items.isEmpty() ? 0 : 1;
        }
    }

    static final List<Mail> mails = new ArrayList<>();
    private static int nextMail = 1;

    static final class Order {
        final int id = nextOrder++;
        final int type;
        int quantity, gold, silver, copper, ownerId;
        String owner;
        final Item item;

        Order(int type, Item item, int quantity, int copper, int ownerId, String owner) {
            this.type = type;
            this.item = item;
            this.quantity = quantity;
            this.copper = copper;
            this.ownerId = ownerId;
            this.owner = owner;
        }

        /** Order.read: int id; byte type; short quantity; int gold, silver, copper; short len; item; int ownerId; UTF name. */
        Out write(Out o) {
            byte[] it = item.write(new Out(), null).done();
            return o.i(id).b(type).s(quantity).i(gold).i(silver).i(copper).s(it.length).raw(it).i(ownerId).u(owner);
        }
    }

    static final List<Order> orders = new ArrayList<>();
    private static int nextOrder = 1;

    static final class Quest {
        final int id, giver, turnIn, minLevel, exp, gold, coin, objType, target, required;
        final String title, intro, content, goal;
        final int[][] rewards, options;

        Quest(int id, String title, int giver, int turnIn, int minLevel, String intro, String content, int objType,
                int target, int required, String goal, int exp, int gold, int coin, int[][] rewards, int[][] options) {
            this.id = id;
            this.title = title;
            this.giver = giver;
            this.turnIn = turnIn;
            this.minLevel = minLevel;
            this.intro = intro;
            this.content = content;
            this.objType = objType;
            this.target = target;
            this.required = required;
            this.goal = goal;
            this.exp = exp;
            this.gold = gold;
            this.coin = coin;
            this.rewards = rewards;
            this.options = options;
        }
    }

    static final Map<Integer, Quest> quests = new LinkedHashMap<>();
    /** Monster groups (Npc.skillIds): {exp, copper, drop item, drop count, capturable model (0 = no)}. */
    static final Map<Integer, int[]> groups = new TreeMap<>();

    static {
        quests.put(1, new Quest(1, "Tr\u1eeb h\u1ea1i s\u00f3i x\u00e1m", 11, 11, 1,
                "S\u00f3i x\u00e1m trong R\u1eebng Tr\u00fac \u0111ang qu\u1ea5y ph\u00e1 d\u00e2n l\u00e0ng.",
                "H\u00e3y \u0111\u1ebfn R\u1eebng Tr\u00fac (\u0111i v\u1ec1 ph\u00eda \u0111\u00f4ng) \u0111\u00e1nh b\u1ea1i 3 b\u1ea7y s\u00f3i x\u00e1m.",
                2, 1, 3, "\u0110\u00e1nh b\u1ea1i s\u00f3i x\u00e1m", 60, 0, 200, new int[][] {{1, 3}}, null));
        quests.put(2, new Quest(2, "Da s\u00f3i", 11, 11, 1,
                "Tr\u01b0\u1edfng l\u00e0ng c\u1ea7n da s\u00f3i \u0111\u1ec3 may \u00e1o \u1ea5m.",
                "Mang v\u1ec1 2 t\u1ea5m da s\u00f3i.", 7, 20, 2, "Da s\u00f3i", 80, 0, 100, null, new int[][] {{13, 1}, {14, 1}}));
        quests.put(3, new Quest(3, "Th\u0103m Ch\u1ee7 Ti\u1ec7m", 11, 12, 1,
                "Ch\u1ee7 ti\u1ec7m c\u00f3 h\u00e0ng m\u1edbi v\u1ec1.", "H\u00e3y n\u00f3i chuy\u1ec7n v\u1edbi Ch\u1ee7 Ti\u1ec7m.",
                3, 12, 1, "N\u00f3i chuy\u1ec7n v\u1edbi Ch\u1ee7 Ti\u1ec7m", 30, 0, 50, null, null));
        // the new player's guide quest (Player.checkNotices): wear the wooden sword (objType 4: progress 1 once
        // worn); turned in at the elder, its experience takes a new player to level 2 (the point notice)
        quests.put(8, new Quest(8, "Trang b\u1ecb m\u1edbi", 11, 11, 1, "Tr\u01b0\u1edfng l\u00e0ng t\u1eb7ng b\u1ea1n Ki\u1ebfm g\u1ed7.",
                "H\u00e3y trang b\u1ecb Ki\u1ebfm g\u1ed7.", 4, 10, 1, "Trang b\u1ecb Ki\u1ebfm g\u1ed7", 100, 0, 50, null, null));
        groups.put(1, new int[] {25, 30, 20, 1, 2});
        groups.put(2, new int[] {40, 50, 22, 1, 0});
        orders.add(new Order(1, World.item(3), 20, 90, 0, "Th\u01b0\u01a1ng Nh\u00e2n"));
        orders.add(new Order(1, World.item(21), 5, 320, 0, "Th\u01b0\u01a1ng Nh\u00e2n"));
        orders.add(new Order(1, World.item(14), 2, 550, 0, "Th\u01b0\u01a1ng Nh\u00e2n"));
        orders.add(new Order(2, World.item(20), 30, 18, 0, "Th\u1ee3 May"));
        orders.add(new Order(2, World.item(22), 20, 30, 0, "\u0110\u1ea7u B\u1ebfp"));
    }

    // ---------------------------------------------------------------- helpers

    static Session online(int roleId) {
        for (Session s : GameServer.sessions.values()) {
            if (s.role != null && s.role.id == roleId) {
                return s;
            }
        }
        return null;
    }

    /** Queues a reply for another player; it goes out with that player's next request. */
    /** Queues "this record changed" for another player: the current record goes out when it is delivered. */
    static void pushPlayer(int roleId) {
        push(roleId, GameServer.R_PLAYER, new Out());
    }

    /** Queues "these bag slots changed" for another player. */
    static void pushBag(int roleId, int... slots) {
        Out o = new Out();
        for (int s : slots) {
            o.s(s);
        }
        push(roleId, GameServer.R_BAG, o);
    }

    static void push(int roleId, int type, Out o) {
        Session s = online(roleId);
        if (s != null) {
            s.outbox.add(type, o);
        }
    }

    static void drain(Session ss, Reply r) {
        boolean player = false;
        java.util.Set<Integer> slots = new java.util.TreeSet<>();
        for (int k = 0; k < ss.outbox.size(); k++) {
            int type = ss.outbox.types.get(k)[0];
            byte[] d = ss.outbox.datas.get(k);
            if (type == GameServer.R_PLAYER) {
                player = true;
            } else if (type == GameServer.R_BAG) {
                for (int i = 0; i + 1 < d.length; i += 2) {
                    slots.add((int) (short) ((d[i] & 255) << 8 | d[i + 1] & 255));
                }
            } else {
                r.add(type, d);
            }
        }
        // the records go out as they are now, not as they were when queued
        if (player && ss.role != null) {
            player(ss.role, r);
        }
        if (!slots.isEmpty() && ss.role != null) {
            r.add(GameServer.R_BAG, GameServer.bag(ss.role, slots.stream().mapToInt(Integer::intValue).toArray()));
        }
        ss.outbox.types.clear();
        ss.outbox.datas.clear();
    }

    static Out chat(int channel, int fromId, String from, String text) {
        return new Out().b(channel).i(fromId).u(from).u(text);
    }

    static void notice(Reply r, String text) {
        GameServer.notice(r, text);
    }

    static void player(Role c, Reply r) {
        r.add(GameServer.R_PLAYER, c.bytes());
        if (guilds.containsKey(c.guildId)) {
            r.add(R_GUILD, Social.guildInfo(guilds.get(c.guildId)));
        }
    }

    static void bag(Role c, Reply r, int... slots) {
        r.add(GameServer.R_BAG, GameServer.bag(c, slots));
    }

    /** Adds count of an item to the bag (stacking first); the slots changed, or null when it does not fit. */
    static int[] give(Role c, Item it, int count) {
        List<Integer> changed = new ArrayList<>();
        for (int s = World.BAG_FROM; s < World.BAG_TO && count > 0 && it.maxStack > 1; s++) {
            Stack st = c.inv.get(s);
            if (st != null && st.item == it && st.count < it.maxStack) {
                int n = Math.min(count, it.maxStack - st.count);
                st.count += n;
                count -= n;
                changed.add(s);
            }
        }
        while (count > 0) {
            int s = c.freeSlot();
            if (s < 0) {
                return null;
            }
            int n = Math.min(count, Math.max(1, it.maxStack));
            c.inv.put(s, new Stack(it, n));
            count -= n;
            changed.add(s);
        }
        return changed.stream().mapToInt(Integer::intValue).toArray();
    }

    static int count(Role c, int itemId) {
        int n = 0;
        for (Stack st : c.inv.values()) {
            n += st.item.id == itemId ? st.count : 0;
        }
        return n;
    }

    /** Takes count of an item from the bag; the slots changed. */
    static int[] take(Role c, int itemId, int count) {
        List<Integer> changed = new ArrayList<>();
        for (int s = World.BAG_FROM; s < World.BAG_TO && count > 0; s++) {
            Stack st = c.inv.get(s);
            if (st != null && st.item.id == itemId) {
                int n = Math.min(count, st.count);
                st.count -= n;
                count -= n;
                if (st.count == 0) {
                    c.inv.remove(s);
                }
                changed.add(s);
            }
        }
        return changed.stream().mapToInt(Integer::intValue).toArray();
    }

    static int[] join(int[] a, int... b) {
        int[] k = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, k, a.length, b.length);
        return k;
    }

    /** The maximum HP and MP, as the client derives them (Player.updateStats): the record carries none. */
    static int maxHp(Role c) {
        return 100 + c.physique * 4 + c.level * 20;
    }

    static int maxMp(Role c) {
        return 50 + c.wisdom * 3 + c.level * 10;
    }

    static void addExp(Role c, int exp, Reply r) {
        c.exp += exp;
        while (c.exp >= c.expCap) {
            c.exp -= c.expCap;
            c.level++;
            c.expCap = c.level * 100;
            c.skillPoints += 5;
            c.fatePoints += 1;
            c.hp = maxHp(c);
            c.mp = maxMp(c);
            r.add(GameServer.R_CHAT, chat(0, 0, "", c.name + " l\u00ean c\u1ea5p " + c.level + "!"));
        }
    }

    static boolean near(Role c, World.Npc n) {
        return c.mapId == mapOf(n) && Math.abs(c.tx - n.tx) + Math.abs(c.ty - n.ty) <= 4;
    }

    static int mapOf(World.Npc n) {
        for (World.MapDef m : World.maps.values()) {
            if (m.npcs.contains(n)) {
                return m.id;
            }
        }
        return -1;
    }

    static World.Npc npc(int id) {
        for (World.MapDef m : World.maps.values()) {
            World.Npc n = m.npc(id);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    static void dialog(Reply r, String text) {
        r.add(GameServer.R_DIALOG, new Out().s(-1).u(text).b(1).u("OK"));
    }

    /** Reply 33 (see R_UNITS): the units of a monster group, two of them at the NPC's level. */
    static Out units(int group, String name, int level) {
        Out o = new Out().s(group).b(2);
        for (int k = 0; k < 2; k++) {
            Pet p = new Pet(name, 1, Math.max(1, level - k));
            p.maxHp = p.hp = 40 + p.level * 15;
            p.tired = 0;
            // the battle's turn interval in 10 ms units (BattleScreen: Actor.speed), not the pet stat
            p.speed = 400 + k * 100;
            p.write(o);
        }
        // then the pet model a capture gives (0: the group can't be caught)
        return o.b(groups.containsKey(group) ? groups.get(group)[4] : 0);
    }

    // ---------------------------------------------------------------- entering the game

    /** On entering: the skills (reply 25) and the quests (reply 24). */
    static void enter(Session ss, Reply r) {
        Role c = ss.role;
        c.hp = Math.min(Math.max(c.hp, 1), maxHp(c));
        r.add(GameServer.R_SKILLS, skills(c));
        r.add(GameServer.R_QUESTS, questList(c));
        SystemMenu.enter(ss, r);
    }

    /** byte n; n x Channel.read: the faction's skills, learnt by level. */
    static Out skills(Role c) {
        int base = 1 + (c.faction % 6) * 8;
        int n = Math.min(4, 1 + c.level / 3);
        Out o = new Out().b(n);
        String[] names = {"\u0110\u00f2n ch\u00e9m", "Kh\u00ed c\u00f4ng", "H\u1ed9 th\u1ec3", "Li\u00ean ho\u00e0n"};
        for (int k = 0; k < n; k++) {
            skill(o, base + k, names[k], "K\u1ef9 n\u0103ng c\u1ee7a m\u00f4n ph\u00e1i", k == 2 ? 2 : 3, 1 + c.level / 5, base + k,
                    5 + k * 5, k == 3 ? 2 : 1, 15 + k * 8 + c.level * 2);
        }
        return o;
    }

    // ---------------------------------------------------------------- quests

    static Out questList(Role c) {
        Out o = new Out().b(c.quests.size());
        for (Map.Entry<Integer, int[]> e : c.quests.entrySet()) {
            questInfo(o, c, quests.get(e.getKey()), e.getValue()[0]);
        }
        return o;
    }

    /** QuestInfo.read; timeLimit = chapter 0, repeatable = the NPC to turn in at; Objective.read for the goal. */
    static void questInfo(Out o, Role c, Quest q, int progress) {
        World.Npc at = npc(q.turnIn);
        o.s(q.id).u(q.title).b(q.minLevel).u(q.intro).u(q.content).b(1).s(0).b(q.turnIn).i(q.exp).s(q.gold).s(q.coin)
                .s(0).u(at == null ? "" : at.name).u(World.maps.get(at == null ? 1 : mapOf(at)).name)
                .u(q.title + ": " + q.goal);
        slots(o, q.rewards);
        slots(o, q.options);
        o.b(0).b(1);
        boolean done = q.objType == 7 ? count(c, q.target) >= q.required : progress >= q.required;
        o.b(q.objType).s(q.target).s(q.required).s(q.objType == 7 ? Math.min(count(c, q.target), q.required) : progress)
                .z(done).u(q.goal);
        o.b(0);
    }

    static void slots(Out o, int[][] list) {
        o.b(list == null ? 0 : list.length);
        for (int k = 0; list != null && k < list.length; k++) {
            World.item(list[k][0]).slot(o, new Stack(World.item(list[k][0]), list[k][1]));
        }
    }

    static boolean questDone(Role c, Quest q) {
        int[] p = c.quests.get(q.id);
        return p != null && (q.objType == 7 ? count(c, q.target) >= q.required : p[0] >= q.required);
    }

    /** Gives the rewards (and the chosen optional one) and closes the quest; false when the bag is full. */
    static boolean finishQuest(Role c, Quest q, int choice, Reply r) {
        List<int[]> gifts = new ArrayList<>();
        for (int k = 0; q.rewards != null && k < q.rewards.length; k++) {
            gifts.add(q.rewards[k]);
        }
        if (q.options != null) {
            int[] pick = q.options[0];
            for (int[] o : q.options) {
                pick = o[0] == choice ? o : pick;
            }
            gifts.add(pick);
        }
        int free = 0;
        for (int s = World.BAG_FROM; s < World.BAG_TO; s++) {
            free += c.inv.containsKey(s) ? 0 : 1;
        }
        if (free < gifts.size()) {
            notice(r, "T\u00fai \u0111\u00e3 \u0111\u1ea7y!");
            return false;
        }
        int[] changed = new int[0];
        if (q.objType == 7) {
            changed = take(c, q.target, q.required);
        }
        for (int[] g : gifts) {
            changed = join(changed, give(c, World.item(g[0]), g[1]));
        }
        c.quests.remove(q.id);
        c.questsDone.add(q.id);
        if (q.id == 8) {
            // the guide quest's end: the system's gift mail, which the client's mail guide leads to (record flag bit 0)
            Social.systemMail(c, "Qu\u00e0 t\u00e2n th\u1ee7", "Ch\u00fac m\u1eebng b\u1ea1n l\u00ean c\u1ea5p! T\u1eb7ng b\u1ea1n \u00c1o v\u1ea3i.",
                    new Stack(World.item(11), 1));
        }
        c.gold += q.coin;
        addExp(c, q.exp, r);
        player(c, r);
        bag(c, r, changed);
        r.add(GameServer.R_QUESTS, questList(c));
        dialog(r, "Ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5 \"" + q.title + "\"!\nKinh nghi\u1ec7m +" + q.exp + ", ti\u1ec1n +" + q.coin);
        return true;
    }

    /** Talking to an NPC: turn in, talk goals, then a new quest, then what the NPC does. */
    static void talk(Session ss, World.Npc n, Reply r) {
        Role c = ss.role;
        boolean changed = false;
        for (Quest q : quests.values()) {
            int[] p = c.quests.get(q.id);
            if (p != null && q.objType == 3 && q.target == n.id && p[0] < q.required) {
                p[0]++;
                changed = true;
            }
        }
        for (Quest q : quests.values()) {
            if (q.turnIn == n.id && questDone(c, q)) {
                finishQuest(c, q, -1, r);
                return;
            }
        }
        for (Quest q : quests.values()) {
            if (q.giver == n.id && !c.quests.containsKey(q.id) && !c.questsDone.contains(q.id) && c.level >= q.minLevel
                    && (q.id == 1 || c.questsDone.contains(q.id - 1))) {
                c.quests.put(q.id, new int[1]);
                r.add(GameServer.R_QUESTS, questList(c));
                dialog(r, n.name + ": " + q.intro + "\n" + q.content + "\n(\u0110\u00e3 nh\u1eadn nhi\u1ec7m v\u1ee5 \"" + q.title + "\")");
                return;
            }
        }
        if (changed) {
            r.add(GameServer.R_QUESTS, questList(c));
        }
        if (n.role == 2) {
            shop(n.id, 1, r);
            return;
        }
        String text = n.id == 11 ? "L\u00e0ng ta y\u00ean b\u00ecnh nh\u1edd c\u00f3 c\u00e1c hi\u1ec7p s\u0129 nh\u01b0 " + c.name + "."
                : n.id == 16 ? "R\u1eebng n\u00e0y nhi\u1ec1u s\u00f3i l\u1eafm, " + c.name + " c\u1ea9n th\u1eadn!" : "Ch\u00e0o " + c.name + "!";
        for (Quest q : quests.values()) {
            if (q.giver == n.id && c.quests.containsKey(q.id)) {
                text = "Nhi\u1ec7m v\u1ee5 \"" + q.title + "\" ch\u01b0a xong: " + q.content;
            }
        }
        dialog(r, n.name + ": " + text);
    }

    /** Reply 29: int shop id; short shop type; short n; n x (boolean present; ItemSlot). */
    static void shop(int shopId, int type, Reply r) {
        int[] goods = goods(type);
        Out o = new Out().i(shopId).s(type).s(goods.length);
        for (int id : goods) {
            World.item(id).slot(o.z(true), new Stack(World.item(id), 1));
        }
        r.add(GameServer.R_SHOP, o);
    }

    /**
     * The goods of shop type 1 (the NPC shop) and of the mall's tabs (request 54, ShopScreen's titles):
     * 9999 hot goods and 9997 the crystal mall, priced in gold (\u5143\u5b9d), 9998 the silver area.
     */
    static int[] goods(int type) {
        switch (type) {
            case 9999:
                return new int[] {5, 16};
            case 9997:
                return new int[] {6, 16};
            case 9998:
                return new int[] {7};
            default:
                return new int[] {1, 2, 3, 4, 10, 11, 12, 13, 14, 9001, 32};
        }
    }

    // ---------------------------------------------------------------- the requests

    static boolean handle(Session ss, int type, In in, Reply r) {
        Role c = ss.role;
        if (c == null) {
            notice(r, "Ch\u01b0a v\u00e0o tr\u00f2 ch\u01a1i!");
            return true;
        }
        switch (type) {
            case INTERACT: {
                World.Npc n = npc(in.i());
                if (n == null || n.kind == 1) {
                    notice(r, "Kh\u00f4ng c\u00f3 ai \u1edf \u0111\u00e2y.");
                } else if (!near(c, n)) {
                    notice(r, "Qu\u00e1 xa " + n.name + "!");
                } else {
                    talk(ss, n, r);
                }
                return true;
            }
            case ENCOUNTER: {
                // a fight the server resolves (the player spends action points): stats against the group's level
                int kind = in.b(), group = in.i(), level = in.b();
                if (!groups.containsKey(group)) {
                    notice(r, "Kh\u00f4ng c\u00f3 qu\u00e1i \u1edf \u0111\u00e2y.");
                } else if (c.attack + c.defense + c.level * 10 + 20 >= level * 12) {
                    reward(c, group, r);
                    // kept for a capture in the same fight
                    c.battle = new int[] {group, level, kind};
                } else {
                    c.hp = Math.max(1, c.hp - level * 10);
                    player(c, r);
                    r.add(GameServer.R_CHAT, chat(0, 0, "", "Th\u1ea5t b\u1ea1i! Qu\u00e1i c\u1ea5p " + level + " qu\u00e1 m\u1ea1nh."));
                }
                return true;
            }
            case CANCEL_ACTION:
                Pvp.cancel(c, r);
                return true;
            case AUTO_BATTLE:
                Pvp.auto(c, in.i(), in.b() == 1, r);
                return true;
            case SKILL:
                Pvp.choose(c, in.s(), in.b(), r);
                return true;
            case BATTLE_CHAT:
            case ANSWER_CODE:
            case ANSWER_BACK:
            case ANSWER_DATA:
                return true;
            case FLEE:
                c.battle = null;
                return true;
            case FOLLOW:
                in.i();
                c.following = in.b() == 1 && c.leaderId != 0 && c.leaderId != c.id;
                return true;
            case ITEM:
                usePotion(c, in.s(), r);
                return true;
            case CAPTURE:
            case SUMMON:
                return battleCommand(c, type, in, r);
            case BATTLE_RESULT:
                return battleResult(c, in, r);
            case SETTING:
                c.settings.put(in.b(), in.b());
                return true;
            case RESET_SETTINGS:
                c.settings.clear();
                c.shortcuts.clear();
                notice(r, "\u0110\u00e3 kh\u00f4i ph\u1ee5c thi\u1ebft l\u1eadp m\u1eb7c \u0111\u1ecbnh.");
                return true;
            case TURN_IN_QUEST: {
                Quest q = quests.get(in.i());
                int choice = in.i();
                World.Npc at = q == null ? null : npc(q.turnIn);
                if (q == null || !c.quests.containsKey(q.id)) {
                    notice(r, "Kh\u00f4ng c\u00f3 nhi\u1ec7m v\u1ee5 n\u00e0y!");
                } else if (!questDone(c, q)) {
                    notice(r, "Nhi\u1ec7m v\u1ee5 ch\u01b0a ho\u00e0n th\u00e0nh!");
                } else if (!near(c, at)) {
                    notice(r, "H\u00e3y \u0111\u1ebfn g\u1eb7p " + at.name + " \u0111\u1ec3 tr\u1ea3 nhi\u1ec7m v\u1ee5.");
                } else {
                    finishQuest(c, q, choice, r);
                }
                return true;
            }
            case VIEW_PLAYER: {
                Role o = World.roleIndex.get(in.i());
                if (o == null) {
                    notice(r, "Kh\u00f4ng t\u00ecm th\u1ea5y ng\u01b0\u1eddi ch\u01a1i!");
                } else {
                    byte[] record = o.bytes();
                    // short n, the record; its skills (reply 25's layout); its worn and pet slots (reply 88's)
                    r.add(R_VIEW_PLAYER, new Out().s(record.length).raw(record).raw(skills(o).done())
                            .raw(GameServer.bag(o, java.util.stream.IntStream.concat(java.util.stream.IntStream.range(0, World.BAG_FROM),
                                    java.util.stream.IntStream.range(World.PET_FROM, World.PET_TO)).toArray()).done()));
                }
                return true;
            }
            case OPEN_MAIN: {
                // reply 32: short n; n x (UTF map name; byte x%; byte y%)
                Out o = new Out().s(World.maps.size());
                int k = 0;
                for (World.MapDef m : World.maps.values()) {
                    o.u(m.name).b(30 + 40 * k).b(60 - 20 * k);
                    k++;
                }
                r.add(GameServer.R_WORLD_MAP, o);
                return true;
            }
            case REFRESH:
                in.i();
                player(c, r);
                bag(c, r, GameServer.range(0, World.INV_SIZE));
                enter(ss, r);
                GameServer.sendMap(c, r);
                return true;
            case PLAYER_ACTION:
                return playerAction(ss, in.b(), in.i(), r);
            case ACTIVITY:
                r.add(GameServer.R_DIALOG, new Out().s(-1).u("Ho\u1ea1t \u0111\u1ed9ng h\u00f4m nay").b(3)
                        .u("S\u0103n s\u00f3i x\u00e1m (R\u1eebng Tr\u00fac, c\u1ea5p 1+)").u("Nhi\u1ec7m v\u1ee5 Tr\u01b0\u1edfng L\u00e0ng")
                        .u("OK"));
                return true;
        }
        return Items.handle(ss, type, in, r) || SystemMenu.handle(ss, type, in, r) || Social.handle(ss, type, in, r);
    }

    /** Capture adds the monster as a pet; summon brings out a pet of the bag. */
    static boolean battleCommand(Role c, int type, In in, Reply r) {
        if (type == SUMMON) {
            int slot = in.s();
            Stack st = c.inv.get(slot);
            if (st != null && st.pet != null) {
                c.petSlot = slot;
            }
            return true;
        }
        in.b();
        int[] g = c.battle == null ? null : groups.get(c.battle[0]);
        if (g == null || g[4] == 0) {
            notice(r, "Kh\u00f4ng th\u1ec3 b\u1eaft!");
            return true;
        }
        catchPet(c, g, r);
        return true;
    }

    /** The monster of group g caught (at the level of c.battle[1]): a pet in the first free pet slot. */
    static void catchPet(Role c, int[] g, Reply r) {
        for (int s = World.PET_FROM; s < World.PET_TO; s++) {
            if (!c.inv.containsKey(s)) {
                Stack st = new Stack(World.item(40), 1);
                st.pet = new Pet("S\u00f3i con", g[4], Math.max(1, c.battle[1] - 1));
                c.inv.put(s, st);
                bag(c, r, s);
                r.add(GameServer.R_CHAT, chat(0, 0, "", "B\u1eaft \u0111\u01b0\u1ee3c " + st.pet.name + "!"));
                return;
            }
        }
        notice(r, "Chu\u1ed3ng th\u00fa \u0111\u00e3 \u0111\u1ea7y!");
    }

    /** A battle closed: the encounter's rewards, kill goals, drops. */
    static boolean battleResult(Role c, In in, Reply r) {
        int side = in.i();
        in.l();
        int result = in.b();
        Items.wear(c, r);
        // the monsters caught in a local battle (the client's capture rolls): each becomes a pet
        int[] g = groups.get(side);
        for (int k = in.b(); k > 0; k--) {
            if (g == null || g[4] == 0) {
                continue;
            }
            c.battle = new int[] {side, 1, 1};
            for (World.Npc n : World.maps.get(c.mapId).npcs) {
                c.battle[1] = n.groups.length > 0 && n.groups[0] == side ? n.level : c.battle[1];
            }
            catchPet(c, g, r);
        }
        boolean fled = battleLog(c, in, r);
        // what the fight left the player and the active pet (-1: none), kept as the client keeps it
        int hp = in.i(), mp = in.i(), petHp = in.i(), petMp = in.i();
        Stack pet = c.inv.get(c.petSlot);
        if (hp >= 0) {
            c.hp = Math.max(1, hp);
            c.mp = mp;
        }
        if (petHp >= 0 && pet != null && pet.pet != null) {
            pet.pet.hp = petHp;
            pet.pet.mp = petMp;
        }
        if (result != 1) {
            battleLost(c, result, fled, r);
            return true;
        }
        // the encounter template is the battle's playerSide (BattleScreen(npc.skillIds[k], ...))
        reward(c, c.battle != null ? c.battle[0] : side, r);
        return true;
    }

    /**
     * The command log of a local battle (BattleScreen.queueCommand): short n; n x (short time in
     * 10 ms; int length; the command: 33 skill short id, byte target; 34 item short bag slot (negative: the
     * pet's), byte target; 114 capture byte target; 117 summon short pet slot; 36 flee). The potions
     * used leave the bag, a summoned pet becomes the active one. True when the player fled.
     */
    static boolean battleLog(Role c, In in, Reply r) {
        boolean fled = false;
        for (int k = in.s(); k > 0; k--) {
            in.s();
            // the command's length (Action.raw writes it before the bytes)
            in.i();
            switch (in.b()) {
                case SKILL:
                    in.s();
                    in.b();
                    break;
                case ITEM:
                    usePotion(c, Math.abs(in.s()), r);
                    in.b();
                    break;
                case CAPTURE:
                    in.b();
                    break;
                case SUMMON:
                    battleCommand(c, SUMMON, in, r);
                    break;
                case FLEE:
                    fled = true;
                    break;
            }
        }
        return fled;
    }

    /** A potion used in battle leaves the bag. */
    static void usePotion(Role c, int slot, Reply r) {
        Stack st = c.inv.get(slot);
        if (st != null && st.item.category == 2 && --st.count <= 0) {
            c.inv.remove(slot);
        }
        bag(c, r, slot);
    }

    /** A battle not won: fled (no loss), a draw, or lost (the character falls to 1 HP); no reward. */
    static void battleLost(Role c, int result, boolean fled, Reply r) {
        c.battle = null;
        String text = fled ? "Đã bỏ chạy." : result == 2 ? "Hòa!" : "Thất bại! Không có phần thưởng.";
        if (!fled && result != 2) {
            c.hp = 1;
        }
        player(c, r);
        r.add(GameServer.R_CHAT, chat(0, 0, "", text));
    }

    /** A won fight against a monster group: exp, money, the drop, kill goals, the pet's share. */
    static void reward(Role c, int group, Reply r) {
        int[] g = groups.get(group);
        c.battle = null;
        if (g == null) {
            return;
        }
        int[] changed = new int[0];
        c.gold += g[1];
        addExp(c, g[0], r);
        if (g[3] > 0) {
            int[] s = give(c, World.item(g[2]), g[3]);
            changed = s == null ? changed : s;
        }
        for (Quest q : quests.values()) {
            int[] p = c.quests.get(q.id);
            if (p != null && q.objType == 2 && q.target == group && p[0] < q.required) {
                p[0]++;
            }
        }
        Stack pet = c.inv.get(c.petSlot);
        if (pet != null && pet.pet != null) {
            Items.petExp(pet.pet, g[0] / 2);
            pet.pet.tired = Math.min(100, pet.pet.tired + 5);
            changed = join(changed, c.petSlot);
        }
        player(c, r);
        bag(c, r, changed);
        r.add(GameServer.R_QUESTS, questList(c));
        r.add(GameServer.R_CHAT, chat(0, 0, "", "Chi\u1ebfn th\u1eafng! Kinh nghi\u1ec7m +" + g[0] + ", ti\u1ec1n +" + g[1]
                + (g[3] > 0 ? ", " + World.item(g[2]).name + " x" + g[3] : "")));
    }

    /** 1 PK, 2 duel, 3 remove from the team, 4 ask for help, 5 go back to the respawn point, 6 close the own stall. */
    static boolean playerAction(Session ss, int kind, int id, Reply r) {
        Role c = ss.role, o = World.roleIndex.get(id);
        switch (kind) {
            case 1:
            case 2:
                if (o == null || online(id) == null || o.mapId != c.mapId) {
                    notice(r, "Ng\u01b0\u1eddi ch\u01a1i kh\u00f4ng \u1edf g\u1ea7n!");
                } else if ((World.maps.get(c.mapId).flags & 1) != 0) {
                    notice(r, "Khu v\u1ef1c an to\u00e0n, kh\u00f4ng th\u1ec3 giao chi\u1ebfn!");
                } else {
                    Pvp.ask(c, o, kind, r);
                }
                return true;
            case 3:
                return Social.kick(ss, id, r);
            case 4:
                if (o == null || online(id) == null) {
                    notice(r, "Ng\u01b0\u1eddi ch\u01a1i kh\u00f4ng tr\u1ef1c tuy\u1ebfn!");
                } else {
                    push(id, GameServer.R_CHAT, chat(6, c.id, c.name, "C\u1ea7n gi\u00fap \u0111\u1ee1 \u1edf " + World.maps.get(c.mapId).name + "!"));
                    notice(r, "\u0110\u00e3 nh\u1edd " + o.name + " gi\u00fap \u0111\u1ee1.");
                }
                return true;
            case 5:
                c.mapId = 1;
                c.tx = 5;
                c.ty = 10;
                c.hp = maxHp(c);
                c.mp = maxMp(c);
                player(c, r);
                GameServer.sendMap(c, r);
                return true;
            case 6:
                if (c.stall != null) {
                    bag(c, r, c.stall.stream().mapToInt(l -> l[2]).distinct().toArray());
                }
                c.stall = null;
                notice(r, "\u0110\u00e3 \u0111\u00f3ng gian h\u00e0ng.");
                return true;
            case 7:
                // view another's stall (the player menu's "Xem gian hàng"): reply 31, int owner;
                // short stall id; byte n; n x (listing as STALL_OPEN sent it; ItemSlot)
                if (o == null || o.stall == null || online(id) == null) {
                    notice(r, "Ng\u01b0\u1eddi ch\u01a1i kh\u00f4ng b\u00e0y h\u00e0ng!");
                    return true;
                }
                Out st = new Out().i(o.id).s(0).b(o.stall.size());
                for (int[] l : o.stall) {
                    Stack s = o.inv.get(l[2]);
                    st.i(l[0]).b(l[1]).s(l[2]).s(l[3]).i(l[4]).i(l[5]).i(l[6]);
                    s.item.slot(st, new Stack(s.item, l[3]));
                }
                r.add(GameServer.R_STALL, st);
                return true;
        }
        return false;
    }
}
