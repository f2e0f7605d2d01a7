package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A button or label cell: an optional frame and fill (separate colours when focused), images
 * drawn centred on top of each other (slot frame, then icon) and a rich-text caption.
 * Screens set the colours under several names; the ones left at -1 (or null) give way:
 * frames colors/normalColors over borderColors and focusColors over focusBorderColors, fills
 * backgroundColor over fillColor and color over focusFillColor, text textColor over labelColor
 * and highlightColor over focusLabelColor. normalColor and focusColor are the default frame
 * colours that a screen can copy into those arrays.
 */
public class ActionButton extends Widget {
    public MenuItem text = new MenuItem();
    public Image[] images = null;
    public int normalColor = 0x775d2c;
    public int focusColor = 0xebd732;
    public int[] borderColors = { normalColor };
    public int[] focusBorderColors = { focusColor, normalColor };
    public int[] colors = null, normalColors = null, focusColors = null;
    public int fillColor = -1, backgroundColor = -1;
    public int focusFillColor = -1, color = -1;
    public int textColor = -1, highlightColor = -1;
    /** Single outline drawn around everything, -1 for none. */
    public int borderColor = -1;
    public int labelColor = 0xffffff;
    public int focusLabelColor = 0xffff00;
    public boolean showFrame = true;
    public boolean wrapText = true;
    /** Shown in the focused colours even without focus (a highlighted menu entry). */
    public boolean selected = false;
    private boolean autoSize = true;

    public ActionButton() {
        focusable = true;
    }

    public ActionButton(String caption) {
        this();
        setText(caption);
    }

    public ActionButton(Label caption) {
        this();
        setText(caption);
    }

    /** With auto size on (the default) setText sizes the button to its caption. */
    public void setAutoSize(boolean on) {
        autoSize = on;
    }

    public void setText(String caption) {
        text = new MenuItem(caption);
        fit();
    }

    public void setLabel(Label caption) {
        setText(caption);
    }

    public void setText(Label caption) {
        // the caption's own colour is the label colour; its text has none, so paint's grey and highlight show
        text = new MenuItem(caption.text);
        labelColor = caption.color;
        fit();
    }

    private void fit() {
        if (autoSize) {
            width = Math.max(width, text.width + 8);
            height = Math.max(height, text.height + 4);
        }
        needsLayout = true;
    }

    public String getText() {
        return text == null ? "" : text.toString();
    }

    public void setSelected(boolean on) {
        selected = on;
    }

    /** Sizes the button to its caption again (with auto size on). */
    public void refresh() {
        fit();
    }

    public void setEnabled(boolean on) {
        enabled = on;
    }

    public void paint(Graphics g, int px, int py) {
        boolean f = (focused || selected) && enabled;
        int[] normal = colors != null ? colors : normalColors != null ? normalColors : borderColors;
        int[] frame = f ? (focusColors != null ? focusColors : focusBorderColors != null ? focusBorderColors : normal) : normal;
        int fill = backgroundColor >= 0 ? backgroundColor : fillColor;
        if (f) {
            fill = color >= 0 ? color : focusFillColor >= 0 ? focusFillColor : fill;
        }
        if (showFrame && frame != null) {
            drawFrame(g, frame, px, py, width, height);
        }
        if (fill >= 0) {
            int b = showFrame && frame != null ? frame.length : 0;
            g.setColor(fill);
            g.fillRect(px + b, py + b, width - 2 * b, height - 2 * b);
        }
        if (borderColor >= 0) {
            g.setColor(borderColor);
            g.drawRect(px, py, width - 1, height - 1);
        }
        for (int i = 0; images != null && i < images.length; i++) {
            if (images[i] != null) {
                g.drawImage(images[i], px + width / 2, py + height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (text != null && text.partCount > 0) {
            g.setColor(!enabled ? 0x808080 : f ? (highlightColor >= 0 ? highlightColor : focusLabelColor) : (textColor >= 0 ? textColor : labelColor));
            MenuItem[] lines = wrapText ? text.expand(width - 4) : new MenuItem[] { text };
            int lh = MenuItem.lineHeight(), top = py + (height - lines.length * lh) / 2;
            for (int i = 0; i < lines.length; i++) {
                lines[i].draw(g, px + width / 2, top + i * lh, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }
}
