package unnamed;

import java.util.Vector;

/** The entries of a list widget, in order (ItemList.getItems). */
public class MessageCollection extends Vector {
    public final void insert(Object o, int index) {
        insertElementAt(o, index < 0 ? 0 : (index > size() ? size() : index));
    }
}
