package unnamed;

import javax.microedition.lcdui.Font;

/** The name several first-commit files give to a Label (money amounts, form captions): the same thing. */
public class StyledText extends Label {
    public StyledText(String text, Font font) {
        super(text, font);
    }
}
