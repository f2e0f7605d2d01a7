package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the outside sign-in and billing service (quick-registration id and top-up,
 * configured by GameContext.billing*). It is not the real service and contacts nothing: every
 * quick registration is refused (no account id is ever handed out) and every top-up stays unpaid.
 * The client's own checks (empty id, unpaid) stay in force.
 */
public final class AccountService {
    /** The sign-in session; the stand-in's session is never active. */
    public static final class Session {
        public boolean active;
        public String reason = "refused";
    }

    public static Session session;
    /** Quick-registration id; always null here (refused). */
    public static String accountId;
    /** Last top-up answer; always false here (unpaid). */
    public static boolean paid;
    public static String lastPackage;

    private AccountService() {
    }

    /** Sign-in configuration (user, password, proxy flag, proxy setting): only remembered. */
    public static void configure(String user, String pass, boolean useProxy, Object proxy) {
        session = null;
        accountId = null;
    }

    /** Starts a quick registration: refused at once, the session ends without an id. */
    public static void start(MIDlet midlet, Object channel, String extra) {
        session = new Session();
        session.active = false;
        accountId = null;
    }

    /** Billing configuration (server, port, channel, key): only remembered. */
    public static void submit(Object server, Object port, Object channel, Object key) {
        paid = false;
    }

    /** Top-up of one catalogue package for a player: answered unpaid, nothing is charged. */
    public static void sendServerSetting(MIDlet midlet, Canvas canvas, String url, String packageId, String playerId) {
        paid = false;
        lastPackage = packageId;
        if (canvas instanceof game.main.GameCanvas) {
            ((game.main.GameCanvas) canvas).showMessageDefault("N\u1ea1p ti\u1ec1n ch\u01b0a \u0111\u01b0\u1ee3c thanh to\u00e1n (d\u1ecbch v\u1ee5 kh\u00f4ng c\u00f3 s\u1eb5n).");
        }
    }
}
