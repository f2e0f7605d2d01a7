/*
 * Dispatches item, shop, stall, order-market and pet requests: `handle` returns true for every
 * type it matches and false otherwise, so `Jobs.handle` can pass the request on to the next
 * handler. Each case reads its fields from `In` in wire order and checks them against the role's
 * inventory map (slot to `Stack`), its money and the shared `Jobs.orders` list. A check that fails
 * queues a notice on the `Reply`; otherwise the branch changes the state, then queues the player
 * record and the touched bag slots. Pets are `Stack`s held in the `PET_FROM`..`PET_TO` slots,
 * found by slot through `pet` or by id through `petSlotById`, and `move` recomputes attack and
 * defense from worn slots 0-19 after each swap. A stall sale also queues the owner's record, bag
 * slot, chat line and sold cell through `Jobs.push`, which reaches that owner only while they have
 * an online session.
 */
package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import server.GameServer.In;
import server.GameServer.Session;
import server.Jobs.Order;
import server.Jobs.Pet;
import server.Out.Reply;
import server.World.Item;
import server.World.Role;
import server.World.Stack;

/**
 * Part of the game-server stand-in: items and what is done with them - use, discard, identify,
 * tidy, equip (the look bits follow Player.writeBits), repair, gems, refining, the NPC shop, stalls,
 * the order market and pets. The bag changes go back as reply 88 (and the money as reply 10).
 */
