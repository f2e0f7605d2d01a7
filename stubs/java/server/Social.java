package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.GameServer.In;
import server.GameServer.Session;
import server.Jobs.Guild;
import server.Jobs.Mail;
import server.Out.Reply;
import server.World.Role;
import server.World.Stack;

/**
 * Part of the game-server stand-in: chat, contacts, mail, team, guild, the character's points and
 * shortcuts, the system menu (signature, binding, lock code), the mall and currency exchange (the
 * player's own money) and the billing stand-in (top-up: always "not paid").
 */
final class Social {
    /** The customer-service mailbox (GameMenuScreen writes to id 1001, "gm"). */
    static final int GM = 1001;

    static boolean handle(Session ss, int type, In in, Reply r) {
        Role c = ss.role;
        switch (type) {
            case Jobs.CHAT:
                chat(c, in.b(), in.u(), in.i(), in.u(), r);
                return true;
            case Jobs.RELATION: {
                int kind = in.b(), id = in.i();
                String name = in.u();
                Role o = World.roleIndex.get(id);
                o = o == null && !name.isEmpty() ? World.findRole(name) : o;
                if (o == null || o == c) {
                    Jobs.notice(r, "Kh\u00f4ng t\u00ecm th\u1ea5y ng\u01b0\u1eddi ch\u01a1i!");
                    return true;
                }
                List<Integer> add = kind == 2 ? c.blocked : c.friends, other = kind == 2 ? c.friends : c.blocked;
                other.remove((Integer) o.id);
                if (!add.contains(o.id)) {
                    add.add(o.id);
                }
                contacts(c, kind, 0, 25, r);
                Jobs.notice(r, (kind == 2 ? "\u0110\u00e3 ch\u1eb7n " : "\u0110\u00e3 k\u1ebft b\u1ea1n v\u1edbi ") + o.name);
                return true;
            }
            case Jobs.REMOVE_RELATION: {
                int kind = in.b(), id = in.i();
                (kind == 2 ? c.blocked : c.friends).remove((Integer) id);
                contacts(c, kind, 0, 25, r);
                return true;
            }
            case Jobs.CONTACTS:
                contacts(c, in.b(), in.b(), in.b(), r);
                return true;
            case Jobs.SEND_MAIL:
                sendMail(c, in, r);
                return true;
            case Jobs.MAIL_LIST: {
                int box = in.b(), offset = Math.max(0, in.s()), n = Math.max(1, in.b());
                List<Mail> list = box(c, box == 2 ? 2 : 1);
                List<Mail> page = list.subList(Math.min(offset, list.size()), Math.min(offset + n, list.size()));
                // reply 90: short total; short offset; byte n; n x PlayerProfile.readCompact
                Out o = new Out().s(list.size()).s(offset).b(page.size());
                for (Mail m : page) {
                    o.i(m.id).i(m.type()).u(m.box == 2 ? m.to : m.from).u(m.subject).l(m.time).s(30).b(0)
                            .b(m.read ? 1 : 0);
                }
                r.add(Jobs.R_MAIL_PAGE, o);
                return true;
            }
            case Jobs.MAIL_VIEW: {
                Mail m = mail(c, in.i());
                if (m == null) {
                    Jobs.notice(r, "Th\u01b0 kh\u00f4ng t\u1ed3n t\u1ea1i!");
                    return true;
                }
                m.read = true;
                int money = value(m.gift[0], m.gift[1], m.gift[2]);
                if (m.box == 1 && m.items.isEmpty() && money > 0) {
                    // money without items cannot be taken on the detail screen: it is credited on reading
                    c.pay(-m.gift[0], -m.gift[1], -m.gift[2]);
                    java.util.Arrays.fill(m.gift, 0);
                    Jobs.player(c, r);
                    r.add(GameServer.R_CHAT, Jobs.chat(0, 0, "", "Nh\u1eadn ti\u1ec1n t\u1eeb th\u01b0: +" + money));
                }
                // the list row is replaced by the full mail (PlayerProfile.readFull)
                r.add(Jobs.R_MAIL_GONE, new Out().i(m.id));
                Out o = new Out().i(m.id).i(m.type()).u(m.from).i(m.fromId).u(m.subject).u(m.body).u("")
                        .b(0).l(m.time).s(30).b(1).i(m.fee[0]).i(m.fee[1]).i(m.fee[2]).i(m.gift[0]).i(m.gift[1])
                        .i(m.gift[2]).b(m.items.size());
                for (int k = 0; k < m.items.size(); k++) {
                    m.items.get(k).item.slot(o.b(k), m.items.get(k));
                }
                r.add(Jobs.R_MAIL, o);
                return true;
            }
            case Jobs.MAIL_DELETE: {
                Mail m = mail(c, in.i());
                if (m == null) {
                    Jobs.notice(r, "Th\u01b0 kh\u00f4ng t\u1ed3n t\u1ea1i!");
                } else if (m.box == 1 && !m.items.isEmpty()) {
                    Jobs.notice(r, "H\u00e3y nh\u1eadn \u0111\u00ednh k\u00e8m tr\u01b0\u1edbc khi x\u00f3a!");
                } else {
                    if (m.box == 1 && value(m.gift[0], m.gift[1], m.gift[2]) > 0) {
                        c.pay(-m.gift[0], -m.gift[1], -m.gift[2]);
                        Jobs.player(c, r);
                    }
                    Jobs.mails.remove(m);
                    r.add(Jobs.R_MAIL_GONE, new Out().i(m.id));
                }
                return true;
            }
            case Jobs.MAIL_TAKE:
                takeMail(c, in.i(), r);
                return true;
            case Jobs.ATTACHMENT: {
                in.b();
                int key = in.i();
                for (Role o : World.roleIndex.values()) {
                    for (Stack st : o.inv.values()) {
                        if (st.pet != null && st.pet.id == key) {
                            r.add(Jobs.R_PET_INFO, st.pet.write(new Out()));
                            return true;
                        }
                    }
                }
                World.Item it = World.item(key);
                Jobs.Quest q = Jobs.quests.get(key);
                if (it != null) {
                    Jobs.dialog(r, it.name + "\n" + it.info + (it.level > 0 ? "\nC\u1ea5p: " + it.level : ""));
                } else if (q != null) {
                    Jobs.dialog(r, q.title + "\n" + q.intro + "\n" + q.content);
                } else {
                    Jobs.notice(r, "\u0110\u00ednh k\u00e8m kh\u00f4ng c\u00f2n!");
                }
                return true;
            }
            case Jobs.TEAM_INVITE:
            case Jobs.TEAM_JOIN:
                team(c, type, in.i(), r);
                return true;
            case Jobs.LEAVE_TEAM:
                in.i();
                in.i();
                leave(c, c, r);
                return true;
            case Jobs.DISBAND_TEAM:
                in.i();
                if (c.leaderId != c.id) {
                    Jobs.notice(r, "Ch\u1ec9 \u0111\u1ed9i tr\u01b0\u1edfng m\u1edbi gi\u1ea3i t\u00e1n \u0111\u01b0\u1ee3c!");
                } else {
                    for (Role m : members(c.id)) {
                        m.leaderId = 0;
                        update(m, r, c, "\u0110\u1ed9i ng\u0169 \u0111\u00e3 gi\u1ea3i t\u00e1n.");
                    }
                }
                return true;
            case Jobs.CREATE_GUILD:
                createGuild(c, in.u().trim(), r);
                return true;
            case Jobs.GUILD_ACTION:
                guildAction(c, in.b(), in.b(), in.i(), r);
                return true;
            case Jobs.DISSOLVE_GUILD: {
                in.i();
                Guild g = Jobs.guilds.get(c.guildId);
                if (g == null || g.leaderId != c.id) {
                    Jobs.notice(r, "Ch\u1ec9 bang ch\u1ee7 m\u1edbi gi\u1ea3i t\u00e1n \u0111\u01b0\u1ee3c bang!");
                } else {
                    Jobs.guilds.remove(g.id);
                    for (int id : g.members.keySet()) {
                        Role m = World.roleIndex.get(id);
                        m.guildId = 0;
                        m.guildRank = 0;
                        update(m, r, c, "Bang " + g.name + " \u0111\u00e3 gi\u1ea3i t\u00e1n.");
                    }
                }
                return true;
            }
            case Jobs.GUILD_RANK:
                rank(c, in.i(), in.b(), r);
                return true;
            case Jobs.GUILD_MEMBERS:
                members(c, in.i(), in.s(), in.b(), in.b(), r);
                return true;
            case Jobs.GUILD_REPLY: {
                int id = in.i(), yes = in.b();
                Guild g = Jobs.guilds.get(c.guildId);
                Role o = World.roleIndex.get(id);
                if (g == null || g.members.getOrDefault(c.id, 0) < 2 || o == null || !g.candidates.remove((Integer) id)) {
                    Jobs.notice(r, "Kh\u00f4ng c\u00f3 \u0111\u01a1n xin gia nh\u1eadp n\u00e0y!");
                } else if (yes == 1 && o.guildId == 0) {
                    g.members.put(id, 1);
                    o.guildId = g.id;
                    o.guildRank = 1;
                    update(o, r, c, "\u0110\u00e3 gia nh\u1eadp bang " + g.name + "!");
                    Jobs.notice(r, o.name + " \u0111\u00e3 gia nh\u1eadp bang.");
                } else {
                    Jobs.push(id, GameServer.R_CHAT, Jobs.chat(0, 0, "", "Bang " + g.name + " t\u1eeb ch\u1ed1i \u0111\u01a1n c\u1ee7a b\u1ea1n."));
                }
                return true;
            }
            case Jobs.GUILD_DONATE:
                donate(c, in.i(), in.i(), in.i(), in.i(), in.i(), r);
                return true;
            case Jobs.GUILD_INVITE: {
                Role o = World.roleIndex.get(in.i());
                Guild g = Jobs.guilds.get(c.guildId);
                if (g == null || o == null || o.guildId != 0 || Jobs.online(o.id) == null) {
                    Jobs.notice(r, "Kh\u00f4ng m\u1eddi \u0111\u01b0\u1ee3c!");
                } else {
                    g.candidates.add(o.id);
                    Jobs.push(o.id, GameServer.R_CHAT, Jobs.chat(0, 0, "", c.name + " m\u1eddi b\u1ea1n v\u00e0o bang " + g.name + "."));
                }
                return true;
            }
            case Jobs.ADD_POINTS:
                points(c, in, r);
                return true;
            case Jobs.SHORTCUT:
                c.shortcuts.put(in.b() * 16 + in.b(), new int[] {in.b(), in.s()});
                return true;
            case Jobs.SIGN_NAME: {
                String text = in.u();
                if (text.length() > 40) {
                    Jobs.notice(r, "Ch\u1eef k\u00fd t\u1ed1i \u0111a 40 k\u00fd t\u1ef1!");
                } else {
                    c.signature = text;
                    Jobs.notice(r, "\u0110\u00e3 l\u01b0u ch\u1eef k\u00fd.");
                }
                return true;
            }
            case Jobs.BUYBACK_CODE:
                in.u();
                Jobs.notice(r, "M\u00e3 mua l\u1ea1i kh\u00f4ng h\u1ee3p l\u1ec7!");
                return true;
            case Jobs.EXCHANGE:
                exchange(c, in.b(), in.i(), r);
                return true;
            case Jobs.MALL:
                // the mall spends the player's own money: its tab is a shop (Jobs.goods) bought from with request 65
                Jobs.shop(0, in.s(), r);
                return true;
            case Jobs.TOP_UP:
                // billing stand-in: nothing is ever paid
                Jobs.notice(r, "Thanh to\u00e1n ch\u01b0a ho\u00e0n t\u1ea5t: d\u1ecbch v\u1ee5 thanh to\u00e1n kh\u00f4ng kh\u1ea3 d\u1ee5ng.");
                return true;
        }
        return false;
    }

