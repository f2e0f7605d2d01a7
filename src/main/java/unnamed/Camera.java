package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.main.GameCanvas;

/**
 * The current map (also called TileMap): tiles in layers, the blocked cells, portals, and the view
 * (camera) that follows the player; plus the map HUD (mini-map, header, notices, effects).
 * Sprites stand at (x, y) = the top-left of their cell in map pixels and are drawn with the feet at
 * (x + tileWidth / 2, y + tileHeight).
 *
 * Map data ({@link #read}, DataInputStream, big-endian):
 * <pre>
 *   short id; UTF name; byte tileWidth; byte tileHeight; short cols; short rows;
 *   byte defaultMode; byte flags (bit 0 = safe zone);
 *   short tileCount; tileCount x UTF tileImage    (by-name resources; missing ones are downloaded)
 *   byte[cols * rows] blocked (row by row, non-zero = blocked)
 *   byte layerCount; layerCount x { byte type; TileLayer data (see TileLayer.load) }
 *   short portalCount; portalCount x { short x; short y; UTF label }   (map pixels)
 * </pre>
 */
public class Camera {
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    /** The player's collision box. */
    public static int viewWidth = 16;
    public static int viewHeight = 16;
    /** The battle background: a picture of the map taken by prepareBattle. */
    public static Image background;
    /** The guide marker on the HUD menu entry. */
    public static boolean active;
    /** The map being shown (the last one read). */
    public static Camera current;

    /** The horizontal scroll of each notice line (panel i scrolls notice i when it is too long). */
    public static final Panel[] panels = {new Panel(), new Panel(), new Panel(), new Panel()};

    public static final class Panel {
        public int offset;

        public void scrollTo(int offset) {
            this.offset = offset;
        }
    }

    private static Vector notices = new Vector();
    private static Vector effects = new Vector();
    private static boolean hudDirty = true;
    private static Image hudImage;

    /** One tile kind: its image (null until available) and the image name. */
    public static final class Tile {
        public Image image;
        public String name;
    }

    public int id;
    public String name;
    public int cols;
    public int rows;
    public Tile[] tiles;
    public byte[] blocked;
    public MapLayer[] layers;
    public short[] portals;
    public String[] portalLabels;
    public byte defaultMode;
    public byte flags;
    /** Whether the tile layer interleaves sprites with its rows. */
    public boolean showObjects = true;
    private boolean drawingObjects;
    public boolean needsRefresh;
    public boolean finished;
    public int offsetX;
    public int offsetY;
    private int camX;
    private int camY;
    public Image headerImage;
    public int headerY = 2;
    public Image leftSoftkeyIcon;
    public Image rightSoftkeyIcon;

    public static Camera read(DataInputStream in) throws IOException {
        Camera m = new Camera();
        m.id = in.readShort();
        m.name = in.readUTF();
        tileWidth = in.readByte();
        tileHeight = in.readByte();
        viewWidth = tileWidth;
        viewHeight = tileHeight;
        m.cols = in.readShort();
        m.rows = in.readShort();
        m.defaultMode = in.readByte();
        m.flags = in.readByte();
        m.tiles = new Tile[in.readShort()];
        for (int i = 0; i < m.tiles.length; i++) {
            (m.tiles[i] = new Tile()).name = in.readUTF();
        }
        in.readFully(m.blocked = new byte[m.cols * m.rows]);
        m.layers = new MapLayer[in.readByte()];
        for (int i = 0; i < m.layers.length; i++) {
            (m.layers[i] = new TileLayer(in.readByte(), m)).load(in);
        }
        int n = in.readShort();
        m.portals = new short[n * 2];
        m.portalLabels = new String[n];
        for (int i = 0; i < n; i++) {
            m.portals[i * 2] = in.readShort();
            m.portals[i * 2 + 1] = in.readShort();
            m.portalLabels[i] = in.readUTF();
        }
        m.resolveTiles();
        m.headerImage = GameContext.statusImage;
        current = m;
        return m;
    }

    public int getWidth() {
        return this.cols * tileWidth;
    }

    public int getHeight() {
        return this.rows * tileHeight;
    }

    public boolean isSafeZone() {
        return (this.flags & 1) != 0;
    }

    private int tileVersion = -1;

    /** Loads the tile images that have become available (see ResourceLoader.version). */
    private void resolveTiles() {
        if (this.tileVersion == ResourceLoader.version) {
            return;
        }
        this.tileVersion = ResourceLoader.version;
        for (int i = 0; this.tiles != null && i < this.tiles.length; i++) {
            if (this.tiles[i].image == null) {
                this.tiles[i].image = ResourceLoader.findImage(this.tiles[i].name);
            }
        }
    }