final class Items {
    static boolean handle(Session ss, int type, In in, Reply r) {
        Role c = ss.role;
        switch (type) {
            case Jobs.USE_ITEM:
                use(c, in.i(), in.s(), r);
                return true;
            case Jobs.MOVE_ITEM:
                move(c, in.s(), in.s(), in.b(), r);
                return true;
            case Jobs.DISCARD: {
                int slot = in.s(), n = in.i();
                Stack st = c.inv.get(slot);
                if (st == null || slot < World.BAG_FROM) {
                    Jobs.notice(r, "Kh\u00f4ng c\u00f3 v\u1eadt ph\u1ea9m!");
                } else {
                    st.count -= Math.max(1, Math.min(n, st.count));
                    if (st.count <= 0) {
                        c.inv.remove(slot);
                    }
                    Jobs.bag(c, r, slot);
                }
                return true;
            }
            case Jobs.TIDY_BAG:
                tidy(c, in.b() == 2 ? World.BAG_FROM + 32 : World.BAG_FROM, r);
                return true;
            case Jobs.IDENTIFY: {
                int slot = in.s(), tool = in.s();
                Stack st = c.inv.get(slot), t = c.inv.get(tool);
                if (st == null || st.item.category != 8) {
                    Jobs.notice(r, "V\u1eadt ph\u1ea9m kh\u00f4ng c\u1ea7n gi\u00e1m \u0111\u1ecbnh!");
                } else if (t == null || t.item.category != 3) {
                    Jobs.notice(r, "C\u1ea7n cu\u1ed9n gi\u00e1m \u0111\u1ecbnh!");
                } else {
                    c.inv.put(slot, new Stack(World.item(13), 1));
                    if (--t.count <= 0) {
                        c.inv.remove(tool);
                    }
                    Jobs.bag(c, r, slot, tool);
                    Jobs.notice(r, "Gi\u00e1m \u0111\u1ecbnh \u0111\u01b0\u1ee3c " + World.item(13).name + "!");
                }
                return true;
            }
            case Jobs.REPAIR:
                repair(c, in.s(), r);
                return true;
            case Jobs.GEM: {
                int slot = in.s(), gem = in.s();
                Stack st = c.inv.get(slot), g = c.inv.get(gem);
                if (st == null || st.item.category != 1) {
                    Jobs.notice(r, "H\u00e3y ch\u1ecdn trang b\u1ecb!");
                } else if (g == null || g.item.id != 21) {
                    Jobs.notice(r, "V\u1eadt ph\u1ea9m n\u00e0y kh\u00f4ng kh\u1ea3m \u0111\u01b0\u1ee3c!");
                } else if (st.gems >= 3) {
                    Jobs.notice(r, "Trang b\u1ecb \u0111\u00e3 kh\u1ea3m \u0111\u1ee7 3 vi\u00ean!");
                } else {
                    st.gems++;
                    st.bonus += 5;
                    if (--g.count <= 0) {
                        c.inv.remove(gem);
                    }
                    Jobs.bag(c, r, slot, gem);
                }
                return true;
            }
            case Jobs.REFINE: {
                int slot = in.s();
                Stack st = c.inv.get(slot);
                if (st == null || st.item.category != 1 || st.item.quality < 4 || st.item.level < 10) {
                    Jobs.notice(r, "Ch\u1ec9 trang b\u1ecb v\u00e0ng c\u1ea5p 10 tr\u1edf l\u00ean m\u1edbi n\u1ed9i h\u00f3a \u0111\u01b0\u1ee3c!");
                } else if (c.gold < 1000) {
                    Jobs.notice(r, "C\u1ea7n 1000 ti\u1ec1n!");
                } else {
                    c.gold -= 1000;
                    st.refine++;
                    st.bonus += 10;
                    Jobs.player(c, r);
                    Jobs.bag(c, r, slot);
                }
                return true;
            }
            case Jobs.SHOP_BUY: {
                int shopType = in.s();
                in.b();
                int id = in.i(), slot = in.s(), n = Math.max(1, in.b());
                Item it = World.item(id);
                Stack st = c.inv.get(slot);
                if (it == null || java.util.Arrays.stream(Jobs.goods(shopType)).noneMatch(g -> g == id)) {
                    Jobs.notice(r, "C\u1eeda h\u00e0ng kh\u00f4ng b\u00e1n m\u00f3n n\u00e0y!");
                } else if (!c.has(it.gold * n, it.silver * n, it.copper * n)) {
                    Jobs.notice(r, "Kh\u00f4ng \u0111\u1ee7 ti\u1ec1n!");
                } else if (slot < World.BAG_FROM || slot >= World.BAG_TO || st != null && (st.item != it || st.count + n > it.maxStack)) {
                    Jobs.notice(r, "T\u00fai \u0111\u00e3 \u0111\u1ea7y!");
                } else {
                    // each price in its own currency
                    c.pay(it.gold * n, it.silver * n, it.copper * n);
                    if (st == null) {
                        c.inv.put(slot, new Stack(it, n));
                    } else {
                        st.count += n;
                    }
                }
                // the client changed bag and money itself: the server's state is what counts
                Jobs.player(c, r);
                Jobs.bag(c, r, slot);
                return true;
            }
            case Jobs.SHOP_SELL: {
                in.s();
                in.b();
                int id = in.i(), slot = in.s(), n = Math.max(1, in.b());
                Stack st = c.inv.get(slot);
                if (st == null || st.item.id != id || (st.item.flags & 1) == 0) {
                    Jobs.notice(r, "V\u1eadt ph\u1ea9m n\u00e0y kh\u00f4ng b\u00e1n \u0111\u01b0\u1ee3c!");
                } else {
                    n = Math.min(n, st.count);
                    c.pay(-st.item.gold * n, -st.item.silver * n, -st.item.copper * n);
                    if ((st.count -= n) <= 0) {
                        c.inv.remove(slot);
                    }
                }
                Jobs.player(c, r);
                Jobs.bag(c, r, slot);
                return true;
            }
            case Jobs.STALL_OPEN:
                openStall(c, in, r);
                return true;
            case Jobs.STALL_BUY:
                buyFromStall(c, in, r);
                return true;
            case Jobs.ORDER_SEARCH:
                search(c, in, r);
                return true;
            case Jobs.ORDER_VIEW: {
                Order o = order(in.i());
                if (o == null) {
                    Jobs.notice(r, "\u0110\u01a1n h\u00e0ng kh\u00f4ng c\u00f2n!");
                } else {
                    r.add(Jobs.R_ORDER, o.write(new Out()));
                }
                return true;
            }
            case Jobs.ORDER_BUY:
                buyOrder(c, in.i(), r);
                return true;
            case Jobs.ORDER_CANCEL: {
                Order o = order(in.i());
                // a sell order's goods go back to the owner's bag
                int[] got = o == null || o.ownerId != c.id || o.type != 1 ? new int[0] : Jobs.give(c, o.item, o.quantity);
                if (o == null || o.ownerId != c.id) {
                    Jobs.notice(r, "Ch\u1ec9 h\u1ee7y \u0111\u01b0\u1ee3c \u0111\u01a1n h\u00e0ng c\u1ee7a m\u00ecnh!");
                } else if (got == null) {
                    Jobs.notice(r, "T\u00fai \u0111\u00e3 \u0111\u1ea7y!");
                } else {
                    Jobs.orders.remove(o);
                    r.add(Jobs.R_ORDER_CANCELLED, new Out().i(o.id));
                    Jobs.bag(c, r, got);
                }
                return true;
            }
            case Jobs.ORDER_SUPPLY:
                supply(c, in.i(), in.s(), r);
                return true;
            case Jobs.PET_RENAME: {
                int slot = in.s();
                String name = in.u().trim();
                Pet p = pet(c, slot);
                if (p == null) {
                    Jobs.notice(r, "Kh\u00f4ng c\u00f3 th\u00fa nu\u00f4i!");
                } else if (name.isEmpty() || name.length() > 12) {
                    Jobs.notice(r, "T\u00ean t\u1eeb 1 \u0111\u1ebfn 12 k\u00fd t\u1ef1!");
                } else {
                    p.name = name;
                    r.add(Jobs.R_PET_NAME, new Out().s(slot).u(name));
                }
                return true;
            }
            case Jobs.PET_RELEASE: {
                int slot = in.s();
                if (pet(c, slot) == null) {
                    Jobs.notice(r, "Kh\u00f4ng c\u00f3 th\u00fa nu\u00f4i!");
                    return true;
                }
                c.inv.remove(slot);
                if (c.petSlot == slot) {
                    c.petSlot = -1;
                    Jobs.player(c, r);
                }
                Jobs.bag(c, r, slot);
                return true;
            }
            case Jobs.PET_DEPLOY: {
                int slot = in.s();
                Pet p = pet(c, Math.abs(slot));
                if (slot < 0 || p == null) {
                    c.petSlot = -1;
                } else if (p.tired >= 100) {
                    Jobs.notice(r, "Pet m\u1ec7t m\u1ecfi! Kh\u00f4ng th\u1ec3 ch\u01a1i!");
                    return true;
                } else {
                    c.petSlot = slot;
                }
                Jobs.player(c, r);
                return true;
            }
            case Jobs.PET_ENHANCE: {
                int slot = in.s(), food = in.s();
                Pet p = pet(c, slot);
                Stack st = c.inv.get(food);
                if (p == null || st == null || st.item.category != 2) {
                    Jobs.notice(r, "Kh\u00f4ng th\u1ec3 d\u00f9ng cho th\u00fa nu\u00f4i!");
                    return true;
                }
                feed(p, st.item);
                if (--st.count <= 0) {
                    c.inv.remove(food);
                }
                Jobs.bag(c, r, slot, food);
                return true;
            }
            case Jobs.PET_EQUIP: {
                int petId = in.i();
                in.i();
                int slotType = in.s(), newId = in.i(), bagIndex = in.s();
                int ps = petSlotById(c, petId);
                Stack bag = c.inv.get(bagIndex);
                if (ps < 0 || slotType < 20 || slotType > 22) {
                    Jobs.notice(r, "Kh\u00f4ng c\u00f3 th\u00fa nu\u00f4i!");
                    // the client moved the item out of its bag cell first: it goes back
                    Jobs.bag(c, r, bagIndex);
                    return true;
                }
                Pet p = c.inv.get(ps).pet;
                Stack old = p.equip[slotType - 20];
                if (newId == -1) {
                    p.equip[slotType - 20] = null;
                    if (old != null && bag == null) {
                        c.inv.put(bagIndex, old);
                    }
                } else if (bag != null && bag.item.id == newId) {
                    p.equip[slotType - 20] = bag;
                    c.inv.remove(bagIndex);
                    if (old != null) {
                        c.inv.put(bagIndex, old);
                    }
                }
                Jobs.bag(c, r, ps, bagIndex);
                return true;
            }
            case Jobs.PET_REST: {
                in.b();
                int slot = in.s(), n = 0;
                List<Integer> changed = new ArrayList<>();
                for (int s = World.PET_FROM; s < World.PET_TO; s++) {
                    Pet p = pet(c, s);
                    if (p != null && p.tired > 0 && (slot < World.PET_FROM || s == slot)) {
                        n++;
                        changed.add(s);
                    }
                }
                if (n == 0) {
                    Jobs.notice(r, "Th\u00fa nu\u00f4i kh\u00f4ng m\u1ec7t m\u1ecfi.");
                } else if (c.gold < 20 * n) {
                    Jobs.notice(r, "C\u1ea7n " + 20 * n + " ti\u1ec1n!");
                } else {
                    c.gold -= 20 * n;
                    for (int s : changed) {
                        pet(c, s).tired = 0;
                    }
                    Jobs.player(c, r);
                    Jobs.bag(c, r, changed.stream().mapToInt(Integer::intValue).toArray());
                }
                return true;
            }
            case Jobs.ANSWER_PET: {
                int id = in.i();
                Jobs.notice(r, in.b() == 1 ? "\u0110\u00e3 nh\u1eadn th\u00fa nu\u00f4i." : "\u0110\u00e3 t\u1eeb ch\u1ed1i.");
                return true;
            }
        }
        return false;
    }

