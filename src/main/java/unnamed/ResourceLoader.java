package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Reads a ".pak" archive from the jar and finds resources by name (also PakLoader).
 * Pak format (DataInputStream, big-endian): {@code int count; count x { UTF name; int length;
 * byte[length] } } — names as the game asks for them, e.g. "/tbg.png".
 * Registered paks, downloaded files ({@link #store}) and plain jar files together form the
 * by-name lookup used by sprites ({@link #find}, {@link #findImage}).
 */
public class ResourceLoader {
    private static final Hashtable registered = new Hashtable();
    private static final Hashtable downloaded = new Hashtable();
    private static final Hashtable images = new Hashtable();

    private final Hashtable entries = new Hashtable();

    /** Opens a pak of the jar; a missing or broken pak gives an empty loader. */
    public static ResourceLoader open(String path) {
        ResourceLoader r = new ResourceLoader();
        InputStream is = null;
        try {
            is = ResourceLoader.class.getResourceAsStream(path);
            if (is != null) {
                DataInputStream in = new DataInputStream(is);
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    String name = in.readUTF();
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    r.entries.put(name, b);
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        return r;
    }

    /** Makes the pak part of the by-name lookup under {@code name}. */
    public static void register(ResourceLoader r, String name) {
        if (r != null) {
            registered.put(name, r);
            version++;
        }
    }

    public static void release(String name) {
        registered.remove(name);
    }

    /** Counts the files stored and the paks registered, so sprites that missing files retry. */
    public static int version;

    /** Keeps a downloaded file for the by-name lookup. */
    public static void store(String name, byte[] data) {
        if (name != null && data != null) {
            downloaded.put(name, data);
            images.remove(name);
            version++;
        }
    }

    public byte[] getBytes(String entry) {
        byte[] b = (byte[])this.entries.get(entry);
        if (b == null) {
            b = (byte[])this.entries.get(entry.startsWith("/") ? entry.substring(1) : "/" + entry);
        }
        return b;
    }

    public Image getImage(String entry) {
        return toImage(this.getBytes(entry));
    }

    /** An image of a pak: the registered one of that name, else the pak opened from the jar. */
    public static Image loadImage(String pak, String entry) {
        ResourceLoader r = (ResourceLoader)registered.get(pak);
        return (r != null ? r : open(pak)).getImage(entry);
    }

    /** A file by name: downloaded, in a registered pak, or in the jar root; null if none. */
    public static byte[] find(String name) {
        byte[] b = (byte[])downloaded.get(name);
        for (Enumeration e = registered.elements(); b == null && e.hasMoreElements(); ) {
            b = ((ResourceLoader)e.nextElement()).getBytes(name);
        }
        if (b == null) {
            InputStream is = ResourceLoader.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            if (is != null) {
                try {
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    for (int n; (n = is.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    b = out.toByteArray();
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
        return b;
    }

    /** An image by name (see {@link #find}), cached; null if none. */
    public static Image findImage(String name) {
        Object o = images.get(name);
        if (o instanceof Image) {
            return (Image)o;
        }
        // A miss is remembered until something new is stored or registered.
        if (o != null && ((Integer)o).intValue() == version) {
            return null;
        }
        Image img = toImage(find(name));
        images.put(name, img != null ? (Object)img : new Integer(version));
        return img;
    }

    // The look/sprite lookups some screens make through this class (see Font).
    public static Font loadAvatar(byte[] appearance) {
        return Font.fromBits(appearance);
    }

    public static int getBelongId(byte[] appearance, byte part) {
        return Font.partCode(appearance, part);
    }

    public static Font loadIcon(int petImageId) {
        return Font.createPetAnimation(petImageId, true);
    }

    private static Image toImage(byte[] b) {
        try {
            return b == null ? null : Image.createImage(b, 0, b.length);
        } catch (Exception e) {
            return null;
        }
    }
}
