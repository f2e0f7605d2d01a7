package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the game-server stand-in: the in-memory world - accounts, characters with their items,
 * the item catalogue, two maps with NPCs and monster groups - and the byte layouts the client's
 * readers fix (Player.loadFromBytes, Item.read / ItemSlot.read, Camera.read / TileLayer.load, the
 * NPC list of Action.decode).
 */
final class World {
    // ---------------------------------------------------------------- accounts and characters

    static final class Account {
        final String name;
        String password;
        boolean activated;
        /** Characters by server (the path of the server URL). */
        final Map<String, List<Role>> roles = new TreeMap<>();

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }

        List<Role> roles(String world) {
            return roles.computeIfAbsent(world, k -> new ArrayList<>());
        }
    }

    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final Map<Integer, Role> roleIndex = new TreeMap<>();
    private static int nextRoleId = 100001;

    /** Inventory: 0-19 worn, 20-83 bag, 84.. pets. */
    static final int BAG_FROM = 20, BAG_TO = 84, PET_FROM = 84, PET_TO = 90, INV_SIZE = 188;

    static final class Stack {
        final Item item;
        int count;
        int durability;
        /** Power added by gems / refining, gems set, refine level; the pet of a pet card. */
        int bonus, gems, refine;
        Jobs.Pet pet;

        Stack(Item item, int count) {
            this.item = item;
            this.count = count;
            this.durability = item.maxDurability;
        }
    }

    static final class Role {
        final int id;
        String name;
        byte gender, faction, hairStyle, hairColor;
        int level = 1, hp = 120, mp = 60, gold = 2000, exp, expCap = 100, reputation;
        /** The gold (\u5143\u5b9d, nguy\u00ean b\u1ea3o) and silver (b\u1ea1c) balances; gold above is the copper (\u0111\u1ed3ng). */
        int yuanbao = 2, silver = 20;
        int force = 5, physique = 5, wisdom = 5, agility = 5, skillPoints, fatePoints = 5;
        int attack = 22, defense = 11, hit = 8, dodge = 5, crit = 2, honor;
        /** What the fate points added to attack and defense; an equip recomputes the two with it. */
        int fateAttack, fateDefense;
        byte[] look = new byte[11];
        int mapId = 1, tx = 5, ty = 10;
        /** The inventory slot of the active pet (Player.weaponSlot), -1 = none. */
        int petSlot = -1;
        /** Team leader id (0 = none), guild, and the rest the jobs keep (see Jobs). */
        int leaderId, guildId, guildRank;
        /** Walks after its team leader (FOLLOW): moved one step behind it on each of its moves. */
        boolean following;
        String signature = "", lockCode = "", email = "";
        final Map<Integer, int[]> quests = new TreeMap<>();
        final java.util.Set<Integer> questsDone = new java.util.TreeSet<>();
        final List<Integer> friends = new ArrayList<>(), blocked = new ArrayList<>();
        final Map<Integer, Integer> settings = new TreeMap<>();
        final Map<Integer, int[]> shortcuts = new TreeMap<>();
        /** The encounter running (monster template, level), or null. */
        int[] battle;
        /** The own stall: listings {itemId, index, slot, count, gold, level, money}, or null. */
        List<int[]> stall;
        String stallName = "";
        final Map<Integer, Stack> inv = new TreeMap<>();

        Role(String name, byte gender, byte faction, byte hairStyle, byte hairColor) {
            this.id = nextRoleId++;
            roleIndex.put(id, this);
            this.name = name;
            this.gender = gender;
            this.faction = faction;
            this.hairStyle = hairStyle;
            this.hairColor = hairColor;
            // The look bits as CharacterCreator draws them (Player.writeBits offsets, ItemType defaults).
            int f = faction < 0 || faction > 3 ? 0 : faction;
            setBits(look, 19, 6, new int[] {1, 3, 5, 7}[f] + (gender == 1 ? 1 : 0));
            setBits(look, 17, 2, 0);
            setBits(look, 7, 6, hairStyle);
            setBits(look, 5, 2, hairColor);
            setBits(look, 66, 4, new int[] {1, 2, 3, 4}[f]);
            setBits(look, 73, 3, new int[] {1, 1, 2, 2}[f]);
            // starter kit: potions, a wooden sword, the newcomer's bag (opens into more), a pet
            inv.put(BAG_FROM, new Stack(item(1), 5));
            inv.put(BAG_FROM + 1, new Stack(item(2), 3));
            inv.put(BAG_FROM + 2, new Stack(item(10), 1));
            inv.put(BAG_FROM + 3, new Stack(item(30), 1));
            Stack pet = new Stack(item(40), 1);
            pet.pet = new Jobs.Pet("Th\u1ecf Con", 1, 1);
            inv.put(PET_FROM, pet);
            skillPoints = 5;
            // the new player's guide quest (Jobs.quests: wear the wooden sword)
            quests.put(8, new int[1]);
        }

        /** The record Player.loadFromBytes reads. */
        byte[] bytes() {
            Out o = new Out().i(id).u(name).b(hairStyle).b(hairColor).b(look.length).raw(look)
                    .b(level).s(petSlot).i(leaderId).b(guildRank).s(systemMailUnread() ? 1 : 0).s(force).s(physique).s(wisdom).s(agility)
                    .i(hp).i(mp).i(gold).i(exp).i(expCap).s(skillPoints).s(fatePoints)
                    .s(attack).s(defense).s(hit).s(dodge).s(crit).i(reputation).s(honor)
                    .u("").u("").i(guildId).u(guildName()).b(guildRank).b(0).b(0).b(faction).b(gender);
            // the battle bar (request 144 keeps it): key 1 is the plain attack until set
            for (int k = 0; k < 5; k++) {
                int[] key = shortcuts.getOrDefault(k, new int[] {k == 0 ? 1 : 0, 0});
                o.b(key[0]).s(key[1]);
            }
            // the team's size (Actor2.groupSize)
            o.b(Social.members(leaderId).size());
            // the gold and silver balances (the copper is the money value above)
            o.i(yuanbao).i(silver);
            return o.done();
        }

        /** The record's flags, bit 0 (Player.isFlagSet): a mail from the system lies unread in the inbox. */
        boolean systemMailUnread() {
            return Social.box(this, 1).stream().anyMatch(m -> m.fromId == 0 && !m.read);
        }

        /** Whether the role has the gold (\u5143\u5b9d), silver and copper, each in its own balance. */
        boolean has(int g, int s, int cu) {
            return g >= 0 && s >= 0 && cu >= 0 && g <= yuanbao && s <= silver && cu <= gold;
        }

        /** Takes the gold, silver and copper from their balances (negative amounts give). */
        void pay(int g, int s, int cu) {
            yuanbao -= g;
            silver -= s;
            gold -= cu;
        }

        String guildName() {
            Jobs.Guild g = Jobs.guilds.get(guildId);
            return g == null ? "" : g.name;
        }

        int freeSlot() {
            for (int s = BAG_FROM; s < BAG_TO; s++) {
                if (!inv.containsKey(s)) {
                    return s;
                }
            }
            return -1;
        }
    }

    /** A small start: account demo / demo123 with one character, a guild of another player that wrote it a mail, and bangchu / 123456 who can found a guild. */
    static void seed() {
        Account demo = new Account("demo", "demo123"), other = new Account("tieulong", "tieulong1");
        demo.activated = other.activated = true;
        accounts.put("demo", demo);
        accounts.put("tieulong", other);
        Role d = new Role("Demo", (byte) 0, (byte) 1, (byte) 0, (byte) 0), t = new Role("Ti\u1ec3u Long", (byte) 1, (byte) 2, (byte) 1, (byte) 1);
        demo.roles("1").add(d);
        other.roles("1").add(t);
        t.level = 12;
        // past the new player's guide: its quest is a new character's (and demo's)
        t.quests.remove(8);
        t.mapId = 2;
        // where the village's portal leads: out of the grey wolves' reach (GameCanvas.checkAutoTrade, under 8 tiles)
        t.tx = 1;
        Jobs.Guild g = new Jobs.Guild(1, "Long M\u00f4n", t.id);
        g.motto = "\u0110o\u00e0n k\u1ebft";
        Jobs.guilds.put(g.id, g);
        t.guildId = g.id;
        t.guildRank = 3;
        t.friends.add(d.id);
        // one who can found a guild (level 20, 100000 copper and more)
        Account founder = new Account("bangchu", "123456");
        founder.activated = true;
        accounts.put("bangchu", founder);
        Role f = new Role("Bang Ch\u1ee7", (byte) 0, (byte) 3, (byte) 2, (byte) 0);
        founder.roles("1").add(f);
        f.level = 20;
        f.quests.remove(8);
        f.gold = 150000;
        // a guild's fund needs 100 gold (\u5143\u5b9d) besides (GameContext.guildCosts)
        f.yuanbao = 150;
        // each start character has goods of its own on sale in the order market (cancel gives them back)
        Jobs.orders.add(new Jobs.Order(1, item(3), 3, 250, d.id, d.name));
        Jobs.orders.add(new Jobs.Order(1, item(2), 5, 120, t.id, t.name));
        Jobs.Mail m = new Jobs.Mail();
        m.box = 1;
        m.fromId = t.id;
        m.from = t.name;
        m.toId = d.id;
        m.to = d.name;
        m.subject = "Ch\u00e0o t\u00e2n th\u1ee7";
        m.body = "T\u1eb7ng b\u1ea1n \u00edt qu\u00e0 \u0111i \u0111\u01b0\u1eddng. H\u00e3y gh\u00e9 bang Long M\u00f4n!";
        m.gift[2] = 200;
        m.items.add(new Stack(item(1), 2));
        Jobs.mails.add(m);
    }

    static Role findRole(String name) {
        for (Account a : accounts.values()) {
            for (List<Role> list : a.roles.values()) {
                for (Role r : list) {
                    if (r.name.equalsIgnoreCase(name)) {
                        return r;
                    }
                }
            }
        }
        return null;
    }

    /** Same bit order as Draw.setBits: bit 0 is the high bit of byte 0. */
    static void setBits(byte[] data, int offset, int width, int value) {
        for (int k = 0; k < width; k++) {
            int bit = offset + k, mask = 0x80 >> (bit & 7);
            if ((value >> (width - 1 - k) & 1) != 0) {
                data[bit >> 3] |= mask;
            } else {
                data[bit >> 3] &= ~mask;
            }
        }
    }

    // ---------------------------------------------------------------- items

    /** An item definition; the bytes are Item.read's (header, then the category's own part). */
    static final class Item {
        final int id;
        final byte category, subType;
        final String name;
        int icon, level, maxStack = 1, flags = 1, quality, gold, silver, copper, contrib;
        String info = "";
        // category 2 (Entity): traits, effect code, value, duration, interval, uses
        int traits, effect, value, duration, interval, uses;
        // category 1 (Equipment)
        int equipSlot, partSlot, model, power, maxDurability;

        Item(int id, int category, int subType, String name) {
            this.id = id;
            this.category = (byte) category;
            this.subType = (byte) subType;
            this.name = name;
        }

        Out write(Out o, Stack st) {
            o.i(id).b(category).b(subType).u(name).s(icon).s(level).b(maxStack).i(flags).b(quality)
                    .i(gold).i(silver).i(copper).i(contrib).l(0).u(info);
            if (category == 1) {
                // the free gem sockets (3 at most); the power includes the gems set, not the refining
                // (Equipment.power adds 10 a refine level itself)
                o.b(equipSlot).b(partSlot).s(model).s(model).b(0).b(0).b(0).b(0).i(0)
                        .s(0).s(0).s(0).s(0).s(st == null ? maxDurability : st.durability).s(maxDurability)
                        .b(3 - (st == null ? 0 : st.gems)).b(st == null ? 0 : st.refine).s(power + (st == null ? 0 : st.bonus - st.refine * 10)).i(0);
            } else if (category == 2) {
                o.b(traits).b(effect).s(value).i(duration).s(interval).s(uses);
            } else if (category == 4 || category == 9 || category == 11) {
                o.b(subType).z(st != null && st.pet != null);
                if (st != null && st.pet != null) {
                    st.pet.write(o);
                }
                o.b(0);
            }
            return o;
        }

        /** ItemSlot.read: the item, then byte count. */
        Out slot(Out o, Stack st) {
            return write(o, st).b(st.count);
        }
    }

    static final Map<Integer, Item> items = new TreeMap<>();

    static Item item(int id) {
        return items.get(id);
    }

    private static Item potion(int id, String name, int effect, int value, int copper, String info) {
        Item it = new Item(id, 2, 1, name);
        it.maxStack = 99;
        it.flags = 1 | 2;
        it.traits = 3;
        it.effect = effect;
        it.value = value;
        it.copper = copper;
        it.icon = id;
        it.info = info;
        items.put(id, it);
        return it;
    }

    private static Item gear(int id, String name, int slot, int part, int model, int level, int power, int copper) {
        Item it = new Item(id, 1, slot, name);
        it.equipSlot = slot;
        it.partSlot = part;
        it.model = model;
        it.level = level;
        it.power = power;
        it.copper = copper;
        it.maxDurability = 100;
        it.icon = id;
        items.put(id, it);
        return it;
    }

    private static Item plain(int id, int category, int sub, String name, int copper, String info) {
        Item it = new Item(id, category, sub, name);
        it.maxStack = 99;
        it.copper = copper;
        it.icon = id;
        it.info = info;
        items.put(id, it);
        return it;
    }

    static {
        potion(1, "B\u00ecnh m\u00e1u nh\u1ecf", 27, 50, 20, "H\u1ed3i 50 m\u00e1u");
        potion(2, "B\u00ecnh n\u1ed9i l\u1ef1c nh\u1ecf", 63, 30, 25, "H\u1ed3i 30 n\u1ed9i l\u1ef1c");
        potion(3, "B\u00ecnh m\u00e1u l\u1edbn", 27, 200, 80, "H\u1ed3i 200 m\u00e1u");
        gear(10, "Ki\u1ebfm g\u1ed7", 2, 6, 1, 1, 8, 100);
        gear(11, "\u00c1o v\u1ea3i", 5, 5, 3, 1, 5, 120);
        gear(12, "Nh\u1eabn \u0111\u1ed3ng", 12, 0, 0, 3, 3, 300);
        gear(13, "Ki\u1ebfm s\u1eaft", 2, 6, 2, 5, 20, 600);
        gear(14, "\u00c1o da", 5, 5, 4, 5, 14, 500);
        gear(15, "\u0110ao ho\u00e0ng kim", 2, 6, 3, 10, 40, 5000).quality = 4;
        potion(4, "Th\u1ee9c \u0103n th\u00fa nu\u00f4i", 27, 60, 30, "Cho th\u00fa nu\u00f4i \u0103n: h\u1ed3i 60 m\u00e1u, t\u0103ng kinh nghi\u1ec7m").flags = 1 | 4;
        // usable on a pet (Entity traits bit 3)
        item(4).traits |= 8;
        plain(20, 6, 0, "Da s\u00f3i", 15, "Nguy\u00ean li\u1ec7u");
        plain(21, 6, 5, "H\u1ed3ng ng\u1ecdc", 300, "Kh\u1ea3m v\u00e0o trang b\u1ecb: +5 s\u1ee9c m\u1ea1nh");
        plain(22, 6, 0, "Nanh heo", 25, "Nguy\u00ean li\u1ec7u");
        plain(30, 5, 0, "T\u00fai t\u00e2n th\u1ee7", 0, "D\u00f9ng \u0111\u1ec3 m\u1edf: b\u00ecnh m\u00e1u, nh\u1eabn \u0111\u1ed3ng, h\u1ed3ng ng\u1ecdc").maxStack = 1;
        // id 9001: the client finds identify scrolls by id (Player.findSlotWithType: 9001-9004, 9102-9104)
        plain(9001, 3, 0, "Cu\u1ed9n gi\u00e1m \u0111\u1ecbnh", 100, "Gi\u00e1m \u0111\u1ecbnh v\u1eadt ph\u1ea9m ch\u01b0a r\u00f5").icon = 31;
        plain(32, 8, 0, "Ki\u1ebfm ch\u01b0a gi\u00e1m \u0111\u1ecbnh", 50, "C\u1ea7n cu\u1ed9n gi\u00e1m \u0111\u1ecbnh").maxStack = 1;
        plain(40, 4, 1, "Th\u1ebb th\u00fa nu\u00f4i", 0, "").maxStack = 1;
        // the mall's goods (Jobs.goods), priced in gold (\u5143\u5b9d) or silver
        potion(5, "\u0110\u1ea1i ho\u00e0n \u0111an", 27, 500, 0, "H\u1ed3i 500 m\u00e1u").gold = 1;
        potion(6, "Ti\u00ean l\u1ed9", 63, 300, 0, "H\u1ed3i 300 n\u1ed9i l\u1ef1c").gold = 1;
        gear(16, "Ki\u1ebfm pha l\u00ea", 2, 6, 3, 8, 30, 0).gold = 2;
        potion(7, "B\u00ecnh m\u00e1u v\u1eeba", 27, 120, 0, "H\u1ed3i 120 m\u00e1u").silver = 3;
    }

    // ---------------------------------------------------------------- maps

    static final int T_GRASS = 0, T_PATH = 1, T_WATER = 2, T_FLOWER = 3, T_PORTAL = 4, T_TREE = 5, T_ROCK = 6,
            T_BAMBOO = 7, T_FLOOR = 8;
    static final int TW = 16, TH = 16;

    static final class Npc {
        final int id, kind, role, level, tx, ty, dir, respawn;
        final String name, file;
        final int[] groups;

        Npc(int id, String name, String file, int kind, int role, int level, int tx, int ty, int dir, int[] groups, int respawn) {
            this.id = id;
            this.name = name;
            this.file = file;
            this.kind = kind;
            this.role = role;
            this.level = level;
            this.tx = tx;
            this.ty = ty;
            this.dir = dir;
            this.groups = groups;
            this.respawn = respawn;
        }
    }

    static final class Portal {
        final int tx, ty, toMap, toX, toY;
        final String label;

        Portal(int tx, int ty, String label, int toMap, int toX, int toY) {
            this.tx = tx;
            this.ty = ty;
            this.label = label;
            this.toMap = toMap;
            this.toX = toX;
            this.toY = toY;
        }
    }

    static final class MapDef {
        final int id, cols, rows, flags;
        final String name;
        final byte[] ground, objects;
        final List<Portal> portals = new ArrayList<>();
        final List<Npc> npcs = new ArrayList<>();

        MapDef(int id, String name, int cols, int rows, int flags) {
            this.id = id;
            this.name = name;
            this.cols = cols;
            this.rows = rows;
            this.flags = flags;
            ground = new byte[cols * rows];
            objects = new byte[cols * rows];
            java.util.Arrays.fill(objects, (byte) -1);
        }

        void set(int c, int r, int tile) {
            if (tile >= T_TREE && tile <= T_BAMBOO) {
                objects[r * cols + c] = (byte) tile;
            } else {
                ground[r * cols + c] = (byte) tile;
                objects[r * cols + c] = -1;
            }
        }

        boolean blocked(int c, int r) {
            if (c < 0 || r < 0 || c >= cols || r >= rows) {
                return true;
            }
            return objects[r * cols + c] >= 0 || ground[r * cols + c] == T_WATER;
        }

        Portal portalAt(int c, int r) {
            for (Portal p : portals) {
                if (p.tx == c && p.ty == r) {
                    return p;
                }
            }
            return null;
        }

        Npc npc(int id) {
            for (Npc n : npcs) {
                if (n.id == id) {
                    return n;
                }
            }
            return null;
        }

        /** Camera.read: header, tile names, blocked cells, 2 TileLayers (ground; objects, sprites between their rows), portals. */
        byte[] bytes() {
            Out o = new Out().s(id).u(name).b(TW).b(TH).s(cols).s(rows).b(0).b(flags).s(Assets.TILES.length);
            for (String t : Assets.TILES) {
                o.u(t);
            }
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    o.b(blocked(c, r) ? 1 : 0);
                }
            }
            o.b(2);
            for (int layer = 0; layer < 2; layer++) {
                byte[] cells = layer == 0 ? ground : objects;
                int n = 0;
                for (byte t : cells) {
                    n += t >= 0 ? 1 : 0;
                }
                // a tile stands on its bottom centre: (col * TW + TW / 2, row * TH + TH - 1) keeps it in its own row
                o.b(0).s(n);
                for (int k = 0; k < cells.length; k++) {
                    if (cells[k] >= 0) {
                        o.s(k % cols * TW + TW / 2).s(k / cols * TH + TH - 1).b(cells[k]).b(0);
                    }
                }
            }
            o.s(portals.size());
            for (Portal p : portals) {
                o.s(p.tx * TW).s(p.ty * TH).u(p.label);
            }
            return o.done();
        }

        /** The NPC list of reply 21 (Action.decode). */
        byte[] npcBytes() {
            Out o = new Out().s(npcs.size());
            for (Npc n : npcs) {
                o.i(n.id).u(n.name).u(n.file).b(n.kind).b(n.role).b(n.level).s(n.tx * TW).s(n.ty * TH).b(n.dir)
                        .b(n.groups.length);
                for (int g : n.groups) {
                    o.s(g);
                }
                o.s(n.respawn);
            }
            return o.done();
        }
    }

    static final Map<Integer, MapDef> maps = new TreeMap<>();

    private static int noise(int c, int r, int seed) {
        int h = c * 73856093 ^ r * 19349663 ^ seed * 83492791;
        return (h ^ h >>> 13) & 0xFF;
    }

    static {
        // 1: the starting village, safe zone; path east to the forest
        MapDef v = new MapDef(1, "L\u00e0ng T\u00e2n Th\u1ee7", 24, 20, 1);
        for (int r = 0; r < v.rows; r++) {
            for (int c = 0; c < v.cols; c++) {
                v.set(c, r, noise(c, r, 1) < 30 ? T_FLOWER : T_GRASS);
                if (r == 10 || c == 11 && r > 2 && r < 17) {
                    v.set(c, r, T_PATH);
                }
                if (c >= 2 && c <= 5 && r >= 2 && r <= 5) {
                    v.set(c, r, T_WATER);
                }
                if (c == 0 || r == 0 || c == v.cols - 1 || r == v.rows - 1) {
                    v.set(c, r, T_TREE);
                }
            }
        }
        v.set(17, 4, T_ROCK);
        v.set(19, 15, T_ROCK);
        v.set(4, 15, T_ROCK);
        for (int c = 12; c <= 15; c++) {
            v.set(c, 6, T_FLOOR);
        }
        v.set(23, 10, T_PORTAL);
        v.portals.add(new Portal(23, 10, "R\u1eebng Tr\u00fac", 2, 1, 10));
        v.npcs.add(new Npc(11, "Tr\u01b0\u1edfng L\u00e0ng", "n_elder", 0, 7, 30, 8, 8, 0, new int[0], 0));
        v.npcs.add(new Npc(12, "Ch\u1ee7 Ti\u1ec7m", "n_shop", 0, 2, 20, 13, 7, 0, new int[0], 0));
        v.npcs.add(new Npc(13, "Th\u01b0\u01a1ng Nh\u00e2n", "n_trader", 0, 9, 20, 16, 12, 0, new int[0], 0));
        v.npcs.add(new Npc(14, "S\u1ee9 Gi\u1ea3 Bang H\u1ed9i", "n_guild", 0, 10, 40, 8, 13, 0, new int[0], 0));
        v.npcs.add(new Npc(15, "Ng\u01b0\u1eddi Nu\u00f4i Th\u00fa", "n_pet", 0, 12, 20, 18, 7, 0, new int[0], 0));
        maps.put(1, v);

        // 2: the bamboo forest with two monster groups; path west back to the village
        MapDef f = new MapDef(2, "R\u1eebng Tr\u00fac", 24, 20, 0);
        for (int r = 0; r < f.rows; r++) {
            for (int c = 0; c < f.cols; c++) {
                f.set(c, r, T_GRASS);
                if (r == 10) {
                    f.set(c, r, T_PATH);
                } else if (c == 0 || r == 0 || c == f.cols - 1 || r == f.rows - 1) {
                    f.set(c, r, T_BAMBOO);
                } else if (noise(c, r, 2) < 26 && Math.abs(c - 9) + Math.abs(r - 6) > 2 && Math.abs(c - 16) + Math.abs(r - 14) > 2) {
                    f.set(c, r, noise(c, r, 3) < 128 ? T_BAMBOO : T_TREE);
                }
            }
        }
        f.set(f.cols - 1, 10, T_BAMBOO);
        f.set(0, 10, T_PORTAL);
        f.portals.add(new Portal(0, 10, "L\u00e0ng T\u00e2n Th\u1ee7", 1, 22, 10));
        f.npcs.add(new Npc(21, "S\u00f3i X\u00e1m", "m_wolf", 1, 1, 3, 9, 6, 0, new int[] {1}, 30));
        f.npcs.add(new Npc(16, "Ti\u1ec1u Phu", "n_woodcutter", 0, 3, 15, 3, 8, 0, new int[0], 0));
        f.npcs.add(new Npc(22, "Heo R\u1eebng", "m_boar", 1, 1, 5, 16, 14, 0, new int[] {2}, 30));
        maps.put(2, f);
        for (MapDef m : maps.values()) {
            for (Npc n : m.npcs) {
                m.set(n.tx, n.ty, m.ground[n.ty * m.cols + n.tx] == T_WATER ? T_GRASS : m.ground[n.ty * m.cols + n.tx]);
            }
        }
    }
}
