package unnamed;

/** A title-menu entry: rich text shown as a widget, i.e. a MenuItem under the title screen's name. */
public class MenuButton extends MenuItem {
    public MenuButton(String markup) {
        super(markup);
        focusable = true;
    }
}