    /**
     * Request 45 at the rates GameMenuScreen's boxes show: kind 1, 1 gold (\u5143\u5b9d) for 10 silver; kind 2, for
     * 1000 copper; at most the gold the player has (getSkinCode).
     */
    static void exchange(Role c, int kind, int amount, Reply r) {
        if (amount <= 0 || amount > c.yuanbao) {
            Jobs.notice(r, "Kh\u00f4ng \u0111\u1ee7 nguy\u00ean b\u1ea3o \u0111\u1ec3 \u0111\u1ed5i " + amount + "!");
        } else {
            c.yuanbao -= amount;
            c.silver += kind == 1 ? amount * 10 : 0;
            c.gold += kind == 1 ? 0 : amount * 1000;
            Jobs.notice(r, "\u0110\u00e3 \u0111\u1ed5i " + amount + " nguy\u00ean b\u1ea3o l\u1ea5y " + (kind == 1 ? amount * 10 + " th\u1ecfi b\u1ea1c." : amount * 1000 + " \u0111\u1ed3ng."));
        }
        Jobs.player(c, r);
    }

    // ---------------------------------------------------------------- chat and contacts

    /** Channels: 1 nearby (same map), 2 world, 3 guild, 4 faction, 5 team, 6 private. Everyone reached gets reply 27. */
    static void chat(Role c, int channel, String text, int targetId, String targetName, Reply r) {
        if (text.trim().isEmpty()) {
            return;
        }
        List<Role> to = new ArrayList<>();
        // a message to one player (ChatForm.showFor) names its target: private, whatever channel it shows
        channel = targetId > 0 || !targetName.isEmpty() ? 6 : channel;
        if (channel == 6) {
            Role o = World.roleIndex.get(targetId);
            o = o == null ? World.findRole(targetName) : o;
            if (o == null || Jobs.online(o.id) == null) {
                Jobs.notice(r, (o == null ? targetName : o.name) + " kh\u00f4ng tr\u1ef1c tuy\u1ebfn!");
                return;
            }
            to.add(o);
        } else if (channel == 3 && c.guildId == 0) {
            Jobs.notice(r, "B\u1ea1n ch\u01b0a c\u00f3 bang ph\u00e1i!");
            return;
        } else if (channel == 5 && c.leaderId == 0) {
            Jobs.notice(r, "B\u1ea1n ch\u01b0a c\u00f3 \u0111\u1ed9i ng\u0169!");
            return;
        } else {
            for (Session s : GameServer.sessions.values()) {
                Role o = s.role;
                if (o != null && o != c && (channel == 2 || channel == 1 && o.mapId == c.mapId
                        || channel == 3 && o.guildId == c.guildId || channel == 4 && o.faction == c.faction
                        || channel == 5 && o.leaderId == c.leaderId)) {
                    to.add(o);
                }
            }
        }
        for (Role o : to) {
            if (!o.blocked.contains(c.id)) {
                Jobs.push(o.id, GameServer.R_CHAT, link(c, channel, text, ""));
            }
        }
        r.add(GameServer.R_CHAT, link(c, channel, text, channel == 6 ? "\u2192 " + to.get(0).name + ": " : ""));
    }

