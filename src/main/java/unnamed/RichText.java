package unnamed;

/** Marked-up text under the name the menu and equipment screens use: a MenuItem. */
public class RichText extends MenuItem {
    public RichText() {
    }

    public RichText(String markup) {
        super(markup);
    }
}
