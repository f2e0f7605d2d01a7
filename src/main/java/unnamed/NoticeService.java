package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Notices and links for the player, asked once per login (GameCanvas state 2). request() fetches
 * them in the background from the game server's address setting (GameContext.currentServer, never
 * a fixed address): GET <server path>notice?p=<provider>&u=<user>; the reply text is the notice on
 * its first line and, optionally, a link ("http...") on the second. The session can also post a
 * notice it received (post). No answer leaves both empty.
 */
public final class NoticeService {
    public static String message = "";
    private static String link;
    private static String user = "";

    private NoticeService() {
    }

    /** Remembers who asks (the first two are the game server's login values, kept for the request). */
    public static void connect(Object host, Object port, String userName, String pass) {
        user = userName == null ? "" : userName;
    }

    /** Starts fetching the notices for this provider. */
    public static void request(MIDlet midlet, Object provider, String extra) {
        String base = GameContext.currentServer;
        if (base == null || base.length() == 0) {
            return;
        }
        int q = base.indexOf('?');
        base = q < 0 ? base : base.substring(0, q);
        base = base.startsWith("http://") ? base : "http://" + base;
        base = base.indexOf('/', 7) < 0 ? base + "/" : base.substring(0, base.lastIndexOf('/') + 1);
        final String url = base + "notice?p=" + provider + "&u=" + user + extra;
        new Thread() {
            public void run() {
                HttpConnection c = null;
                InputStream in = null;
                try {
                    c = (HttpConnection) Connector.open(url);
                    if (c.getResponseCode() == HttpConnection.HTTP_OK) {
                        in = c.openInputStream();
                        byte[] buf = new byte[256];
                        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                        for (int n; (n = in.read(buf)) > 0;) {
                            out.write(buf, 0, n);
                        }
                        String s = new String(out.toByteArray(), "UTF-8");
                        int nl = s.indexOf('\n');
                        post(nl < 0 ? s.trim() : s.substring(0, nl).trim(), nl < 0 ? null : s.substring(nl + 1).trim());
                    }
                } catch (Exception e) {
                    // no notice service: nothing to show
                } finally {
                    Draw.closeQuietly(in);
                    Draw.closeQuietly(c);
                }
            }
        }.start();
    }

    /** A notice (and link, or null) to show at the next check. */
    public static synchronized void post(String text, String url) {
        message = text == null ? "" : text;
        link = url != null && url.startsWith("http") ? url : null;
        if (message.length() > 0 || link != null) {
            GameContext.noticePending = true;
        }
    }

    public static String getMessage() {
        return message;
    }

    /** The link to open, given out once. */
    public static synchronized String getLink() {
        String l = link;
        link = null;
        return l;
    }
}
