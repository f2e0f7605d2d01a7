package unnamed;

/**
 * Default look parts by faction (and gender): what a body part shows when nothing is worn there.
 * Factions 0-3.
 */
public final class ItemType {
    private static final byte[] WEAPON = {1, 2, 3, 4};
    private static final byte[] OFFHAND = {1, 1, 2, 2};
    private static final int[][] BODY = {{1, 2}, {3, 4}, {5, 6}, {7, 8}};

    private static int f(byte faction) {
        return faction < 0 || faction > 3 ? 0 : faction;
    }

    /** Part 1 default code. */
    public static byte defaultWeaponCode(byte faction) {
        return WEAPON[f(faction)];
    }

    /** Part 2 default code. */
    public static byte defaultOffhandCode(byte faction) {
        return OFFHAND[f(faction)];
    }

    /** Part 5 (body) default code. */
    public static int defaultBodyCode(byte faction, byte gender) {
        return BODY[f(faction)][gender == 1 ? 1 : 0];
    }
}
