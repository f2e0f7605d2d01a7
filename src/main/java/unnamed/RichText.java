package unnamed;

/** Marked-up text: a MenuItem. */
public class RichText extends MenuItem {
    public RichText() {
    }

    public RichText(String markup) {
        super(markup);
    }
}
