package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the game server (not the real one): a small HTTP server on 127.0.0.1 that keeps
 * its accounts, characters and session state in memory and answers each request of the client
 * with the reply actions that the client's own readers and handlers take.
 *
 * Protocol (mirrors game.main.Action): GET /game?s=SESSION&a=HEX&t=N, where HEX is the
 * lower-case hex of the request actions, each `short type; int length; byte[length] data`.
 * The reply body (no Content-Type, as Navigator wants) is
 * `int version; int 0; short count; count x (short type; int length; byte[length] data)`.
 *
 * Start: java stubs/server/stub/GameServer.java [port] (default 8087); the client's JAD names it
 * with Game-Server: 127.0.0.1:PORT/game
 */
public final class GameServer {

    // request codes (game.main.Action)
    static final int LOGIN = 1, REGISTER = 2, ACTIVATE = 3, QUICK_REGISTER = 4, SERVER_LIST = 5,
            EXIT_GAME = 7, ENTER_GAME = 8, DELETE_ROLE = 9, MAP_READY = 10, MOVE = 11, INTERACT = 12,
            PING = 19, VIEW_PLAYER = 20, OPEN_MAIN = 25, RESOURCE = 82, CREATE_ROLE = 140;
    // reply types
    static final int R_SESSION = 1, R_STATE = 2, R_NOTICE = 3, R_SERVERS = 4, R_ROLES = 5,
            R_PLAYER = 10, R_ROLES_CHANGED = 19, R_MAP = 20, R_NPCS = 21, R_POSITION = 22,
            R_QUESTS = 24, R_SKILLS = 25, R_WORLD_MAP = 32, R_RESOURCE = 82, R_BAG = 88, R_VIEW = 73;

    static final class Role {
        int id;
        String name;
        byte gender, faction, hairStyle, hairColor;
        int level = 1, hp = 100, mp = 50, gold = 100;
        int tileX = 5, tileY = 5;
    }

    static final class Account {
        String name, password;
        final List<Role> roles = new ArrayList<>();
    }

    static final class Session {
        Account account;
        Role role;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int nextId = 1000, nextSession = 1;
    private HttpServer http;
    private String address;

    public static void main(String[] args) throws IOException {
        GameServer s = new GameServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8087);
        System.out.println("Game server stand-in at " + s.address);
    }