    /**
     * Reply 27 of a chat line whose links are resolved: "\\bXX" (the sender's bag slot XX, hex:
     * an item, kind 1, or a pet, kind 2) and "\\mXXXX" (a quest, kind 3) become "[name]", and the
     * line ends with byte n; n x (byte kind; int key; UTF name).
     */
    static Out link(Role c, int channel, String text, String prefix) {
        StringBuilder sb = new StringBuilder(prefix);
        List<Object[]> links = new ArrayList<>();
        for (int k = 0; k < text.length(); k++) {
            char ch = text.charAt(k);
            int n = ch == '\\' && k + 1 < text.length() ? (text.charAt(k + 1) == 'b' ? 2 : text.charAt(k + 1) == 'm' ? 4 : 0) : 0;
            Object[] l = null;
            if (n > 0 && k + 2 + n <= text.length()) {
                try {
                    int key = Integer.parseInt(text.substring(k + 2, k + 2 + n), 16);
                    Stack st = n == 2 ? c.inv.get(key) : null;
                    Jobs.Quest q = n == 4 ? Jobs.quests.get(key) : null;
                    l = st != null && st.pet != null ? new Object[] {2, st.pet.id, st.pet.name}
                            : st != null ? new Object[] {1, st.item.id, st.item.name}
                            : q != null ? new Object[] {3, q.id, q.title} : null;
                } catch (NumberFormatException e) {
                    l = null;
                }
            }
            if (l == null) {
                sb.append(ch);
            } else {
                links.add(l);
                sb.append('[').append(l[2]).append(']');
                k += 1 + n;
            }
        }
        Out o = Jobs.chat(channel, c.id, c.name, sb.toString());
        if (!links.isEmpty()) {
            o.b(links.size());
            for (Object[] l : links) {
                o.b((Integer) l[0]).i((Integer) l[1]).u((String) l[2]);
            }
        }
        return o;
    }

