package unnamed;

import game.main.GameListener;

/**
 * One HTTP GET to the game server, handled by Navigator: the request URL (host/path?query,
 * "http://" optional; Navigator appends &t=), then the HTTP status (99 when the connection
 * failed) and the reply body (read by GameCanvas.applyServerData).
 */
public final class Message {
    public String url;
    public int status;
    /** The reply body. */
    public byte[] data;
    /** Where the replies to the requests in this message go (GameContext.bindAction), or null. */
    public GameListener listener;

    public Message(String url) {
        this.url = url;
    }
}
