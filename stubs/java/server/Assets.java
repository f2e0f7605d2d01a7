package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Part of the game-server stand-in: the files it hands out with RESOURCE (reply 82) - the map tile
 * images and the NPC / monster sprite scripts with their images, drawn here as plain placeholder
 * art. Script ".s" layout as unnamed.Font reads it: short imageCount, UTF names; short frameCount,
 * frames of {byte n; n x (byte image, byte part, short dx, short dy, byte transform)}; short
 * animCount, anims of {byte n; n x (short frame, byte ticks)}.
 */
final class Assets {
    private static final Map<String, byte[]> files = new HashMap<>();

    /** Tile names in map tile-id order (World.T_*). */
    static final String[] TILES = {"t_grass.png", "t_path.png", "t_water.png", "t_flower.png", "t_portal.png",
            "t_tree.png", "t_rock.png", "t_bamboo.png", "t_floor.png"};

    /** A file by name, made on first use; null when the stand-in has no such file. */
    static synchronized byte[] get(String name) {
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        byte[] b = files.get(name);
        if (b == null && (b = make(name)) != null) {
            files.put(name, b);
        }
        return b;
    }

    private static byte[] make(String name) {
        if (name.endsWith(".s")) {
            String key = name.substring(0, name.length() - 2);
            if (key.startsWith("n_")) {
                return script(key + ".png", 12, 24, 1, 2);
            }
            if (key.startsWith("m_")) {
                return script(key + ".png", 16, 16, 12, 3);
            }
            return null;
        }
        for (int k = 0; k < TILES.length; k++) {
            if (TILES[k].equals(name)) {
                return png(tile(k));
            }
        }
        if (name.startsWith("n_") && name.endsWith(".png")) {
            return png(figure(hue(name)));
        }
        if (name.startsWith("m_") && name.endsWith(".png")) {
            return png(beast(hue(name)));
        }
        return null;
    }

    /** A sprite script over one image of w x h with its feet at the bottom centre. */
    private static byte[] script(String image, int w, int h, int anims, int frames) {
        Out o = new Out().s(1).u(image).s(frames);
        for (int f = 0; f < frames; f++) {
            // frame 0 stands, 1 breathes (one pixel up), 2 steps (two pixels aside)
            o.b(1).b(0).b(-1).s(-w / 2 + (f == 2 ? 2 : 0)).s(-h - (f == 1 ? 1 : 0)).b(0);
        }
        o.s(anims);
        for (int a = 0; a < anims; a++) {
            if (frames > 2 && a == 1) {
                o.b(2).s(2).b(4).s(0).b(4);
            } else if (frames > 2 && a == 2) {
                o.b(1).s(0).b(10);
            } else {
                o.b(2).s(0).b(12).s(1).b(12);
            }
        }
        return o.done();
    }

    private static int hue(String name) {
        return Color.HSBtoRGB((name.hashCode() & 255) / 255f, 0.6f, 0.85f);
    }

    private static BufferedImage tile(int k) {
        boolean tall = k == 5 || k == 7;
        BufferedImage img = new BufferedImage(16, tall ? 32 : 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        int[] base = {0x4C9A3A, 0xC8A96B, 0x2F6FC0, 0x4C9A3A, 0x6A3FA0, 0, 0, 0, 0x9C7B54};
        if (base[k] != 0) {
            g.setColor(new Color(base[k]));
            g.fillRect(0, 0, 16, 16);
        }
        switch (k) {
            case 0:
                g.setColor(new Color(0x3E8530));
                g.fillRect(3, 4, 1, 2); g.fillRect(10, 9, 1, 2); g.fillRect(6, 12, 1, 2); g.fillRect(13, 2, 1, 2);
                break;
            case 1:
                g.setColor(new Color(0xB09155));
                g.fillRect(2, 3, 2, 1); g.fillRect(9, 11, 2, 1); g.fillRect(12, 5, 1, 1);
                break;
            case 2:
                g.setColor(new Color(0x6FA3E8));
                g.drawLine(2, 4, 6, 4); g.drawLine(9, 10, 13, 10);
                break;
            case 3:
                g.setColor(Color.YELLOW); g.fillRect(4, 4, 2, 2);
                g.setColor(Color.WHITE); g.fillRect(10, 9, 2, 2);
                g.setColor(new Color(0xFF6688)); g.fillRect(6, 11, 2, 2);
                break;
            case 4:
                g.setColor(new Color(0xC9A8FF)); g.drawOval(2, 2, 11, 11);
                g.setColor(Color.WHITE); g.drawOval(5, 5, 5, 5);
                break;
            case 5:
                g.setColor(new Color(0x6B4423)); g.fillRect(6, 20, 4, 12);
                g.setColor(new Color(0x1F6B2A)); g.fillOval(0, 2, 16, 20);
                g.setColor(new Color(0x2E8B3C)); g.fillOval(3, 4, 8, 8);
                break;
            case 6:
                g.setColor(new Color(0x7A7A7A)); g.fillOval(1, 4, 14, 11);
                g.setColor(new Color(0xA0A0A0)); g.fillOval(3, 5, 6, 4);
                break;
            case 7:
                g.setColor(new Color(0x5FA83A)); g.fillRect(3, 2, 2, 30); g.fillRect(9, 6, 2, 26); g.fillRect(13, 0, 2, 32);
                g.setColor(new Color(0x2E6B1F)); g.fillRect(3, 10, 2, 1); g.fillRect(9, 16, 2, 1); g.fillRect(13, 20, 2, 1);
                break;
            case 8:
                g.setColor(new Color(0x7D6040)); g.drawLine(0, 7, 15, 7); g.drawLine(0, 15, 15, 15); g.drawLine(8, 0, 8, 7);
                break;
        }
        g.dispose();
        return img;
    }

    private static BufferedImage figure(int rgb) {
        BufferedImage img = new BufferedImage(12, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb)); g.fillRect(2, 8, 8, 12);
        g.setColor(new Color(0xF2C9A0)); g.fillOval(3, 1, 6, 7);
        g.setColor(new Color(0x333333)); g.fillRect(3, 20, 2, 4); g.fillRect(7, 20, 2, 4); g.fillRect(3, 1, 6, 2);
        g.dispose();
        return img;
    }

    private static BufferedImage beast(int rgb) {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb)); g.fillOval(1, 4, 14, 11);
        g.setColor(Color.WHITE); g.fillRect(4, 7, 3, 3); g.fillRect(9, 7, 3, 3);
        g.setColor(Color.BLACK); g.fillRect(5, 8, 1, 1); g.fillRect(10, 8, 1, 1);
        g.dispose();
        return img;
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "png", b);
            return b.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
