package unnamed;

/** A title-menu entry: rich text shown as a widget, i.e. a MenuItem under the title screen's name. */
public class MenuButton extends MenuItem {
    public MenuButton(String markup) {
        super(markup);
        focusable = true;
    }

    /**
     * A title-menu entry is a narrow column (22 x 68 on the title screen): its text is drawn
     * top-down, one character a line, centred in the widget; white, grey when not active.
     */
    public void paint(javax.microedition.lcdui.Graphics g, int px, int py) {
        String s = toString();
        int lh = lineHeight();
        int cy = py + (height - s.length() * lh) / 2;
        g.setFont(font);
        g.setColor(color >= 0 ? color : active ? 0xffffff : 0x808080);
        for (int i = 0; i < s.length(); i++, cy += lh) {
            g.drawChar(s.charAt(i), px + width / 2, cy, javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.TOP);
        }
    }
}
