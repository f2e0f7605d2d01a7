package unnamed;

/** A scrolling text box: a ContentEditor. */
public class DescriptionBox extends ContentEditor {
    public DescriptionBox() {
    }

    /** Placed at (x, y). */
    public DescriptionBox(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
