package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One layer of a map ({@link Camera}): drawn in map pixels from (offsetX, offsetY), a view of
 * width x height placed at (screenX, screenY). type is the layer kind from the map data
 * (0 = tiles).
 */
public abstract class MapLayer {
    public final byte type;
    protected final Camera map;

    protected MapLayer(byte type, Camera map) {
        this.type = type;
        this.map = map;
    }

    public abstract void drawLayer(Graphics g, int offsetX, int offsetY, int width, int height, int screenX, int screenY);

    public abstract void load(DataInputStream src) throws IOException;
}