    /** Reply 23: byte kind (1 friends, 2 blacklist); byte total; byte offset; byte n; n x (int id; UTF name; byte level; byte online). */
    static void contacts(Role c, int kind, int offset, int n, Reply r) {
        List<Integer> list = kind == 2 ? c.blocked : c.friends;
        offset = Math.max(0, Math.min(offset, list.size()));
        List<Integer> page = list.subList(offset, Math.min(list.size(), offset + Math.max(1, n)));
        Out o = new Out().b(kind).b(list.size()).b(offset).b(page.size());
        for (int id : page) {
            Role m = World.roleIndex.get(id);
            o.i(id).u(m == null ? "?" : m.name).b(m == null ? 0 : m.level).b(Jobs.online(id) != null ? 1 : 0);
        }
        r.add(GameServer.R_CONTACTS, o);
    }

    // ---------------------------------------------------------------- mail

    static List<Mail> box(Role c, int box) {
        List<Mail> l = new ArrayList<>();
        for (int k = Jobs.mails.size() - 1; k >= 0; k--) {
            Mail m = Jobs.mails.get(k);
            if (m.box == box && (box == 1 ? m.toId : m.fromId) == c.id) {
                l.add(m);
            }
        }
        return l;
    }

    static Mail mail(Role c, int id) {
        for (Mail m : Jobs.mails) {
            if (m.id == id && (m.box == 1 ? m.toId : m.fromId) == c.id) {
                return m;
            }
        }
        return null;
    }

    static int value(int gold, int silver, int copper) {
        return gold * 1000 + silver * 100 + copper;
    }

    /** A mail from the system (fromId 0) with an attachment, unread: the record's flag bit 0 says it has come. */
    static void systemMail(Role c, String subject, String body, Stack item) {
        Mail m = new Mail();
        m.box = 1;
        m.from = "H\u1ec7 th\u1ed1ng";
        m.toId = c.id;
        m.to = c.name;
        m.subject = subject;
        m.body = body;
        m.items.add(item);
        Jobs.mails.add(m);
    }

    /** SEND_MAIL (Action.forMail): postage 10, the gift and the attachments leave the sender. */
    static void sendMail(Role c, In in, Reply r) {
        int toId = in.i();
        String toName = in.u(), subject = in.u(), body = in.u();
        int[] gift = {in.i(), in.i(), in.i()}, fee = {in.i(), in.i(), in.i()};
        int[][] att = new int[3][];
        for (int k = 0; k < 3; k++) {
            att[k] = new int[] {in.s(), in.b()};
        }
        if (toId == GM || toName.equalsIgnoreCase("gm")) {
            // customer service (system menu): the GM answers in the inbox
            Mail m = new Mail();
            m.box = 1;
            m.fromId = GM;
            m.from = "GM";
            m.toId = c.id;
            m.to = c.name;
            m.subject = "Re: " + subject;
            m.body = "C\u1ea3m \u01a1n b\u1ea1n \u0111\u00e3 g\u00f3p \u00fd: \"" + body + "\". Ch\u00fang t\u00f4i s\u1ebd xem x\u00e9t s\u1edbm.";
            Jobs.mails.add(m);
            r.add(GameServer.R_CHAT, Jobs.chat(0, 0, "", "B\u1ea1n c\u00f3 th\u01b0 m\u1edbi t\u1eeb GM."));
            return;
        }
        Role o = World.roleIndex.get(toId);
        o = o == null || !o.name.equalsIgnoreCase(toName) && !toName.isEmpty() ? World.findRole(toName) : o;
        int cost = 10 + gift[2];
        if (o == null || o == c) {
            Jobs.notice(r, "Ng\u01b0\u1eddi nh\u1eadn kh\u00f4ng t\u1ed3n t\u1ea1i!");
            return;
        }
        if (gift[0] < 0 || gift[1] < 0 || gift[2] < 0 || fee[0] < 0 || fee[1] < 0 || fee[2] < 0 || !c.has(gift[0], gift[1], cost)) {
            Jobs.notice(r, "Kh\u00f4ng \u0111\u1ee7 ti\u1ec1n (c\u1ea7n " + cost + ")!");
            return;
        }
        for (int[] a : att) {
            Stack st = a[0] < 0 ? null : c.inv.get(a[0]);
            if (a[0] >= 0 && (st == null || a[0] < World.BAG_FROM || st.count < Math.max(1, a[1]))) {
                Jobs.notice(r, "\u0110\u00ednh k\u00e8m kh\u00f4ng h\u1ee3p l\u1ec7!");
                return;
            }
        }
        Mail m = new Mail();
        m.box = 1;
        m.fromId = c.id;
        m.from = c.name;
        m.toId = o.id;
        m.to = o.name;
        m.subject = subject.isEmpty() ? "(kh\u00f4ng ti\u00eau \u0111\u1ec1)" : subject;
        m.body = body;
        System.arraycopy(gift, 0, m.gift, 0, 3);
        System.arraycopy(fee, 0, m.fee, 0, 3);
        List<Integer> changed = new ArrayList<>();
        for (int[] a : att) {
            if (a[0] >= 0) {
                Stack st = c.inv.get(a[0]);
                int n = Math.max(1, a[1]);
                Stack sent = new Stack(st.item, n);
                sent.durability = st.durability;
                sent.pet = st.pet;
                sent.bonus = st.bonus;
                sent.gems = st.gems;
                if ((st.count -= n) <= 0) {
                    c.inv.remove(a[0]);
                }
                m.items.add(sent);
                changed.add(a[0]);
            }
        }
        c.pay(gift[0], gift[1], cost);
        Jobs.mails.add(m);
        Mail copy = new Mail();
        copy.box = 2;
        copy.fromId = c.id;
        copy.from = c.name;
        copy.toId = o.id;
        copy.to = o.name;
        copy.subject = m.subject;
        copy.body = body;
        copy.read = true;
        Jobs.mails.add(copy);
        Jobs.player(c, r);
        Jobs.bag(c, r, changed.stream().mapToInt(Integer::intValue).toArray());
        Jobs.notice(r, "\u0110\u00e3 g\u1eedi th\u01b0 cho " + o.name + ".");
        Jobs.push(o.id, GameServer.R_CHAT, Jobs.chat(0, 0, "", "B\u1ea1n c\u00f3 th\u01b0 m\u1edbi t\u1eeb " + c.name + "."));
    }

