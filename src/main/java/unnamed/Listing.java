package unnamed;

/**
 * One stall listing: the item (by id) from bag slot `slot`, shown in stall cell `index`,
 * `count` of them at goldCost (ingots) + moneyCost (copper) each; levelCost is unused (0).
 */
public class Listing {
    public int itemId;
    public byte index;
    public short slot;
    public short count;
    public int goldCost;
    public int levelCost;
    public int moneyCost;
}
