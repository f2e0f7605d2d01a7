package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite definition ("script"), loaded by name from "<name>.s" (not the lcdui Font). It is also
 * the character look: a sprite whose frame elements belong to numbered parts (hair, weapon, ...)
 * that setPart switches.
 *
 * The ".s" format (DataInputStream, big-endian):
 * <pre>
 *   short imageCount; imageCount x UTF imageName        (entries of registered paks or jar files)
 *   short frameCount; frameCount x { byte n; n x { byte image; byte part (-1 = always);
 *                                                  short dx; short dy; byte transform } }
 *   short animCount;  animCount  x { byte n; n x { short frame; byte ticks } }
 * </pre>
 * (dx, dy) is the element's top-left corner relative to the sprite's feet; transform is a MIDP
 * Sprite transform. A part image "pt_<part>_<code>.png" replaces the element image when present.
 */
public class Font {
    public String name;
    /** The raw ".s" bytes; null while not available (then "<name>.s" must be downloaded). */
    public byte[] data;
    /** The images of the definition, by index; null until the definition is parsed. */
    public Image[] imageData;
    private String[] imageNames;
    /** frames[f] = flat groups of 5 values: image, part, dx, dy, transform. */
    private short[][] frames;
    /** anims[a] = flat pairs: frame, ticks. */
    private short[][] anims;
    /** Look parts: code per part slot, -1 = hidden, 0 = the sprite's own image. */
    private int[] parts;
    private int[] partLevels;

    /** ResourceLoader.version when load() last found nothing. */
    private int triedVersion = -1;

    /** A definition by name, read at once when it is at hand (see load()). */
    public Font(String name) {
        this.name = name;
        this.load();
    }

    /**
     * Reads "<name>.s" (downloaded, pak or jar). Leaves data null when it is not available; a
     * later download is picked up when the sprite is next used.
     */
    public void load() {
        if (this.name != null && this.triedVersion != ResourceLoader.version) {
            this.triedVersion = ResourceLoader.version;
            if (this.data == null) {
                this.data = ResourceLoader.find(this.name + ".s");
                this.parse();
            } else {
                this.resolveImages();
            }
        }
    }

    /** Fills in the images that have become available. */
    private void resolveImages() {
        for (int i = 0; this.imageData != null && i < this.imageData.length; i++) {
            if (this.imageData[i] == null) {
                this.imageData[i] = ResourceLoader.findImage(this.imageNames[i]);
            }
        }
    }

    public boolean isLoaded() {
        return this.imageData != null;
    }

    public static Font fromBytes(byte[] bytes) {
        Font f = new Font(null);
        f.data = bytes;
        f.parse();
        return f;
    }

    /** The loading animation shown while a map loads ("a_load.s" in the jar). */
    public static byte[] readSave() {
        return ResourceLoader.find("a_load.s");
    }

    /** The model of a player-kind unit: sprite "a_p_<modelId>" (else "a_p_10"), loaded when asked. */
    public static Font createAnimation(int modelId, boolean load) {
        return model("a_p_" + modelId, "a_p_10", load);
    }

    /** A model sprite; a model the game does not have is shown with the fallback one. */
    private static Font model(String name, String fallback, boolean load) {
        Font f = new Font(name);
        if (load) {
            f.load();
            if (f.data == null) {
                f.data = ResourceLoader.find(fallback + ".s");
                f.parse();
            }
        }
        return f;
    }

    /** The model of a pet: sprite "a_pet_<modelId>" (else "a_pet_1"). */
    public static Font createPetAnimation(int modelId, boolean load) {
        return model("a_pet_" + modelId, "a_pet_1", load);
    }

    /** Starts animation {@code anim} of this sprite. */
    public Callback open(int anim, boolean loop) {
        return new Callback(this, anim, loop);
    }

    /** The names of the files this definition references (to download or preload). */
    public Vector lines() {
        if (this.imageNames == null) {
            return null;
        }
        Vector v = new Vector();
        for (int i = 0; i < this.imageNames.length; i++) {
            v.addElement(this.imageNames[i]);
        }
        return v;
    }