    /** The tile images still missing (to download before the map shows); null if none. */
    public String[] takeStrings() {
        this.resolveTiles();
        Vector v = new Vector();
        for (int i = 0; this.tiles != null && i < this.tiles.length; i++) {
            if (this.tiles[i].image == null && !v.contains(this.tiles[i].name)) {
                v.addElement(this.tiles[i].name);
            }
        }
        if (v.isEmpty()) {
            return null;
        }
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }

    /** Starts (re)loading: clears the HUD state and puts the view on the player. */
    public void reset() {
        this.finished = false;
        current = this;
        clearEffects();
        hudDirty = true;
        this.needsRefresh = true;
        this.update();
    }

    // ---- collision ----

    public boolean isBlocked(int col, int row) {
        if (col < 0 || row < 0 || col >= this.cols || row >= this.rows) {
            return true;
        }
        return this.blocked != null && this.blocked[row * this.cols + col] != 0;
    }

    private boolean boxFree(int x, int y, int w, int h) {
        if (x < 0 || y < 0 || x + w > this.getWidth() || y + h > this.getHeight()) {
            return false;
        }
        for (int r = y / tileHeight; r <= (y + h - 1) / tileHeight; r++) {
            for (int c = x / tileWidth; c <= (x + w - 1) / tileWidth; c++) {
                if (this.isBlocked(c, r)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * How far (pixels) a w x h box at (x, y) can move in dir (0 right, 1 left, 2 down, 3 up)
     * before it touches a blocked cell or the map edge; at most one tile.
     */
    public int distanceToBlockFor(int x, int y, int w, int h, int dir) {
        int max = dir < 2 ? tileWidth : tileHeight;
        int d = 0;
        while (d < max) {
            int nx = x + (dir == 0 ? d + 1 : dir == 1 ? -d - 1 : 0);
            int ny = y + (dir == 2 ? d + 1 : dir == 3 ? -d - 1 : 0);
            if (!this.boxFree(nx, ny, w, h)) {
                break;
            }
            d++;
        }
        return d;
    }

    /**
     * From the point (x, y), the distance in dir to the nearest free cell (a gap to slide into);
     * -1 when the map edge comes first. 0 when the point itself is free.
     */
    public int distanceToBlock(int x, int y, int dir) {
        int c = x < 0 ? -1 : x / tileWidth, r = y < 0 ? -1 : y / tileHeight;
        int d = 0;
        while (c >= 0 && r >= 0 && c < this.cols && r < this.rows) {
            if (!this.isBlocked(c, r)) {
                if (d == 0) {
                    return 0;
                }
                // Distance from the point to the near edge of the free cell.
                switch (dir) {
                    case 0: return c * tileWidth - x;
                    case 1: return x - (c * tileWidth + tileWidth - viewWidth);
                    case 2: return r * tileHeight - y;
                    default: return y - (r * tileHeight + tileHeight - viewHeight);
                }
            }
            c += dir == 0 ? 1 : dir == 1 ? -1 : 0;
            r += dir == 2 ? 1 : dir == 3 ? -1 : 0;
            d++;
        }
        return -1;
    }

    // ---- view ----

    public int getCameraX() {
        return this.camX;
    }

    public int getCameraY() {
        return this.camY;
    }

    /** Follows the player and advances the map effects and notices. */
    public void update() {
        if (this.finished) {
            this.resolveTiles();
        }
        int w = GameCanvas.mode, h = GameCanvas.canvasHeight;
        this.offsetX = Math.max(0, (w - this.getWidth()) / 2);
        this.offsetY = Math.max(0, (h - this.getHeight()) / 2);
        Combatant p = GameContext.session == null ? null : GameContext.session.player;
        if (p != null) {
            this.camX = Math.max(0, Math.min(p.x + tileWidth / 2 - w / 2, this.getWidth() - w));
            this.camY = Math.max(0, Math.min(p.y + tileHeight / 2 - h / 2, this.getHeight() - h));
        }
        this.needsRefresh = false;
        for (int i = effects.size() - 1; i >= 0; i--) {
            EffectSprite e = (EffectSprite)effects.elementAt(i);
            e.update();
            if (e.isDone()) {
                effects.removeElementAt(i);
            }
        }
        for (int i = notices.size() - 1; i >= 0; i--) {
            Object[] n = (Object[])notices.elementAt(i);
            int left = ((Integer)n[1]).intValue() - 1;
            if (left <= 0) {
                notices.removeElementAt(i);
            } else {
                n[1] = new Integer(left);
            }
        }
    }

    /** Takes a picture of the current view for the battle background. */
    public void prepareBattle() {
        int w = GameCanvas.mode, h = GameCanvas.canvasHeight;
        background = Image.createImage(w, h);
        Graphics g = background.getGraphics();
        // The ground only: the units stand on it in the battle.
        boolean objects = this.showObjects;
        this.showObjects = false;
        this.drawBackground(g);
        this.showObjects = objects;
    }

    // ---- drawing (after g.translate(offsetX, offsetY) unless noted) ----

    /** Draws the layers in screen space (the caller has not translated yet). */
    public void drawBackground(Graphics g) {
        int w = GameCanvas.mode, h = GameCanvas.canvasHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        this.drawingObjects = false;
        for (int i = 0; this.layers != null && i < this.layers.length; i++) {
            // Sprites stand on the last layer, interleaved with its rows.
            boolean objects = this.showObjects;
            this.drawingObjects = this.showObjects = objects && i == this.layers.length - 1;
            this.layers[i].drawLayer(g, this.camX, this.camY, w, h, this.offsetX, this.offsetY);
            this.showObjects = objects;
        }
    }

    private boolean inLayer(Vector list) {
        return this.drawingObjects && (list == GameContext.actors || list == GameContext.npcs);
    }

    /** A dark ellipse under each sprite's feet (unless the tile layer has drawn the sprites). */
    public void drawShadows(Graphics g, Vector list) {
        if (this.inLayer(list)) {
            return;
        }
        g.setColor(0x202020);
        for (int i = 0; list != null && i < list.size(); i++) {
            Combatant c = (Combatant)list.elementAt(i);
            if (c != null && c.visible) {
                g.fillArc(c.x - this.camX + 2, c.y - this.camY + tileHeight - 3, tileWidth - 4, 6, 0, 360);
            }
        }
    }

    /** Sprites of the list that the tile layer does not draw itself. */
    public void drawObjects(Graphics g, Vector list) {
        if (list == null || this.inLayer(list)) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            Combatant c = (Combatant)list.elementAt(i);
            if (c != null) {
                c.draw(g, c.x - this.camX + tileWidth / 2, c.y - this.camY + tileHeight);
            }
        }
    }

    public void drawEffects(Graphics g) {
        for (int i = 0; i < effects.size(); i++) {
            EffectSprite e = (EffectSprite)effects.elementAt(i);
            e.paint(g, e.x - this.camX + tileWidth / 2, e.y - this.camY + tileHeight);
        }
    }

    public void drawNames(Graphics g, Vector list) {
        g.setFont(javax.microedition.lcdui.Font.getFont(0, 0, 8));
        for (int i = 0; list != null && i < list.size(); i++) {
            Combatant c = (Combatant)list.elementAt(i);
            if (c != null && !GameContext.session.player.isAllyCombatant(c)) continue; // hidden by the view range, as in TileLayer
            if (c != null && c.visible && c.name != null) {
                int x = c.x - this.camX + tileWidth / 2, y = c.y - this.camY + tileHeight - c.height - 2;
                g.setColor(0);
                g.drawString(c.name, x + 1, y + 1, Graphics.BOTTOM | Graphics.HCENTER);
                g.setColor(0xFFFFFF);
                g.drawString(c.name, x, y, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /** The portals of the map: a marker and its label (screen space). */
    public void drawMarkers(Graphics g) {
        for (int i = 0; this.portalLabels != null && i < this.portalLabels.length; i++) {
            int x = this.portals[i * 2] - this.camX + this.offsetX + tileWidth / 2;
            int y = this.portals[i * 2 + 1] - this.camY + this.offsetY + tileHeight;
            g.setColor(0x40C0FF);
            g.drawArc(x - tileWidth / 2, y - tileHeight / 2, tileWidth, tileHeight / 2, 0, 360);
            g.drawString(this.portalLabels[i], x, y - tileHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** The experience line along the bottom of the screen. */
    public void drawStatusBar(Graphics g) {
        Actor p = GameContext.session == null ? null : GameContext.session.player;
        if (p == null) {
            return;
        }
        int w = GameCanvas.mode, y = GameCanvas.canvasHeight - 3;
        g.setColor(0x303030);
        g.fillRect(0, y, w, 3);
        g.setColor(0xE0C040);
        g.fillRect(0, y, p.maxHp <= 0 ? 0 : w * Math.max(0, p.hp) / p.maxHp, 1);
        g.setColor(0x4080FF);
        g.fillRect(0, y + 1, p.maxMp <= 0 ? 0 : w * Math.max(0, p.mp) / p.maxMp, 1);
    }

    // ---- static HUD ----

    public static void init() {
        clearNotices();
        clearEffects();
    }

    /** The player or pet changed: the HUD is redrawn. */
    public static void updateCamera() {
        hudDirty = true;
    }

    /** The equipment changed: the HUD is redrawn. */
    public static void refreshCamera() {
        hudDirty = true;
    }

    public static void addNotice(String text) {
        notices.addElement(new Object[] {text, new Integer(60)});
    }

    public static void clearNotices() {
        notices.removeAllElements();
    }

    /** Shows an effect at map position (x, y). */
    public static void addEffect(EffectSprite e) {
        effects.addElement(e);
    }

    public static void clearEffects() {
        effects.removeAllElements();
    }

    /** The player's name, level, HP and MP in the top-left corner. */
    public static void drawHud(Graphics g) {
        Actor p = GameContext.session == null ? null : GameContext.session.player;
        if (p == null) {
            return;
        }
        if (hudDirty || hudImage == null) {
            int w = 80, h = 24;
            hudImage = Image.createImage(w, h);
            Graphics hg = hudImage.getGraphics();
            hg.setColor(0x000000);
            hg.fillRect(0, 0, w, h);
            if (GameContext.statusImage != null) {
                hg.drawImage(GameContext.statusImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            hg.setColor(0xFFFFFF);
            hg.setFont(javax.microedition.lcdui.Font.getFont(0, 0, 8));
            hg.drawString((p.name == null ? "" : p.name) + " " + p.level, 2, 0, Graphics.TOP | Graphics.LEFT);
            hg.setColor(0xC02020);
            hg.fillRect(2, 15, p.maxHp <= 0 ? 0 : 76 * Math.max(0, p.hp) / p.maxHp, 3);
            hg.setColor(0x2040C0);
            hg.fillRect(2, 20, p.maxMp <= 0 ? 0 : 76 * Math.max(0, p.mp) / p.maxMp, 3);
            hudDirty = false;
        }
        g.drawImage(hudImage, 2, 2, Graphics.TOP | Graphics.LEFT);
        if (active) {
            g.setColor(0xFF0000);
            g.drawRect(1, 1, hudImage.getWidth() + 1, hudImage.getHeight() + 1);
        }
    }

    /** The map name under the HUD. */
    public static void drawOverlay(Graphics g) {
        if (current != null && current.name != null) {
            g.setColor(0xFFFFFF);
            g.drawString(current.name, GameCanvas.mode - 2, 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public static void drawNotices(Graphics g) {
        int y = GameCanvas.canvasHeight / 3;
        for (int i = 0; i < notices.size(); i++) {
            String s = (String)((Object[])notices.elementAt(i))[0];
            int w = g.getFont().stringWidth(s), x = GameCanvas.mode / 2 - w / 2;
            if (w > GameCanvas.mode && i < panels.length) {
                // A long line scrolls left and starts again once it has passed.
                Panel p = panels[i];
                p.offset = p.offset + 2 > w ? 0 : p.offset + 2;
                x = 4 - p.offset;
            }
            g.setColor(0);
            g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFF80);
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            y += 14;
        }
    }

    public static void drawMiniMapSmall(Graphics g) {
        drawMiniMap(g, 1);
    }

    public static void drawMiniMapLarge(Graphics g) {
        drawMiniMap(g, 2);
    }

    /** The blocked cells, the portals and the player, scale pixels per cell, top-right. */
    private static void drawMiniMap(Graphics g, int scale) {
        Camera m = current;
        if (m == null) {
            return;
        }
        int x0 = GameCanvas.mode - m.cols * scale - 2, y0 = 16;
        g.setColor(0x000000);
        g.fillRect(x0, y0, m.cols * scale, m.rows * scale);
        g.setColor(0x606060);
        for (int r = 0; r < m.rows; r++) {
            for (int c = 0; c < m.cols; c++) {
                if (m.isBlocked(c, r)) {
                    g.fillRect(x0 + c * scale, y0 + r * scale, scale, scale);
                }
            }
        }
        g.setColor(0x40C0FF);
        for (int i = 0; m.portals != null && i < m.portals.length; i += 2) {
            g.fillRect(x0 + m.portals[i] / tileWidth * scale, y0 + m.portals[i + 1] / tileHeight * scale, scale + 1, scale + 1);
        }
        Combatant p = GameContext.session == null ? null : GameContext.session.player;
        if (p != null) {
            g.setColor(0xFF4040);
            g.fillRect(x0 + p.x / tileWidth * scale - 1, y0 + p.y / tileHeight * scale - 1, scale + 2, scale + 2);
        }
    }
}
