package server;

/** Test access to the game-server stand-in's state: what it holds for a character. */
public final class Peek {
    private Peek() {
    }

    /** The stand-in's record of the character: {map id, tile x, tile y}, or null when there is none. */
    public static int[] position(String roleName) {
        synchronized (World.class) {
            World.Role r = World.findRole(roleName);
            return r == null ? null : new int[] {r.mapId, r.tx, r.ty};
        }
    }
}