    static Pet pet(Role c, int slot) {
        Stack st = c.inv.get(slot);
        return st == null ? null : st.pet;
    }

    static int petSlotById(Role c, int id) {
        for (int s = World.PET_FROM; s < World.PET_TO; s++) {
            Pet p = pet(c, s);
            if (p != null && p.id == id) {
                return s;
            }
        }
        return -1;
    }

    static void feed(Pet p, Item food) {
        p.hp = Math.min(p.maxHp, p.hp + food.value);
        petExp(p, 30);
    }

    /** The pet's experience grows; each full bar is a level up. */
    static void petExp(Pet p, int exp) {
        p.exp += exp;
        while (p.exp >= p.maxExp) {
            p.exp -= p.maxExp;
            p.level++;
            p.maxExp = p.level * 50;
            p.maxHp += 20;
            p.maxMp += 5;
            p.hp = p.maxHp;
            p.str++;
            p.phy++;
            p.agi++;
        }
    }

    static void use(Role c, int target, int slot, Reply r) {
        Stack st = c.inv.get(slot);
        if (st == null) {
            Jobs.notice(r, "Kh\u00f4ng c\u00f3 v\u1eadt ph\u1ea9m!");
            return;
        }
        Item it = st.item;
        if (target != -1) {
            int ps = petSlotById(c, target);
            if (ps < 0 || it.category != 2) {
                Jobs.notice(r, "Kh\u00f4ng th\u1ec3 d\u00f9ng cho th\u00fa nu\u00f4i!");
                return;
            }
            feed(c.inv.get(ps).pet, it);
            if (--st.count <= 0) {
                c.inv.remove(slot);
            }
            Jobs.bag(c, r, slot, ps);
            return;
        }
        if (it.category == 2 && (it.flags & 4) == 0) {
            if (it.effect == 27) {
                c.hp = Math.min(Jobs.maxHp(c), c.hp + it.value);
            } else {
                c.mp = Math.min(Jobs.maxMp(c), c.mp + it.value);
            }
            if (--st.count <= 0) {
                c.inv.remove(slot);
            }
            Jobs.player(c, r);
            Jobs.bag(c, r, slot);
        } else if (it.category == 5) {
            // the newcomer's bag opens into potions, a ring and a gem
            int free = 0;
            for (int s = World.BAG_FROM; s < World.BAG_TO; s++) {
                free += c.inv.containsKey(s) ? 0 : 1;
            }
            if (free < 3) {
                Jobs.notice(r, "T\u00fai \u0111\u00e3 \u0111\u1ea7y!");
                return;
            }
            c.inv.remove(slot);
            int[] changed = Jobs.join(new int[] {slot}, Jobs.give(c, World.item(1), 5));
            changed = Jobs.join(changed, Jobs.give(c, World.item(12), 1));
            changed = Jobs.join(changed, Jobs.give(c, World.item(21), 1));
            changed = Jobs.join(changed, Jobs.give(c, World.item(4), 3));
            Jobs.bag(c, r, changed);
            Jobs.notice(r, "M\u1edf t\u00fai t\u00e2n th\u1ee7: b\u00ecnh m\u00e1u x5, nh\u1eabn \u0111\u1ed3ng, h\u1ed3ng ng\u1ecdc, th\u1ee9c \u0103n th\u00fa nu\u00f4i x3!");
        } else {
            Jobs.notice(r, "Kh\u00f4ng th\u1ec3 d\u00f9ng v\u1eadt ph\u1ea9m n\u00e0y!");
        }
    }