    static void takeMail(Role c, int id, Reply r) {
        Mail m = mail(c, id);
        if (m == null || m.box != 1) {
            Jobs.notice(r, "Th\u01b0 kh\u00f4ng t\u1ed3n t\u1ea1i!");
            return;
        }
        String fee = m.fee[0] + " v\u00e0ng " + m.fee[1] + " b\u1ea1c " + m.fee[2] + " \u0111\u1ed3ng";
        if (!c.has(m.fee[0], m.fee[1], m.fee[2])) {
            Jobs.notice(r, "Kh\u00f4ng \u0111\u1ee7 ti\u1ec1n tr\u1ea3 ph\u00ed (" + fee + ")!");
            return;
        }
        int free = 0;
        for (int s = World.BAG_FROM; s < World.BAG_TO; s++) {
            free += c.inv.containsKey(s) ? 0 : 1;
        }
        if (free < m.items.size()) {
            Jobs.notice(r, "T\u00fai \u0111\u00e3 \u0111\u1ea7y!");
            return;
        }
        int[] changed = new int[0];
        for (Stack st : m.items) {
            int s = c.freeSlot();
            c.inv.put(s, st);
            changed = Jobs.join(changed, s);
        }
        c.pay(m.fee[0] - m.gift[0], m.fee[1] - m.gift[1], m.fee[2] - m.gift[2]);
        Role from = World.roleIndex.get(m.fromId);
        if (from != null && value(m.fee[0], m.fee[1], m.fee[2]) > 0) {
            from.pay(-m.fee[0], -m.fee[1], -m.fee[2]);
            Jobs.pushPlayer(from.id);
            Jobs.push(from.id, GameServer.R_CHAT, Jobs.chat(0, 0, "", c.name + " \u0111\u00e3 tr\u1ea3 ph\u00ed th\u01b0: +" + fee));
        }
        m.items.clear();
        java.util.Arrays.fill(m.gift, 0);
        java.util.Arrays.fill(m.fee, 0);
        Jobs.player(c, r);
        Jobs.bag(c, r, changed);
    }

    // ---------------------------------------------------------------- team

    static List<Role> members(int leader) {
        List<Role> l = new ArrayList<>();
        for (Role o : World.roleIndex.values()) {
            if (leader != 0 && o.leaderId == leader) {
                l.add(o);
            }
        }
        return l;
    }

    /** The member's new record: in this reply when it is the caller, else queued for that player. */
    static void update(Role m, Reply r, Role caller, String text) {
        if (m == caller) {
            Jobs.player(m, r);
            r.add(GameServer.R_CHAT, Jobs.chat(5, 0, "", text));
        } else {
            Jobs.pushPlayer(m.id);
            Jobs.push(m.id, GameServer.R_CHAT, Jobs.chat(5, 0, "", text));
        }
    }

