package server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Part of the game-server stand-in: account activation. A new account starts unactivated; the reply
 * to its registration offers the title's activation choice (dialog 203) with a captcha image
 * ("captcha.png", reply 82), whose digits the activation request (Action.activate: account,
 * password, extra, code) must carry.
 */
final class Activation {
    /** The captcha each session was last given. */
    private static final Map<String, String> codes = new HashMap<>();

    /** After a registration: a fresh captcha, then dialog 203 (short id; UTF text; byte n; n x UTF). */
    static void offer(GameServer.Session ss, Out.Reply r, String account) {
        String code = String.valueOf(ThreadLocalRandom.current().nextInt(1000, 10000));
        codes.put(ss.id, code);
        byte[] png = image(code);
        r.add(GameServer.R_RESOURCE, new Out().u("captcha.png").i(png.length).raw(png));
        String[] options = {"T\u00e0i kho\u1ea3n \u0111\u00e3 \u0111\u01b0\u1ee3c k\u00edch ho\u1ea1t", "k\u00edch ho\u1ea1t t\u00e0i kho\u1ea3n", "Quay l\u1ea1i"};
        Out o = new Out().s(203).u("T\u00e0i kho\u1ea3n " + account + " ch\u01b0a \u0111\u01b0\u1ee3c k\u00edch ho\u1ea1t").b(options.length);
        for (String s : options) {
            o.u(s);
        }
        r.add(GameServer.R_DIALOG, o);
    }

    /** The captcha answer is right (or this session was never given one). */
    static boolean check(GameServer.Session ss, String answer) {
        String code = codes.get(ss.id);
        return code == null || code.equals(answer.trim());
    }

    static void done(GameServer.Session ss) {
        codes.remove(ss.id);
    }

    private static byte[] image(String code) {
        BufferedImage img = new BufferedImage(48, 18, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xf0e0b0));
        g.fillRect(0, 0, 48, 18);
        g.setColor(new Color(0x603010));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 14));
        g.drawString(code, 5, 14);
        g.dispose();
        return Assets.png(img);
    }
}