    static boolean fits(Stack st, int slot) {
        if (slot >= 20) {
            return true;
        }
        if (st == null) {
            return true;
        }
        int want = st.item.equipSlot;
        return st.item.category == 1 && (want == slot || want >= 12 && want <= 15 && (want & 1) == (slot & 1) && slot >= 12 && slot <= 15);
    }

    /** Swaps two inventory slots when whatever lands in a worn slot (0-19) fits it and the level allows. */
    static void move(Role c, int target, int source, int mode, Reply r) {
        Stack a = c.inv.get(target), b = c.inv.get(source);
        boolean inRange = target >= 0 && source >= 0 && target < World.BAG_TO && source < World.BAG_TO;
        if (!inRange || b == null && a == null || !fits(b, target) || !fits(a, source)
                || target < 20 && b != null && b.item.level > c.level || source < 20 && a != null && a.item.level > c.level) {
            Jobs.notice(r, "Kh\u00f4ng th\u1ec3 trang b\u1ecb!");
            Jobs.player(c, r);
            if (inRange) {
                Jobs.bag(c, r, target, source);
            }
            return;
        }
        put(c, target, b);
        put(c, source, a);
        for (int s : new int[] {target, source}) {
            if (s < 20) {
                look(c, s, c.inv.get(s));
            }
        }
        for (Jobs.Quest q : Jobs.quests.values()) {
            int[] p = c.quests.get(q.id);
            if (p != null && q.objType == 4 && target < 20 && b != null && b.item.id == q.target) {
                p[0] = 1;
                r.add(GameServer.R_QUESTS, Jobs.questList(c));
                // the bag's slots again: the open equipment screen refreshes (ItemSlot.notifyChanged) with the quest done
                Jobs.bag(c, r, target, source);
            }
        }
        c.attack = 12 + c.force * 2;
        c.defense = 6 + c.physique;
        // what the fate points added (ADD_POINTS page 1) stays
        c.attack += c.fateAttack;
        c.defense += c.fateDefense;
        for (int s = 0; s < 20; s++) {
            Stack w = c.inv.get(s);
            if (w != null) {
                if (s == 2) {
                    c.attack += w.item.power + w.bonus;
                } else {
                    c.defense += w.item.power + w.bonus;
                }
            }
        }
        Jobs.player(c, r);
    }

