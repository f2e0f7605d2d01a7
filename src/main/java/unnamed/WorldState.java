package unnamed;

/** Rules that depend on the state of the world around the player (GameCanvas item handling). */
public final class WorldState {
    private WorldState() {
    }

    /** Auto battle is on: the player's battle commands are chosen automatically (settings slot 9). */
    public static boolean isAutoBattle() {
        return GameContext.isPlayerAuto();
    }
}