    /** Invite (the target joins the caller's team) or join (the caller joins the target's team); at most 5. */
    static void team(Role c, int type, int id, Reply r) {
        Role o = World.roleIndex.get(id);
        if (o == null || o == c || Jobs.online(id) == null) {
            Jobs.notice(r, "Ng\u01b0\u1eddi ch\u01a1i kh\u00f4ng tr\u1ef1c tuy\u1ebfn!");
            return;
        }
        Role joiner = type == Jobs.TEAM_INVITE ? o : c, host = type == Jobs.TEAM_INVITE ? c : o;
        int leader = host.leaderId == 0 ? host.id : host.leaderId;
        if (joiner.leaderId != 0) {
            Jobs.notice(r, joiner.name + " \u0111\u00e3 c\u00f3 \u0111\u1ed9i ng\u0169!");
        } else if (type == Jobs.TEAM_INVITE && host.leaderId != 0 && host.leaderId != host.id) {
            Jobs.notice(r, "Ch\u1ec9 \u0111\u1ed9i tr\u01b0\u1edfng m\u1edbi m\u1eddi \u0111\u01b0\u1ee3c!");
        } else if (members(leader).size() >= 5) {
            Jobs.notice(r, "\u0110\u1ed9i ng\u0169 \u0111\u00e3 \u0111\u1ee7 5 ng\u01b0\u1eddi!");
        } else {
            Role lead = World.roleIndex.get(leader);
            if (lead.leaderId == 0) {
                lead.leaderId = leader;
                update(lead, r, c, "\u0110\u00e3 l\u1eadp \u0111\u1ed9i ng\u0169.");
            }
            joiner.leaderId = leader;
            joiner.following = false;
            for (Role m : members(leader)) {
                update(m, r, c, joiner.name + " gia nh\u1eadp \u0111\u1ed9i ng\u0169 c\u1ee7a " + lead.name + ".");
            }
        }
    }

    /** c leaves the team; caller sent the request (c itself, or the leader who kicks c). */
    static void leave(Role c, Role caller, Reply r) {
        int leader = c.leaderId;
        if (leader == 0) {
            Jobs.notice(r, "B\u1ea1n kh\u00f4ng c\u00f3 \u0111\u1ed9i ng\u0169!");
            return;
        }
        c.leaderId = 0;
        update(c, r, caller, "\u0110\u00e3 r\u1eddi \u0111\u1ed9i ng\u0169.");
        List<Role> rest = members(leader);
        int next = leader == c.id && !rest.isEmpty() ? rest.get(0).id : leader;
        for (Role m : rest) {
            m.leaderId = rest.size() == 1 ? 0 : next;
            update(m, r, caller, c.name + " \u0111\u00e3 r\u1eddi \u0111\u1ed9i ng\u0169.");
        }
    }

    static boolean kick(Session ss, int id, Reply r) {
        Role c = ss.role, o = World.roleIndex.get(id);
        if (c.leaderId != c.id || o == null || o.leaderId != c.id || o == c) {
            Jobs.notice(r, "Ch\u1ec9 \u0111\u1ed9i tr\u01b0\u1edfng m\u1edbi \u0111u\u1ed5i \u0111\u01b0\u1ee3c th\u00e0nh vi\u00ean!");
            return true;
        }
        leave(o, c, r);
        return true;
    }

    // ---------------------------------------------------------------- guild

    static void createGuild(Role c, String name, Reply r) {
        boolean taken = false;
        for (Guild g : Jobs.guilds.values()) {
            taken |= g.name.equalsIgnoreCase(name);
        }
        if (c.guildId != 0) {
            Jobs.notice(r, "B\u1ea1n \u0111\u00e3 c\u00f3 bang ph\u00e1i!");
        } else if (name.isEmpty() || name.length() > 12) {
            Jobs.notice(r, "T\u00ean bang t\u1eeb 1 \u0111\u1ebfn 12 k\u00fd t\u1ef1!");
        } else if (taken) {
            Jobs.notice(r, "T\u00ean bang " + name + " \u0111\u00e3 c\u00f3!");
        } else if (c.level < 20) {
            // the client's rule (GameContext.guildMinLevel, guildCosts[4]): level 20, 100000 copper
            Jobs.notice(r, "C\u1ea5p 20 m\u1edbi l\u1eadp \u0111\u01b0\u1ee3c bang!");
        } else if (c.gold < 100000) {
            Jobs.notice(r, "L\u1eadp bang c\u1ea7n 100000 \u0111\u1ed3ng!");
        } else {
            c.gold -= 100000;
            Guild g = new Guild(Jobs.guilds.size() + 1, name, c.id);
            while (Jobs.guilds.containsKey(g.id)) {
                g = new Guild(g.id + 1, name, c.id);
            }
            Jobs.guilds.put(g.id, g);
            for (Guild k : Jobs.guilds.values()) {
                k.candidates.remove((Integer) c.id);
            }
            c.guildId = g.id;
            c.guildRank = 3;
            Jobs.player(c, r);
            Jobs.notice(r, "\u0110\u00e3 th\u00e0nh l\u1eadp bang " + name + "!");
        }
    }

