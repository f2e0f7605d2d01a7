package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.Out.Reply;
import server.World.Role;
import server.World.Stack;

/**
 * Part of the game-server stand-in: a fight between two players (a PK, or a duel that both asked
 * for), run by the server (BattleScreen.autoBattle in both clients). The one attacked stands in
 * slot 4, its active pet in 5; the attacker in 15, its pet in 14. Reply 38 starts it: byte n;
 * n x (byte slot; byte kind: 2 a player, short n and the record Player.loadFromBytes reads, 4 a
 * pet, ChannelGroup.read). Each side's choices (SKILL, AUTO_BATTLE) wait until every unit standing
 * has one (or is on auto); the turn is then worked out and sent to both as reply 39: byte n;
 * n x (byte actor slot; byte target slot; short skill id; int the target's HP change).
 */
final class Pvp {
    static final int R_FIGHT = 38, R_TURN = 39;
    /** The fights running, by the ids of the players in them. */
    static final Map<Integer, Pvp> fights = new HashMap<>();
    /** The duels asked for: the asker's id by the id of the one asked. */
    static final Map<Integer, Integer> duels = new HashMap<>();

    /** By slot: the Role or Jobs.Pet, its HP in the fight, its choice {skill id, target}, on auto. */
    final Object[] units = new Object[20];
    final int[] hp = new int[20];
    final int[][] choices = new int[20][];
    final boolean[] auto = new boolean[20];

    /** c attacks o (kind 1), or asks o for a duel (kind 2), which starts once o asks c back. */
    static void ask(Role c, Role o, int kind, Reply r) {
        if (fights.containsKey(c.id) || fights.containsKey(o.id)) {
            Jobs.notice(r, "\u0110ang trong tr\u1eadn \u0111\u1ea5u!");
        } else if (kind == 1 || duels.remove(c.id, o.id)) {
            Pvp f = new Pvp();
            // no monster encounter kept for a capture or reward (Jobs.battleResult) counts in it
            c.battle = o.battle = null;
            f.put(4, o);
            f.put(15, c);
            fights.put(c.id, f);
            fights.put(o.id, f);
            Jobs.push(o.id, R_FIGHT, f.start());
            r.add(R_FIGHT, f.start());
        } else {
            duels.put(o.id, c.id);
            Jobs.push(o.id, GameServer.R_CHAT, Jobs.chat(0, 0, "", c.name + " m\u1eddi b\u1ea1n t\u1ec9 th\u00ed."));
            Jobs.notice(r, "\u0110\u00e3 g\u1eedi l\u1eddi m\u1eddi t\u1ec9 th\u00ed t\u1edbi " + o.name);
        }
    }

    /** The duel c asked for is called off (CANCEL_ACTION). */
    static void cancel(Role c, Reply r) {
        for (Map.Entry<Integer, Integer> e : duels.entrySet()) {
            if (e.getValue() == c.id) {
                duels.remove(e.getKey());
                Jobs.push(e.getKey(), GameServer.R_CHAT, Jobs.chat(0, 0, "", c.name + " \u0111\u00e3 h\u1ee7y b\u1ecf t\u1ec9 th\u00ed."));
                Jobs.notice(r, "\u0110\u00e3 h\u1ee7y b\u1ecf t\u1ec9 th\u00ed.");
                return;
            }
        }
    }

    /** The player in the slot, and its active pet beside it (as the client's battles place a pet). */
    void put(int slot, Role c) {
        units[slot] = c;
        hp[slot] = c.hp;
        Stack st = c.inv.get(c.petSlot);
        if (st != null && st.pet != null && st.pet.hp > 0 && st.pet.tired < 100) {
            units[slot < 10 ? slot + 1 : slot - 1] = st.pet;
            hp[slot < 10 ? slot + 1 : slot - 1] = st.pet.hp;
        }
    }

    Out start() {
        List<Integer> slots = new ArrayList<>();
        for (int s = 0; s < 20; s++) {
            if (units[s] != null) {
                slots.add(s);
            }
        }
        Out o = new Out().b(slots.size());
        for (int s : slots) {
            if (units[s] instanceof Role) {
                byte[] record = ((Role) units[s]).bytes();
                o.b(s).b(2).s(record.length).raw(record);
            } else {
                ((Jobs.Pet) units[s]).write(o.b(s).b(4));
            }
        }
        return o;
    }

