package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The world map ("B\u1ea3n \u0111\u1ed3", key 9). data is the cached reply to Action.openMain (null:
 * not asked yet): byte[] = short count, then count x {UTF map name, byte x, byte y}, x and y in
 * percent of the map area. The places are drawn as dots, the player's map in red; the arrows
 * move through them and the chosen one is named under the map.
 */
public final class MainWindow extends ListScreen {
    public static Object data;
    private int[] px = new int[0];
    private int[] py = new int[0];

    public MainWindow() {
        super(241, "B\u1ea3n \u0111\u1ed3 th\u1ebf gi\u1edbi");
        setSoftKeys(null, "Quay l\u1ea1i");
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) data));
            int n = in.readShort();
            px = new int[n];
            py = new int[n];
            for (int i = 0; i < n; i++) {
                String name = in.readUTF();
                px[i] = in.readByte();
                py[i] = in.readByte();
                rows.addElement(name);
                if (name.equals(GameContext.session.player.mapName)) {
                    selected = i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void change(int i, int step) {
        if (rows.size() > 0) {
            selected = (selected + step + rows.size()) % rows.size();
        }
    }

    protected void select(int i) {
    }

    protected void back() {
        close();
    }

    public void paint(Graphics g, int ox, int oy) {
        paintBackground(g);
        g.setFont(Screen.textFont());
        g.setColor(highlightColor);
        g.drawString(title, x + width / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
        int mx = x + margin, my = y + headerHeight, mw = width - 2 * margin;
        int mh = height - headerHeight - Widget.bottomBarHeight - lineHeight - 3 * margin;
        g.setColor(0x3b6b3a);
        g.fillRect(mx, my, mw, mh);
        g.setColor(borderColor);
        g.drawRect(mx, my, mw - 1, mh - 1);
        for (int i = 0; i < rows.size(); i++) {
            int dx = mx + 4 + px[i] * (mw - 8) / 100, dy = my + 4 + py[i] * (mh - 8) / 100;
            boolean here = rows.elementAt(i).equals(GameContext.session.player.mapName);
            g.setColor(here ? 0xff0000 : i == selected ? 0xffff00 : 0xffffff);
            g.fillRect(dx - 2, dy - 2, i == selected ? 6 : 5, i == selected ? 6 : 5);
            if (i == selected) {
                g.drawRect(dx - 5, dy - 5, 11, 11);
            }
        }
        if (selected < rows.size()) {
            g.setColor(textColor);
            g.drawString(getSelectedText(), x + width / 2, my + mh + margin, Graphics.TOP | Graphics.HCENTER);
        }
        paintSoftKeys(g);
    }
}