    static void put(Role c, int slot, Stack st) {
        if (st == null) {
            c.inv.remove(slot);
        } else {
            c.inv.put(slot, st);
        }
    }

    /** The look bits of a worn slot (Player.writeBits offsets): weapon = part 6, body = part 5. */
    static void look(Role c, int slot, Stack st) {
        int f = c.faction < 0 || c.faction > 3 ? 0 : c.faction;
        if (slot == 2) {
            World.setBits(c.look, 27, 5, st == null ? 0 : st.item.model);
        } else if (slot == 5) {
            World.setBits(c.look, 19, 6, st == null ? new int[] {1, 3, 5, 7}[f] + (c.gender == 1 ? 1 : 0) : st.item.model);
        }
    }

    static void tidy(Role c, int from, Reply r) {
        List<Stack> list = new ArrayList<>();
        for (int s = from; s < from + 32; s++) {
            Stack st = c.inv.remove(s);
            if (st == null) {
                continue;
            }
            for (Stack o : list) {
                if (o.item == st.item && o.pet == null && st.pet == null && o.count < o.item.maxStack && o.item.category != 1) {
                    int n = Math.min(st.count, o.item.maxStack - o.count);
                    o.count += n;
                    st.count -= n;
                }
            }
            if (st.count > 0) {
                list.add(st);
            }
        }
        list.sort(Comparator.comparingInt((Stack s) -> s.item.category).thenComparingInt(s -> s.item.id));
        for (int k = 0; k < list.size(); k++) {
            c.inv.put(from + k, list.get(k));
        }
        Jobs.bag(c, r, GameServer.range(from, from + 32));
    }

