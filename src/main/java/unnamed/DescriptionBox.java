package unnamed;

/** The scrolling text box under the name the character and detail screens use: a ContentEditor. */
public class DescriptionBox extends ContentEditor {
    public DescriptionBox() {
    }

    /** Placed at (x, y). */
    public DescriptionBox(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
