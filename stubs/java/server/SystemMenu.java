package server;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import server.GameServer.In;
import server.GameServer.Session;
import server.Out.Reply;
import server.World.Role;

/**
 * Part of the game-server stand-in: the security lock of the system menu (set, unlock, auto-protect
 * mode, change with the old code or the change code) and the account binding, each answered with
 * the account's security state (reply 35, read by GameContext.dispatchReply):
 *   UTF lock code; UTF change code; byte auto-protect mode; byte unlocked this session;
 *   byte phone bound; byte e-mail bound.
 * The state also goes out when a character enters the game (locked until the code is given once in
 * this login).
 */
final class SystemMenu {
    static final int R_SECURITY = 35;
    /** The change code of each character with a lock code. */
    private static final Map<Integer, String> changeCodes = new HashMap<>();
    /** Session and character ("session:role") that gave the lock code: once per login, as the lock guide says. */
    private static final Set<String> unlocked = new HashSet<>();
    private static final SecureRandom random = new SecureRandom();

    private SystemMenu() {
    }

    static boolean handle(Session ss, int type, In in, Reply r) {
        Role c = ss.role;
        switch (type) {
            case Jobs.SECURITY_CODE:
            case Jobs.LOCK_CODE: {
                String code = in.u();
                if (!c.lockCode.isEmpty()) {
                    if (c.lockCode.equals(code)) {
                        unlocked.add(key(ss));
                        Jobs.notice(r, "\u0110\u00e3 m\u1edf kh\u00f3a.");
                    } else {
                        Jobs.notice(r, "M\u00e3 kh\u00f3a sai!");
                    }
                } else if (!code.matches("[A-Za-z0-9]{6,10}")) {
                    Jobs.notice(r, "M\u00e3 kh\u00f3a g\u1ed3m 6-10 ch\u1eef ho\u1eb7c s\u1ed1!");
                } else {
                    c.lockCode = code;
                    changeCodes.put(c.id, String.valueOf(100000 + random.nextInt(900000)));
                    unlocked.add(key(ss));
                    Jobs.notice(r, "\u0110\u00e3 \u0111\u1eb7t m\u00e3 kh\u00f3a. M\u00e3 s\u1eeda \u0111\u1ed5i: " + changeCodes.get(c.id));
                }
                break;
            }
            case Jobs.LOCK_MODE: {
                String code = in.u();
                int mode = in.b();
                if (c.lockCode.isEmpty() || !c.lockCode.equals(code)) {
                    Jobs.notice(r, "M\u00e3 kh\u00f3a sai!");
                } else {
                    c.settings.put(100, mode);
                    Jobs.notice(r, mode == 1 ? "\u0110\u00e3 b\u1eadt b\u1ea3o v\u1ec7 t\u1ef1 \u0111\u1ed9ng." : "\u0110\u00e3 t\u1eaft b\u1ea3o v\u1ec7 t\u1ef1 \u0111\u1ed9ng.");
                }
                break;
            }
            case Jobs.CHANGE_LOCK: {
                String old = in.u(), change = in.u(), code = in.u();
                if (c.lockCode.isEmpty() || !(c.lockCode.equals(old) || change.equals(changeCodes.get(c.id)))) {
                    Jobs.notice(r, old.isEmpty() ? "S\u1eeda \u0111\u1ed5i m\u00e3 kh\u00f4ng ch\u00ednh x\u00e1c!" : "M\u1eadt kh\u1ea9u c\u0169 kh\u00f4ng \u0111\u00fang!");
                } else if (!code.matches("[A-Za-z0-9]{6,10}")) {
                    Jobs.notice(r, "M\u00e3 kh\u00f3a g\u1ed3m 6-10 ch\u1eef ho\u1eb7c s\u1ed1!");
                } else {
                    c.lockCode = code;
                    Jobs.notice(r, "\u0110\u00e3 \u0111\u1ed5i m\u00e3 kh\u00f3a.");
                }
                break;
            }
            case Jobs.BIND: {
                int kind = in.b();
                String value = in.u().trim();
                if (kind == 2 && value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    c.email = value;
                    Jobs.notice(r, "\u0110\u00e3 li\u00ean k\u1ebft e-mail " + value + ".");
                } else if (kind == 2) {
                    Jobs.notice(r, "E-mail kh\u00f4ng h\u1ee3p l\u1ec7!");
                } else {
                    // the SMS gateway is an outside service: not available here
                    Jobs.notice(r, "D\u1ecbch v\u1ee5 SMS kh\u00f4ng kh\u1ea3 d\u1ee5ng, ch\u01b0a li\u00ean k\u1ebft \u0111i\u1ec7n tho\u1ea1i.");
                }
                break;
            }
            default:
                return false;
        }
        security(ss, r);
        return true;
    }

    /** A character enters the game (or its map is sent again): its security state. */
    static void enter(Session ss, Reply r) {
        security(ss, r);
    }

    private static String key(Session ss) {
        return ss.id + ":" + ss.role.id;
    }

    /** Reply 35: the account's security state. */
    static void security(Session ss, Reply r) {
        Role c = ss.role;
        Integer mode = c.settings.get(100);
        String change = changeCodes.get(c.id);
        r.add(R_SECURITY, new Out().u(c.lockCode).u(change == null ? "" : change).b(mode == null ? 0 : mode)
                .b(unlocked.contains(key(ss)) ? 1 : 0).b(0).b(c.email.isEmpty() ? 0 : 1));
    }
}
