package unnamed;

import java.util.Vector;

/**
 * STAND-IN for the outside top-up catalogue (billing packages). It is not the real catalogue: it
 * offers one placeholder package per page so the top-up dialogs open; paying for it goes to
 * AccountService, whose stand-in answers unpaid.
 */
public final class CatalogHelper {
    private static final String[] NAMES = { "G\u00f3i n\u1ea1p ti\u1ec1n" };

    private CatalogHelper() {
    }

    /** Pages of catalogue c: {Vector labels, Vector ids (Short)}. */
    public static Object[] pageFor(byte c) {
        return pair("G\u00f3i " + c, new Short((short) (c * 100 + 1)));
    }

    /** Package details: {Vector labels, Vector values (Short, null for "Quay l\u1ea1i")}. */
    public static Object[] details(short id) {
        return pair("G\u00f3i " + id + ": ch\u01b0a c\u00f3 thanh to\u00e1n", new Short(id));
    }

    public static Object[] details(byte limit, String title) {
        return details((short) (limit * 100 + 1));
    }

    /** Category names of catalogue c. */
    public static String[] names(byte c) {
        return NAMES;
    }

    private static Object[] pair(String label, Short id) {
        Vector labels = new Vector();
        Vector ids = new Vector();
        labels.addElement(label);
        ids.addElement(id);
        labels.addElement("Quay l\u1ea1i");
        ids.addElement(null);
        return new Object[] { labels, ids };
    }
}
