package unnamed;

import javax.microedition.lcdui.Font;

/** A text label (money amounts, form captions): a Label. */
public class StyledText extends Label {
    public StyledText(String text, Font font) {
        super(text, font);
    }
}