    /** A choice (SKILL: the skill id, negative or a second 0 the pet's; the target slot) of c, if c fights. */
    static void choose(Role c, int skill, int target, Reply r) {
        Pvp f = fights.get(c.id);
        if (f == null) {
            return;
        }
        int slot = f.slotOf(c), pet = slot < 10 ? slot + 1 : slot - 1;
        f.choices[skill < 0 || skill == 0 && f.choices[slot] != null && f.hp[pet] > 0 ? pet : slot] = new int[] {Math.abs(skill), target};
        f.turn(c, r);
    }

    /** AUTO_BATTLE: id 0 the player, else its pet, fights on by itself (on 1) or waits for choices. */
    static void auto(Role c, int id, boolean on, Reply r) {
        Pvp f = fights.get(c.id);
        if (f == null) {
            return;
        }
        int slot = f.slotOf(c);
        f.auto[id == 0 ? slot : slot < 10 ? slot + 1 : slot - 1] = on;
        f.turn(c, r);
    }

    /** A ping of c: a turn all on auto goes on. */
    static void ping(Role c, Reply r) {
        if (fights.containsKey(c.id)) {
            fights.get(c.id).turn(c, r);
        }
    }

    int slotOf(Role c) {
        return units[4] == c ? 4 : 15;
    }

    /**
     * Once every unit standing has chosen (or is on auto), each acts in slot order: its skill (or
     * the plain attack) on its target, or on the first enemy standing. A hit takes the stats the
     * encounter rule weighs: the attacker's attack less half the target's defense, at least 1.
     */
    void turn(Role c, Reply r) {
        for (int s = 0; s < 20; s++) {
            if (hp[s] > 0 && choices[s] == null && !auto[s]) {
                return;
            }
        }
        Out o = new Out();
        int n = 0;
        for (int s = 0; s < 20 && !over(); s++) {
            if (hp[s] <= 0) {
                continue;
            }
            int[] ch = choices[s] == null ? new int[] {0, -1} : choices[s];
            int t = ch[1] >= 0 && ch[1] < 20 && ch[1] / 10 != s / 10 && hp[ch[1]] > 0 ? ch[1] : -1;
            for (int k = (s / 10 == 0 ? 10 : 0); t < 0; k++) {
                t = hp[k] > 0 ? k : -1;
            }
            int hit = Math.min(hp[t], Math.max(1, attack(units[s]) - defense(units[t]) / 2));
            hp[t] -= hit;
            o.b(s).b(t).s(ch[0]).i(-hit);
            n++;
            choices[s] = null;
        }
        Out turn = new Out().b(n).raw(o.done());
        Role a = (Role) units[4], b = (Role) units[15];
        for (Role p : new Role[] {a, b}) {
            if (p == c) {
                r.add(R_TURN, turn);
            } else {
                Jobs.push(p.id, R_TURN, turn);
            }
        }
        if (over()) {
            // the players keep the HP they fought down to; the battle result of each then settles it
            fights.remove(a.id);
            fights.remove(b.id);
            a.hp = Math.max(1, hp[4]);
            b.hp = Math.max(1, hp[15]);
            Role w = hp[4] + hp[5] > 0 ? a : b;
            Out line = Jobs.chat(0, 0, "", w.name + " th\u1eafng tr\u1eadn " + a.name + " - " + b.name + "!");
            r.add(GameServer.R_CHAT, line);
            Jobs.push(c == a ? b.id : a.id, GameServer.R_CHAT, line);
        }
    }

    boolean over() {
        return hp[4] + hp[5] <= 0 || hp[14] + hp[15] <= 0;
    }

    static int attack(Object u) {
        return u instanceof Role ? ((Role) u).attack : ((Jobs.Pet) u).str * 2;
    }

    static int defense(Object u) {
        return u instanceof Role ? ((Role) u).defense : ((Jobs.Pet) u).phy;
    }
}
