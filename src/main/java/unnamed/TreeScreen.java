/*
 * Presents a tree of TreeNode items as a flat, keyboard-driven list. fillTree attaches children to
 * a node, and rebuild flattens the tree by walking next() from the root, so the root itself never
 * appears as a row. Left collapses a node or climbs to its parent, Right and 53 expand, and Up and
 * Down move the selection. Left reports event 10 through fire, and Right and 53 report event 11.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TreeScreen extends Screen {
    public static final int ROW_HEIGHT = Draw.lineHeight + 4;
    public TreeNode root = null;
    private ItemList list = new ItemList();

    public TreeScreen(String title) {
        super(38);
        root = new TreeNode(title);
        root.expanded = false;
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        if (root == null) {
            return;
        }
        // The clip is narrowed to this screen while the children paint, then restored so that
        // later drawing elsewhere is not cut off.
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipWidth = g.getClipWidth();
        int savedClipHeight = g.getClipHeight();
        g.clipRect(offsetX, offsetY, getWidth(), getHeight());
        super.paintChildren(g, offsetX, offsetY);
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public final void handleKey(int action) {
        switch (action) {
            case 50:
            case 1002:
                // Move up
                list.selectPrevious();
                return;

            case 52:
            case 1000:
                // Left - collapse or go to parent
                TreeNode selected = (TreeNode) list.getSelected();
                if (selected != null) {
                    // Collapsing needs children, an expanded state and a selectable node;
                    // otherwise focus jumps to a selectable parent. Event 10 fires either way,
                    // even when nothing changed.
                    if (selected.children.size() > 0 && selected.expanded && selected.selectable) {
                        selected.expanded = false;
                        rebuild();
                    } else if (selected.parent != null && selected.parent.selectable) {
                        list.reveal(selected.parent);
                    }
                }
                fire(10);
                return;

            case 53:
                // Enter/expand
                TreeNode sel = (TreeNode) list.getSelected();
                if (sel != null && sel.children.size() > 0 && sel.selectable) {
                    // An already expanded node is left as it is, but event 11 still fires.
                    if (!sel.expanded) {
                        sel.expanded = true;
                        rebuild();
                    }
                }
                fire(11);
                return;

            case 54:
            case 1001:
                // Right/select
                TreeNode node = (TreeNode) list.getSelected();
                if (node != null && node.children.size() > 0 && node.selectable) {
                    if (!node.expanded) {
                        node.expanded = true;
                        rebuild();
                    }
                }
                fire(11);
                return;

            case 56:
            case 1003:
                // Move down
                list.selectNext();
                return;

            // Other codes are dropped rather than passed on to Screen.
            default:
                return;
        }
    }

    public final void clear() {
        list.clear();
    }

    public static void fillTree(TreeNode parent, String[] names) {
        if (parent == null || names == null || names.length == 0) {
            return;
        }
        for (int i = 0; i < names.length; i++) {
            TreeNode child = new TreeNode(names[i]);
            // names[i] is paired with GameContext.menuLabels[i], so a non-null menuLabels must be
            // at least as long as names; a blank or whitespace-only label leaves the child without
            // a MenuItem.
            if (GameContext.menuLabels != null && GameContext.menuLabels[i] != null &&
                GameContext.menuLabels[i].trim().length() > 0) {
                child.item = new MenuItem(GameContext.menuLabels[i]);
            }
            // Selected and unselected rows share the same background, and only the text color
            // changes.
            child.text = 14996142;       // #E4D2AE
            child.selectedText = 8889753; // #87A599
            child.selectedBackground = 995619;  // #0F3123
            child.background = 995619;
            parent.children.addElement(child);
            child.parent = parent;
        }
    }

    public final void rebuild() {
        // rebuild runs after each expand or collapse so the rows match the tree; clear alone
        // empties the list but leaves the tree intact.
        list.clear();
        if (root == null) {
            return;
        }
        TreeNode node = root.next();
        while (node != null) {
            list.add(node);
            node = node.next();
        }
    }

    public final void setFilter(String filter) {
        if (filter != null) {
            list.filter(filter);
        }
    }

    public final void layout() {
        list.x = 0;
        list.y = 0;
        list.setWidth(getWidth());
        list.setHeight(getHeight());
        list.wrapping = false;
        addWidget(list);
    }

    public final TreeNode getSelected() {
        return (TreeNode) list.getSelected();
    }

    public final boolean isFirst() {
        return list.getIndex() == 0;
    }

    public final boolean isLast() {
        return list.getIndex() == list.size() - 1;
    }

    /** Reports the event to the listener, with the list as its source. */
    private void fire(int event) {
        notifyListener(list, event);
    }
}
