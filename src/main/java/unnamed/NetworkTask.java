package unnamed;

import java.util.Vector;

import game.main.Action;

/**
 * Keeps the replies moving while a handler waits in a loop of its own (the canvas loop, which
 * normally dispatches them, is stopped meanwhile): update() dispatches what has arrived, and
 * close() hands the state changes met on the way back to the canvas loop.
 */
public final class NetworkTask {
    private final Vector states = new Vector();

    public final void update() {
        int state = GameContext.pollState();
        if (state != 0) {
            states.addElement(Action.simple(state));
        }
    }

    public final void close() {
        for (int i = 0; i < states.size(); i++) {
            GameContext.postAction((Action) states.elementAt(i));
        }
        states.removeAllElements();
    }
}
