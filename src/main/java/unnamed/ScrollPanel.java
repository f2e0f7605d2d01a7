package unnamed;

/** A tab container: a ContactForm. */
public class ScrollPanel extends ContactForm {

    /** isHeaderSelected: the tab bar, not a cell, is selected. */
    public void addItem(Widget w) {
        addWidget(w);
    }

    public Widget getCurrentItem() {
        return getFocused();
    }

    public boolean isHeaderSelected() {
        return isActive();
    }


    public void layoutItems() {
        layout();
    }

    public void setCurrentItem(int i) {
        select(i);
    }
}