    /** The image files of the definition (as lines()). */
    public Vector getImageFiles() {
        return this.lines();
    }

    private void parse() {
        if (this.data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.data));
            int n = in.readShort();
            this.imageNames = new String[n];
            for (int i = 0; i < n; i++) {
                this.imageNames[i] = in.readUTF();
            }
            this.frames = new short[in.readShort()][];
            for (int i = 0; i < this.frames.length; i++) {
                short[] f = this.frames[i] = new short[in.readByte() * 5];
                for (int j = 0; j < f.length; j += 5) {
                    f[j] = in.readByte();
                    f[j + 1] = in.readByte();
                    f[j + 2] = in.readShort();
                    f[j + 3] = in.readShort();
                    f[j + 4] = in.readByte();
                }
            }
            this.anims = new short[in.readShort()][];
            for (int i = 0; i < this.anims.length; i++) {
                short[] a = this.anims[i] = new short[in.readByte() * 2];
                for (int j = 0; j < a.length; j += 2) {
                    a[j] = in.readShort();
                    a[j + 1] = in.readByte();
                }
            }
            this.imageData = new Image[n];
            this.resolveImages();
        } catch (Exception e) {
            this.imageData = null;
        }
    }

    /** The frame/ticks pairs of an animation; an unknown animation falls back to the first. */
    short[] sequence(int anim) {
        this.load();
        if (this.anims == null || this.anims.length == 0) {
            return null;
        }
        return this.anims[anim >= 0 && anim < this.anims.length ? anim : 0];
    }

    private Image elementImage(short[] f, int j) {
        int part = f[j + 1];
        if (part >= 0 && this.parts != null && part < this.parts.length) {
            int code = this.parts[part];
            if (code < 0) {
                return null;
            }
            if (code > 0) {
                Image img = ResourceLoader.findImage("pt_" + part + "_" + code + ".png");
                if (img != null) {
                    return img;
                }
            }
        }
        int i = f[j];
        return this.imageData != null && i >= 0 && i < this.imageData.length ? this.imageData[i] : null;
    }

    /** Draws frame {@code frame} with its feet at (x, y), mirrored when flipH. */
    public void drawFrame(Graphics g, int frame, int x, int y, boolean flipH) {
        if (this.frames == null || frame < 0 || frame >= this.frames.length) {
            return;
        }
        short[] f = this.frames[frame];
        for (int j = 0; j < f.length; j += 5) {
            Image img = this.elementImage(f, j);
            if (img == null) {
                continue;
            }
            int t = f[j + 4];
            int w = t >= 4 ? img.getHeight() : img.getWidth();
            int h = t >= 4 ? img.getWidth() : img.getHeight();
            int dx = f[j + 2];
            if (flipH) {
                dx = -dx - w;
                t ^= 2;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x + dx, y + f[j + 3], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** {left, top, width, height} of a frame relative to the feet. */
    public int[] frameBounds(int frame) {
        int[] b = new int[4];
        if (this.frames == null || frame < 0 || frame >= this.frames.length) {
            return b;
        }
        short[] f = this.frames[frame];
        int l = 0, t = 0, r = 0, btm = 0;
        for (int j = 0; j < f.length; j += 5) {
            Image img = this.elementImage(f, j);
            if (img == null) {
                continue;
            }
            int w = f[j + 4] >= 4 ? img.getHeight() : img.getWidth();
            int h = f[j + 4] >= 4 ? img.getWidth() : img.getHeight();
            if (r == l) {
                l = f[j + 2]; t = f[j + 3]; r = l + w; btm = t + h;
            } else {
                l = Math.min(l, f[j + 2]); t = Math.min(t, f[j + 3]);
                r = Math.max(r, f[j + 2] + w); btm = Math.max(btm, f[j + 3] + h);
            }
        }
        b[0] = l; b[1] = t; b[2] = r - l; b[3] = btm - t;
        return b;
    }

    // ---- the character look ----

    /** Sets part {@code part} to {@code code} (-1 hides it). */
    public void setPart(int code, int part) {
        this.setPart(code, 0, part);
    }

    public void setPart(int code, int level, int part) {
        if (part < 0 || part >= 16) {
            return;
        }
        if (this.parts == null) {
            this.parts = new int[16];
            this.partLevels = new int[16];
        }
        this.parts[part] = code;
        this.partLevels[part] = level;
    }

    public int getPart(int part) {
        return this.parts == null || part < 0 || part >= 16 ? 0 : this.parts[part];
    }

    /** The look of a player by its model id (as createAnimation). */
    public static Font get(int modelId) {
        return createAnimation(modelId, true);
    }

    /** The sprite of a pet by its image id (as createPetAnimation). */
    public static Font loadImage(int imageId) {
        return createPetAnimation(imageId, true);
    }

    public void refresh() {
        this.commit();
    }

    public void reset() {
        this.commit();
    }

    /** Makes the part changes take effect: reloads the images the definition needs. */
    public void commit() {
        if (this.imageData == null) {
            this.load();
        }
    }

    public Font copy() {
        Font f = new Font(this.name);
        f.data = this.data;
        f.imageData = this.imageData;
        f.imageNames = this.imageNames;
        f.frames = this.frames;
        f.anims = this.anims;
        if (this.parts != null) {
            for (int i = 0; i < 16; i++) {
                f.setPart(this.parts[i], this.partLevels[i], i);
            }
        }
        return f;
    }

    // Appearance bits: {part, code bit offset, code width, level bit offset, level width}.
    // Matches Player.writeBits / writeBitsAlt (part 6 is the weapon; its type is 4 bits at 32).
    // Part 0 (bits 0-4) is the "belong" code that pet equipment is matched against.
    private static final short[] LAYOUT = {
        0, 0, 5, 0, 0,     1, 66, 4, 64, 2,   2, 73, 3, 70, 3,   3, 7, 6, 5, 2,    4, 13, 4, 13, 0,
        5, 19, 6, 17, 2,   6, 27, 5, 25, 2,   8, 38, 4, 36, 2,  9, 44, 4, 42, 2,
        10, 48, 5, 48, 0,  11, 55, 3, 53, 2,  12, 60, 4, 58, 2, 15, 78, 5, 76, 2 };

    private static int bits(byte[] data, int offset, int width) {
        int v = 0;
        for (int i = offset; i < offset + width; i++) {
            int b = data != null && (i >> 3) < data.length ? data[i >> 3] >> (7 - (i & 7)) & 1 : 0;
            v = v << 1 | b;
        }
        return v;
    }

    private static int field(byte[] data, int part, int which) {
        for (int i = 0; i < LAYOUT.length; i += 5) {
            if (LAYOUT[i] == part) {
                return bits(data, LAYOUT[i + which], LAYOUT[i + which + 1]);
            }
        }
        return 0;
    }

    public static int partCode(byte[] data, byte part) {
        return field(data, part, 1);
    }

    public static int partLevel(byte[] data, byte part) {
        return field(data, part, 3);
    }

    public static int weaponType(byte[] data) {
        return bits(data, 32, 4);
    }

    /**
     * Copies every part of the appearance bits into the look. Code 0 hides a worn part; the hair
     * (3) and the body (5) then show the sprite's own image.
     */
    public static void apply(Font look, byte[] data, boolean commit) {
        for (int i = 0; i < LAYOUT.length; i += 5) {
            int code = bits(data, LAYOUT[i + 1], LAYOUT[i + 2]);
            look.setPart(code == 0 && LAYOUT[i] != 3 && LAYOUT[i] != 5 ? -1 : code, bits(data, LAYOUT[i + 3], LAYOUT[i + 4]), LAYOUT[i]);
        }
        if (commit) {
            look.commit();
        }
    }

    /** A fresh look (the base character sprite "a_p_10") dressed from the appearance bits. */
    public static Font fromBits(byte[] data) {
        Font look = createAnimation(10, true);
        apply(look, data, true);
        return look;
    }

    /** Same as commit. */
    public void apply() {
        commit();
    }
}
