package game.main;

/** Receives the server reply bound to a request (GameContext.bindAction). */
public interface GameListener {
    void handleEvent(Action action);
}