    static void repair(Role c, int slot, Reply r) {
        List<Stack> list = new ArrayList<>();
        List<Integer> slots = new ArrayList<>();
        if (slot == -1) {
            for (int s = 0; s < 20; s++) {
                if (c.inv.containsKey(s)) {
                    list.add(c.inv.get(s));
                    slots.add(s);
                }
            }
        } else if (slot == -2) {
            Pet p = pet(c, c.petSlot);
            for (int k = 0; p != null && k < 3; k++) {
                if (p.equip[k] != null) {
                    list.add(p.equip[k]);
                    slots.add(c.petSlot);
                }
            }
        } else if (c.inv.get(slot) != null && c.inv.get(slot).item.category == 1) {
            list.add(c.inv.get(slot));
            slots.add(slot);
        }
        int cost = 0;
        for (Stack st : list) {
            cost += st.item.maxDurability - st.durability;
        }
        if (list.isEmpty()) {
            Jobs.notice(r, "Kh\u00f4ng c\u00f3 trang b\u1ecb c\u1ea7n s\u1eeda!");
        } else if (cost > c.gold) {
            Jobs.notice(r, "S\u1eeda ch\u1eefa c\u1ea7n " + cost + " ti\u1ec1n!");
        } else {
            c.gold -= cost;
            for (Stack st : list) {
                st.durability = st.item.maxDurability;
            }
            Jobs.player(c, r);
            Jobs.bag(c, r, slots.stream().mapToInt(Integer::intValue).distinct().toArray());
            if (cost == 0) {
                Jobs.notice(r, "Trang b\u1ecb c\u00f2n nguy\u00ean v\u1eb9n.");
            }
        }
    }

    /** A battle fought: each worn piece loses a point of durability, which repair gives back. */
    static void wear(Role c, Reply r) {
        List<Integer> slots = new ArrayList<>();
        for (int s = 0; s < 20; s++) {
            Stack st = c.inv.get(s);
            if (st != null && st.item.category == 1 && st.durability > 0) {
                st.durability--;
                slots.add(s);
            }
        }
        Jobs.bag(c, r, slots.stream().mapToInt(Integer::intValue).toArray());
    }

    // ---------------------------------------------------------------- stalls

