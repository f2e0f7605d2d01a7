package unnamed;

/** The tab container under the name several first-commit files use: a ContactForm. */
public class ScrollPanel extends ContactForm {

    // Other spellings EquipmentScreen uses: addItem = addWidget, getCurrentItem = getFocused, isHeaderSelected = isActive (the tab bar, not a cell, is selected).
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
