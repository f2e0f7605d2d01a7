package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A node of a collapsible tree, listed (indented by depth) as a row of the tree's ItemList. */
public class TreeNode implements ListEntry {
    public String name;
    public boolean expanded = true;
    public boolean selectable = true;
    public Vector children = new Vector();
    public TreeNode parent = null;
    /** Optional text shown at the right end of the row. */
    public MenuItem item = null;
    public int text = 0xffffff, selectedText = 0xffff00, selectedBackground = -1, background = -1;

    public TreeNode(String name) {
        this.name = name;
    }

    /**
     * The next node in a pre-order walk that enters only expanded nodes, or null at the end. A
     * root (no parent) is never listed itself, so its children are always entered.
     */
    public TreeNode next() {
        if ((expanded || parent == null) && children.size() > 0) {
            return (TreeNode) children.elementAt(0);
        }
        for (TreeNode n = this; n.parent != null; n = n.parent) {
            int i = n.parent.children.indexOf(n);
            if (i + 1 < n.parent.children.size()) {
                return (TreeNode) n.parent.children.elementAt(i + 1);
            }
        }
        return null;
    }

    private int depth() {
        int d = 0;
        for (TreeNode n = parent; n != null && n.parent != null; n = n.parent) {
            d++;
        }
        return d;
    }

    public int getHeight() {
        return MenuItem.lineHeight() + 4;
    }


    public void draw(Graphics g, int x, int y, int width, boolean selected) {
        int bg = selected ? selectedBackground : background;
        if (bg >= 0) {
            g.setColor(bg);
            g.fillRect(x, y, width, getHeight());
        }
        int c = selected ? selectedText : text;
        g.setColor(c);
        int tx = x + 2 + depth() * 8;
        if (children.size() > 0) {
            g.drawString(expanded ? "-" : "+", tx, y + 2, Graphics.LEFT | Graphics.TOP);
        }
        g.drawString(name, tx + 8, y + 2, Graphics.LEFT | Graphics.TOP);
        if (item != null) {
            g.setColor(c);
            item.draw(g, x + width - 2, y + 2, Graphics.RIGHT | Graphics.TOP);
        }
    }

    public String toString() {
        return name;
    }
}