    /** STALL_OPEN: name; short n; n x (int itemId; byte index; short slot; short count; int gold; int level; int money). */
    static void openStall(Role c, In in, Reply r) {
        c.stallName = in.u();
        int n = in.s();
        List<int[]> list = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            int[] l = {in.i(), in.b(), in.s(), in.s(), in.i(), in.i(), in.i()};
            Stack st = c.inv.get(l[2]);
            if (st == null || st.item.id != l[0] || st.count < l[3] || l[3] <= 0) {
                Jobs.notice(r, "V\u1eadt ph\u1ea9m b\u00e0y b\u00e1n kh\u00f4ng h\u1ee3p l\u1ec7!");
                return;
            }
            list.add(l);
        }
        if (list.isEmpty()) {
            Jobs.notice(r, "Ch\u01b0a b\u00e0y m\u00f3n n\u00e0o!");
            return;
        }
        c.stall = list;
        r.add(Jobs.R_OWN_STALL, new byte[0]);
    }

    /** Reply 101 (GameCanvas.handleEvent): byte the grid cell of a listing sold. */
    static final int R_STALL_SOLD = 101;

    /** STALL_BUY: int ownerId; short stallId; the listing. */
    static void buyFromStall(Role c, In in, Reply r) {
        Role owner = World.roleIndex.get(in.i());
        in.s();
        int itemId = in.i(), index = in.b();
        if (owner == null || owner.stall == null || owner == c) {
            Jobs.notice(r, "Gian h\u00e0ng \u0111\u00e3 \u0111\u00f3ng!");
            return;
        }
        int[] l = null;
        for (int[] k : owner.stall) {
            l = k[0] == itemId && k[1] == index ? k : l;
        }
        Stack st = l == null ? null : owner.inv.get(l[2]);
        int price = l == null ? 0 : l[4] * 1000 + l[6];
        if (st == null || st.item.id != itemId) {
            Jobs.notice(r, "M\u00f3n h\u00e0ng \u0111\u00e3 b\u00e1n!");
        } else if (!c.has(l[4], l[5], l[6])) {
            Jobs.notice(r, "Kh\u00f4ng \u0111\u1ee7 ti\u1ec1n!");
        } else {
            int[] got = Jobs.give(c, st.item, l[3]);
            if (got == null) {
                Jobs.notice(r, "T\u00fai \u0111\u00e3 \u0111\u1ea7y!");
                return;
            }
            c.pay(l[4], l[5], l[6]);
            owner.pay(-l[4], -l[5], -l[6]);
            if ((st.count -= l[3]) <= 0) {
                owner.inv.remove(l[2]);
            }
            owner.stall.remove(l);
            Jobs.player(c, r);
            Jobs.bag(c, r, got);
            Jobs.pushPlayer(owner.id);
            Jobs.pushBag(owner.id, l[2]);
            Jobs.push(owner.id, GameServer.R_CHAT, Jobs.chat(0, 0, "", c.name + " mua " + st.item.name + " x" + l[3] + ": +" + price));
            // the sold listing's grid cell leaves the stall views open at the buyer and the owner
            r.add(R_STALL_SOLD, new Out().b(l[1]));
            Jobs.push(owner.id, R_STALL_SOLD, new Out().b(l[1]));
        }
    }

    // ---------------------------------------------------------------- order market

    static Order order(int id) {
        for (Order o : Jobs.orders) {
            if (o.id == id) {
                return o;
            }
        }
        return null;
    }

    /**
     * ORDER_SEARCH. Mode 0 lists the sell orders, 3 the wanted orders, 1 / 2 the sell / wanted orders
     * of ownerId; filters: item type (1 equipment, 2 props, 4 pets), quality, level range, keyword; sort
     * 1/2 price, 3/4 quality, 5/6 level. Reply 30: byte mode; int total; int offset; byte n; n x Order.
     */
    static void search(Role c, In in, Reply r) {
        int mode = in.b(), rmin = in.b(), rmax = in.b(), quality = in.b();
        in.i();
        int typeCode = in.b();
        in.b();
        in.b();
        String key = in.u().toLowerCase();
        int owner = in.i(), offset = Math.max(0, in.i()), size = Math.max(1, in.b()), sort = in.b();
        List<Order> list = new ArrayList<>();
        for (Order o : Jobs.orders) {
            boolean type = mode == 0 || mode == 1 ? o.type == 1 : o.type == 2;
            boolean own = mode == 1 || mode == 2 ? o.ownerId == owner || o.ownerId == c.id : true;
            boolean kind = typeCode <= 0 || typeCode == 1 && o.item.category == 1 || typeCode == 4 && o.item.category == 4
                    || typeCode == 2 && o.item.category != 1 && o.item.category != 4;
            boolean level = rmax <= 0 || o.item.level >= rmin && o.item.level <= rmax;
            if (type && own && kind && level && o.item.quality >= Math.max(0, quality - 1)
                    && (key.isEmpty() || o.item.name.toLowerCase().contains(key))) {
                list.add(o);
            }
        }
        Comparator<Order> by = sort == 1 || sort == 2 ? Comparator.comparingInt(o -> o.copper)
                : sort == 3 || sort == 4 ? Comparator.comparingInt(o -> o.item.quality) : Comparator.comparingInt(o -> o.item.level);
        if (sort > 0) {
            list.sort(sort % 2 == 0 ? by.reversed() : by);
        }
        List<Order> page = list.subList(Math.min(offset, list.size()), Math.min(offset + size, list.size()));
        Out o = new Out().b(mode).i(list.size()).i(offset).b(page.size());
        for (Order k : page) {
            k.write(o);
        }
        r.add(GameServer.R_ORDERS, o);
    }

    /** Buys a whole sell order: its price plus the 3% fee (as OrderScreen counts it). */
    static void buyOrder(Role c, int id, Reply r) {
        Order o = order(id);
        int cost = o == null ? 0 : o.gold * 1000 * 3 / 100 + o.copper * 103 / 100;
        if (o == null || o.type != 1) {
            Jobs.notice(r, "\u0110\u01a1n h\u00e0ng kh\u00f4ng c\u00f2n!");
        } else if (o.ownerId == c.id) {
            Jobs.notice(r, "Kh\u00f4ng th\u1ec3 mua h\u00e0ng c\u1ee7a m\u00ecnh!");
        } else if (c.gold < cost) {
            Jobs.notice(r, "\u0110\u1ed3ng kh\u00f4ng \u0111\u1ee7, c\u1ea7n " + cost + "!");
        } else {
            int[] got = Jobs.give(c, o.item, o.quantity);
            if (got == null) {
                Jobs.notice(r, "T\u00fai \u0111\u00e3 \u0111\u1ea7y!");
                return;
            }
            c.gold -= cost;
            Jobs.orders.remove(o);
            r.add(Jobs.R_ORDER_GONE, new Out().i(o.id));
            Jobs.player(c, r);
            Jobs.bag(c, r, got);
        }
    }

    /** Supplies count items to a wanted order at its unit price. */
    static void supply(Role c, int id, int count, Reply r) {
        Order o = order(id);
        if (o == null || o.type != 2) {
            Jobs.notice(r, "\u0110\u01a1n h\u00e0ng kh\u00f4ng c\u00f2n!");
        } else if (count <= 0 || count > o.quantity) {
            Jobs.notice(r, "H\u00e3y ki\u1ec3m tra s\u1ed1 l\u01b0\u1ee3ng! (1-" + o.quantity + ")");
        } else if (Jobs.count(c, o.item.id) < count) {
            Jobs.notice(r, "T\u00fai kh\u00f4ng \u0111\u1ee7 " + o.item.name + "!");
        } else {
            int[] changed = Jobs.take(c, o.item.id, count);
            c.gold += o.copper * count;
            o.quantity -= count;
            if (o.quantity == 0) {
                Jobs.orders.remove(o);
                r.add(Jobs.R_ORDER_GONE, new Out().i(o.id));
            }
            Jobs.player(c, r);
            Jobs.bag(c, r, changed);
            Jobs.notice(r, "\u0110\u00e3 cung c\u1ea5p " + o.item.name + " x" + count + ": +" + o.copper * count);
        }
    }
}