    /** Starts listening on 127.0.0.1:port (0 = any free port); returns the address for the JAD. */
    public synchronized String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/game", this::exchange);
        http.start();
        address = "127.0.0.1:" + http.getAddress().getPort() + "/game";
        return address;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                q.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        byte[] body;
        synchronized (this) {
            body = answer(q.getOrDefault("s", ""), hex(q.getOrDefault("a", "")));
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    /** The reply body to the requests in `actions`, for the session token `sid`. */
    byte[] answer(String sid, byte[] actions) throws IOException {
        Replies r = new Replies();
        Session s = sessions.get(sid);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(actions));
        while (in.available() > 0) {
            int type = in.readShort();
            byte[] d = new byte[in.readInt()];
            in.readFully(d);
            s = handle(s, type, new DataInputStream(new ByteArrayInputStream(d)), r);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeInt(1);
        out.writeInt(0);
        out.writeShort(r.list.size());
        for (byte[] a : r.list) {
            out.write(a);
        }
        return b.toByteArray();
    }

    /** One request; returns the session that the next request of the same message runs in. */
    private Session handle(Session s, int type, DataInputStream in, Replies r) throws IOException {
        switch (type) {
            case SERVER_LIST:
                r.add(R_SERVERS).s(1).u(address).end();
                return s;
            case REGISTER: {
                String name = in.readUTF(), password = in.readUTF();
                if (name.length() == 0 || accounts.containsKey(name)) {
                    r.add(R_NOTICE).u("T\u00e0i kho\u1ea3n \u0111\u00e3 t\u1ed3n t\u1ea1i!").end();
                } else {
                    Account a = new Account();
                    a.name = name;
                    a.password = password;
                    accounts.put(name, a);
                    r.add(R_NOTICE).u("\u0110\u0103ng k\u00fd th\u00e0nh c\u00f4ng!").end();
                    r.add(R_STATE).b(4).u("").end();
                }
                return s;
            }
            case ACTIVATE:
            case QUICK_REGISTER:
                // The sign-in service is outside; its stand-in refuses.
                r.add(R_NOTICE).u("D\u1ecbch v\u1ee5 kh\u00f4ng kh\u1ea3 d\u1ee5ng!").end();
                return s;
            case LOGIN: {
                Account a = accounts.get(in.readUTF());
                if (a == null || !a.password.equals(in.readUTF())) {
                    r.add(R_NOTICE).u("Sai t\u00e0i kho\u1ea3n ho\u1eb7c m\u1eadt kh\u1ea9u!").end();
                    r.add(R_STATE).b(4).u("").end();
                    return s;
                }
                s = new Session();
                s.account = a;
                String sid = "k" + (nextSession++);
                sessions.put(sid, s);
                r.add(R_SESSION).u(sid).end();
                roles(r, R_ROLES, a);
                return s;
            }
        }
        if (s == null) {
            return null;
        }
        switch (type) {
            case CREATE_ROLE: {
                Role role = new Role();
                role.id = nextId++;
                role.name = in.readUTF();
                role.gender = in.readByte();
                role.faction = in.readByte();
                role.hairStyle = in.readByte();
                role.hairColor = in.readByte();
                s.account.roles.add(role);
                roles(r, R_ROLES_CHANGED, s.account);
                break;
            }
            case DELETE_ROLE: {
                int id = in.readInt();
                s.account.roles.removeIf(x -> x.id == id);
                roles(r, R_ROLES_CHANGED, s.account);
                break;
            }
            case ENTER_GAME: {
                int id = in.readInt();
                for (Role role : s.account.roles) {
                    if (role.id == id) {
                        s.role = role;
                    }
                }
                if (s.role == null) {
                    r.add(R_NOTICE).u("Nh\u00e2n v\u1eadt kh\u00f4ng t\u1ed3n t\u1ea1i!").end();
                    r.add(R_STATE).b(15).u("").end();
                    break;
                }
                r.add(R_PLAYER).raw(player(s.role)).end();
                r.add(R_QUESTS).b(0).end();
                r.add(R_SKILLS).b(0).end();
                map(r.add(R_MAP)).end();
                r.add(R_NPCS).s(0).end();
                r.add(R_POSITION).s(s.role.tileX).s(s.role.tileY).end();
                r.add(R_STATE).b(12).u("").end();
                break;
            }
            case MOVE: {
                in.readInt();
                s.role.tileX = in.readShort();
                s.role.tileY = in.readShort();
                break;
            }
            case EXIT_GAME:
                s.role = null;
                roles(r, R_ROLES, s.account);
                break;
            case OPEN_MAIN:
                r.add(R_WORLD_MAP).s(1).u("Th\u00e0nh").b(50).b(50).end();
                break;
            case RESOURCE: {
                String name = in.readUTF();
                byte[] png = tile(name);
                r.add(R_RESOURCE).u(name).i(png.length).raw(png).end();
                break;
            }
            case MAP_READY:
            case PING:
            default:
                break;
        }
        return s;
    }

    private void roles(Replies r, int type, Account a) throws IOException {
        Replies.Out o = r.add(type).b(a.roles.size());
        for (Role role : a.roles) {
            byte[] p = player(role);
            o.s(p.length).raw(p);
        }
        o.end();
    }

    /** Player.loadFromBytes layout. */
    static byte[] player(Role p) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(p.id);
        o.writeUTF(p.name);
        o.writeByte(p.hairStyle);
        o.writeByte(p.hairColor);
        o.writeByte(12);
        o.write(new byte[12]); // appearance bits (Player.writeBits layout): the plain look
        o.writeByte(p.level);
        o.writeShort(-1); // active pet slot
        o.writeInt(0); // leader
        o.writeByte(0); // rank
        o.writeShort(0); // flags
        for (int i = 0; i < 4; i++) {
            o.writeShort(5); // force, physique, wisdom, agility
        }
        o.writeInt(p.hp);
        o.writeInt(p.mp);
        o.writeInt(p.gold);
        o.writeInt(0); // experience
        o.writeInt(100); // experience cap
        o.writeShort(0); // skill points
        o.writeShort(0); // fate points
        for (int i = 0; i < 5; i++) {
            o.writeShort(10); // attack, defense, hit, dodge, crit
        }
        o.writeInt(0); // reputation
        o.writeShort(0); // honor
        o.writeUTF(""); // owner name
        o.writeUTF("");
        o.writeInt(0); // guild
        o.writeUTF("");
        o.writeByte(0);
        o.writeByte(0);
        o.writeByte(0); // buffs
        return b.toByteArray();
    }

    /** Camera.read layout: a small grass field with a border. */
    static Replies.Out map(Replies.Out o) throws IOException {
        int cols = 20, rows = 20;
        o.s(1).u("Th\u00e0nh").b(16).b(16).s(cols).s(rows).b(0).b(1);
        o.s(1).u("t0.png");
        byte[] blocked = new byte[cols * rows];
        for (int i = 0; i < cols; i++) {
            blocked[i] = blocked[(rows - 1) * cols + i] = 1;
            blocked[i * cols] = blocked[i * cols + cols - 1] = 1;
        }
        o.bytes(blocked);
        o.b(1).b(0).s(cols * rows);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                o.s(x * 16).s(y * 16).b(0).b(0);
            }
        }
        return o.s(0);
    }

    /** A plain 16x16 tile image (PNG) for any tile name, greener for "t0". */
    static byte[] tile(String name) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int rgb = name.startsWith("t0") ? 0x3a7d2a : 0x807050;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                img.setRGB(x, y, (x + y) % 7 == 0 ? rgb + 0x101010 : rgb);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** The reply actions of one message. */
    static final class Replies {
        final List<byte[]> list = new ArrayList<>();

        Out add(int type) {
            return new Out(type);
        }

        final class Out {
            final int type;
            final ByteArrayOutputStream b = new ByteArrayOutputStream();
            final DataOutputStream o = new DataOutputStream(b);

            Out(int type) {
                this.type = type;
            }

            Out b(int v) throws IOException {
                o.writeByte(v);
                return this;
            }

            Out s(int v) throws IOException {
                o.writeShort(v);
                return this;
            }

            Out i(int v) throws IOException {
                o.writeInt(v);
                return this;
            }

            Out u(String v) throws IOException {
                o.writeUTF(v);
                return this;
            }

            Out bytes(byte[] v) throws IOException {
                o.write(v);
                return this;
            }

            Out raw(byte[] v) throws IOException {
                o.write(v);
                return this;
            }

            void end() throws IOException {
                ByteArrayOutputStream a = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(a);
                d.writeShort(type);
                d.writeInt(b.size());
                d.write(b.toByteArray());
                list.add(a.toByteArray());
            }
        }
    }
}