    /** 1 apply to join (the guild id chosen on the list, else the oldest guild that the caller has not applied to), 2 leave, 3 withdraw the application, 4 build. */
    static void guildAction(Role c, int kind, int arg, int id, Reply r) {
        Guild own = Jobs.guilds.get(c.guildId);
        switch (kind) {
            case 1: {
                Guild to = Jobs.guilds.get(id);
                for (Guild g : Jobs.guilds.values()) {
                    to = to == null && !g.candidates.contains(c.id) ? g : to;
                }
                if (own != null) {
                    Jobs.notice(r, "B\u1ea1n \u0111\u00e3 c\u00f3 bang ph\u00e1i!");
                } else if (to == null || to.candidates.contains(c.id)) {
                    Jobs.notice(r, Jobs.guilds.isEmpty() ? "Ch\u01b0a c\u00f3 bang ph\u00e1i n\u00e0o!" : "\u0110\u00e3 xin gia nh\u1eadp, h\u00e3y ch\u1edd duy\u1ec7t.");
                } else {
                    to.candidates.add(c.id);
                    Jobs.push(to.leaderId, GameServer.R_CHAT, Jobs.chat(3, 0, "", c.name + " xin gia nh\u1eadp bang."));
                    Jobs.notice(r, "\u0110\u00e3 xin gia nh\u1eadp bang " + to.name + ".");
                }
                return;
            }
            case 2:
                if (own == null) {
                    Jobs.notice(r, "B\u1ea1n ch\u01b0a c\u00f3 bang ph\u00e1i!");
                } else if (own.leaderId == c.id && own.members.size() > 1) {
                    Jobs.notice(r, "Bang ch\u1ee7 kh\u00f4ng th\u1ec3 r\u1eddi bang khi c\u00f2n th\u00e0nh vi\u00ean!");
                } else {
                    own.members.remove(c.id);
                    if (own.members.isEmpty()) {
                        Jobs.guilds.remove(own.id);
                    }
                    c.guildId = 0;
                    c.guildRank = 0;
                    Jobs.player(c, r);
                    Jobs.notice(r, "\u0110\u00e3 r\u1eddi bang " + own.name + ".");
                }
                return;
            case 3: {
                boolean any = false;
                for (Guild g : Jobs.guilds.values()) {
                    any |= g.candidates.remove((Integer) c.id);
                }
                Jobs.notice(r, any ? "\u0110\u00e3 h\u1ee7y \u0111\u01a1n xin gia nh\u1eadp." : "Kh\u00f4ng c\u00f3 \u0111\u01a1n xin gia nh\u1eadp n\u00e0o!");
                return;
            }
            case 4: {
                int level = own == null ? 0 : own.buildings.getOrDefault(arg, 0);
                int cost = 500 * (level + 1);
                if (own == null || own.members.getOrDefault(c.id, 0) < 2) {
                    Jobs.notice(r, "Ch\u1ec9 bang ch\u1ee7 v\u00e0 ph\u00f3 bang m\u1edbi x\u00e2y d\u1ef1ng \u0111\u01b0\u1ee3c!");
                } else if (own.copper < cost) {
                    Jobs.notice(r, "Qu\u1ef9 bang c\u1ea7n " + cost + " \u0111\u1ed3ng!");
                } else {
                    own.copper -= cost;
                    own.buildings.put(arg, level + 1);
                    own.score += 10;
                    guildChanged(c, own, r);
                    Jobs.notice(r, "\u0110\u00e3 n\u00e2ng c\u00f4ng tr\u00ecnh l\u00ean c\u1ea5p " + (level + 1) + ".");
                }
                return;
            }
        }
        Jobs.notice(r, "Kh\u00f4ng r\u00f5 y\u00eau c\u1ea7u.");
    }

    /** Rank: -1 expel, 1 member, 2 deputy; the list row changes by reply 129 (int id; byte rank or -1). */
    static void rank(Role c, int id, int rank, Reply r) {
        Guild g = Jobs.guilds.get(c.guildId);
        Role o = World.roleIndex.get(id);
        int mine = g == null ? 0 : g.members.getOrDefault(c.id, 0);
        if (g == null || o == null || !g.members.containsKey(id) || o == c || mine < 2 || g.members.get(id) >= mine
                || rank == 2 && mine < 3) {
            Jobs.notice(r, "Kh\u00f4ng \u0111\u1ee7 quy\u1ec1n!");
            return;
        }
        if (rank < 0) {
            g.members.remove(id);
            o.guildId = 0;
            o.guildRank = 0;
            update(o, r, c, "B\u1ea1n \u0111\u00e3 b\u1ecb \u0111u\u1ed5i kh\u1ecfi bang " + g.name + ".");
        } else {
            g.members.put(id, rank);
            o.guildRank = rank;
            update(o, r, c, "Ch\u1ee9c v\u1ee5 trong bang \u0111\u00e3 thay \u0111\u1ed5i.");
        }
        r.add(Jobs.R_GUILD_MEMBER, new Out().i(id).b(rank < 0 ? -1 : rank));
        // the list shown again with the new ranks (the row update carries a state, not the rank)
        members(c, g.id, 0, 20, 1, r);
    }

    /** Reply 128: int guild; short total; short offset; byte mode; byte n; n x (int id; UTF name; byte len, look; byte level; byte rank; byte online; UTF note; UTF title; long; byte). */
    static void members(Role c, int guildId, int offset, int n, int mode, Reply r) {
        if (mode == 0) {
            // the guild list: the same header, then GuildInfo.readBrief rows
            Out o = new Out().i(0).s(Jobs.guilds.size()).s(0).b(0).b(Jobs.guilds.size());
            for (Guild g : Jobs.guilds.values()) {
                Role lead = World.roleIndex.get(g.leaderId);
                o.i(g.id).u(g.name).u(lead == null ? "" : lead.name).b(0).b(1).i(g.score).s(0).s(g.members.size()).u(g.motto);
            }
            r.add(Jobs.R_GUILD_MEMBERS, o);
            return;
        }
        Guild g = Jobs.guilds.get(guildId > 0 ? guildId : c.guildId);
        if (g == null) {
            Jobs.notice(r, "Hi\u1ec7n kh\u00f4ng th\u00e0nh vi\u00ean c\u1ee7a nh\u00f3m n\u00e0y!");
            return;
        }
        List<Integer> ids = mode == 3 ? g.candidates : new ArrayList<>(g.members.keySet());
        offset = Math.max(0, Math.min(offset, ids.size()));
        List<Integer> page = ids.subList(offset, Math.min(ids.size(), offset + Math.max(1, n)));
        Out o = new Out().i(g.id).s(ids.size()).s(offset).b(mode).b(page.size());
        String[] titles = {"", "Bang ch\u00fang", "Ph\u00f3 bang", "Bang ch\u1ee7"};
        for (int id : page) {
            Role m = World.roleIndex.get(id);
            int rk = mode == 3 ? 0 : g.members.get(id);
            o.i(id).u(m.name).b(m.look.length).raw(m.look).b(m.level).b(rk).b(Jobs.online(id) != null ? 1 : 0)
                    .u(m.signature).u(titles[rk]).l(0).b(0);
        }
        r.add(Jobs.R_GUILD_MEMBERS, o);
    }

