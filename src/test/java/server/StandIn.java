package server;

/** Test access to the game-server stand-in's world (the state a test sets up or checks). */
public final class StandIn {
    private StandIn() {
    }

    /** Gives the character a level and money (before it enters the game, so its record carries them). */
    public static void grant(String role, int level, int gold) {
        synchronized (World.class) {
            World.Role c = World.findRole(role);
            c.level = level;
            c.gold = gold;
        }
    }

    /** Puts one of the item into the character's bag; its game learns it with its next request. */
    public static void give(String role, int itemId) {
        synchronized (World.class) {
            World.Role c = World.findRole(role);
            Jobs.pushBag(c.id, Jobs.give(c, World.item(itemId), 1));
        }
    }

    /** The guild's money store as gold, silver, copper, its score, and the level of building b. */
    public static int[] guild(String name, int b) {
        synchronized (World.class) {
            for (Jobs.Guild g : Jobs.guilds.values()) {
                if (g.name.equals(name)) {
                    return new int[] {g.gold, g.silver, g.copper, g.score, g.buildings.getOrDefault(b, 0)};
                }
            }
            return null;
        }
    }

    /** The character's skill points, fate points and signature. */
    public static String role(String role) {
        synchronized (World.class) {
            World.Role c = World.findRole(role);
            return c.skillPoints + " " + c.fatePoints + " " + c.signature;
        }
    }

    /** The shortcut the stand-in keeps for key k of the unit (0 player, 1 pet): {kind, id}, or null. */
    public static int[] shortcut(String role, int unit, int k) {
        synchronized (World.class) {
            return World.findRole(role).shortcuts.get(unit * 16 + k);
        }
    }

    /** Sets the character's HP; its game learns it with the next record. */
    public static void hp(String role, int hp) {
        synchronized (World.class) {
            World.findRole(role).hp = hp;
        }
    }

    /** The character's HP and MP, then its maximum HP. */
    public static int[] stats(String role) {
        synchronized (World.class) {
            World.Role c = World.findRole(role);
            return new int[] {c.hp, c.mp, Jobs.maxHp(c)};
        }
    }

    /** Sets the experience of the pet in the character's first pet slot. */
    public static void petExp(String role, int exp) {
        synchronized (World.class) {
            World.findRole(role).inv.get(World.PET_FROM).pet.exp = exp;
        }
    }

    /** How many the character's inventory slot holds (0: empty). */
    public static int count(String role, int slot) {
        synchronized (World.class) {
            World.Stack st = World.findRole(role).inv.get(slot);
            return st == null ? 0 : st.count;
        }
    }
}