    /** Money (slot -1) or an item stack into the guild storehouse; reply 134 = GuildInfo.readFull of the guild. */
    static void donate(Role c, int gold, int silver, int copper, int slot, int count, Reply r) {
        Guild g = Jobs.guilds.get(c.guildId);
        if (g == null) {
            Jobs.notice(r, "B\u1ea1n ch\u01b0a c\u00f3 bang ph\u00e1i!");
            return;
        }
        if (slot < 0) {
            int v = value(gold, silver, copper);
            if (v <= 0 || !c.has(gold, silver, copper)) {
                Jobs.notice(r, "Kh\u00f4ng \u0111\u1ee7 ti\u1ec1n!");
                return;
            }
            c.pay(gold, silver, copper);
            g.gold += gold;
            g.silver += silver;
            g.copper += copper;
            Jobs.player(c, r);
        } else {
            Stack st = c.inv.get(slot);
            if (st == null || slot < World.BAG_FROM || count <= 0 || st.count < count || st.pet != null) {
                Jobs.notice(r, "V\u1eadt ph\u1ea9m kh\u00f4ng h\u1ee3p l\u1ec7!");
                return;
            }
            g.donated.merge(st.item.id, count, Integer::sum);
            if ((st.count -= count) <= 0) {
                c.inv.remove(slot);
            }
            Jobs.bag(c, r, slot);
        }
        g.score += 1;
        guildChanged(c, g, r);
    }

    /** The storehouse changed: its record to the member who changed it, and to each other member online with his next request. */
    static void guildChanged(Role c, Guild g, Reply r) {
        Out info = guildInfo(g);
        r.add(Jobs.R_GUILD, info);
        for (int id : g.members.keySet()) {
            if (id != c.id) {
                Jobs.push(id, Jobs.R_GUILD, info);
            }
        }
    }

    /** GuildInfo.readFull; contribution / weeklyScore / totalScore carry the gold / silver / copper of the storehouse. */
    static Out guildInfo(Guild g) {
        Role lead = World.roleIndex.get(g.leaderId);
        Out o = new Out().i(g.id).u(g.name).b(1).s(g.members.size()).s(0).i(g.score).b(0).b(0).i(value(g.gold, g.silver, g.copper))
                .u(lead == null ? "" : lead.name).s(lead == null ? 0 : lead.level).i(g.gold).i(g.silver).i(g.copper)
                .u(g.motto).u("").b(1).b(0).b(g.buildings.size());
        for (Map.Entry<Integer, Integer> e : g.buildings.entrySet()) {
            o.b(e.getKey()).b(e.getValue());
        }
        o.b(g.donated.size());
        for (Map.Entry<Integer, Integer> e : g.donated.entrySet()) {
            o.i(e.getKey()).u(World.item(e.getKey()).name).i(e.getValue());
        }
        return o;
    }

    // ---------------------------------------------------------------- points

    /** ADD_POINTS: page 0 spends skillPoints on force/physique/wisdom/agility, page 1 fatePoints on attack/defense/hit/dodge/crit. */
    static void points(Role c, In in, Reply r) {
        int page = in.b(), n = in.b(), sum = 0;
        int[] add = new int[Math.max(0, n)];
        for (int k = 0; k < add.length; k++) {
            add[k] = in.s();
            sum += add[k];
            if (add[k] < 0) {
                sum = Integer.MAX_VALUE / 2;
            }
        }
        int have = page == 0 ? c.skillPoints : c.fatePoints;
        // AssetScreen sends five values on both pages (the fifth stays 0 on page 0)
        if (add.length < (page == 0 ? 4 : 5) || sum <= 0 || sum > have) {
            Jobs.notice(r, "Kh\u00f4ng \u0111\u1ee7 \u0111i\u1ec3m!");
            Jobs.player(c, r);
            return;
        }
        if (page == 0) {
            c.skillPoints -= sum;
            c.force += add[0];
            c.physique += add[1];
            c.wisdom += add[2];
            c.agility += add[3];
            c.attack += add[0] * 2;
            c.defense += add[1];
        } else {
            c.fatePoints -= sum;
            c.attack += add[0];
            c.defense += add[1];
            c.fateAttack += add[0];
            c.fateDefense += add[1];
            c.hit += add[2];
            c.dodge += add[3];
            c.crit += add[4];
        }
        Jobs.player(c, r);
    }
}
