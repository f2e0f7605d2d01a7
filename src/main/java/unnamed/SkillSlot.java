package unnamed;

import javax.microedition.lcdui.Graphics;

import game.main.GameCanvas;

/**
 * One page of the skill form: the skills (Channel) of one type, 1 auto / 2 passive / 3 active,
 * of the player (kind 0) or a pet (kind 1). Fire shows the selected skill's description.
 */
public class SkillSlot extends Screen {
    public static final String[] TITLES = {"", "Tự động", "Thụ động", "Hoạt động"};
    public final byte type;
    public final byte kind;
    public ItemList list = new ItemList();

    public SkillSlot(byte type, byte kind) {
        super(49);
        this.type = type;
        this.kind = kind;
        this.title = type > 0 && type < TITLES.length ? TITLES[type] : "";
        this.focusable = true;
    }

    /** Fills the page with the skills of this page's type (others are skipped). */
    public final void load(java.util.Vector skills) {
        this.list.clear();
        for (int i = 0; skills != null && i < skills.size(); ++i) {
            Object o = skills.elementAt(i);
            if (o instanceof Channel && ((Channel) o).type == this.type) {
                this.list.add(o);
            }
        }
    }

    public final Channel getSelectedSkill() {
        return (Channel) this.list.getSelected();
    }

    public void layout() {
        this.list.x = 2;
        this.list.y = 2;
        this.list.setWidth(this.getWidth() - 4);
        this.list.setHeight(this.getHeight() - 4);
        if (this.getWidgetCount() == 0) {
            this.addWidget(this.list);
        }
        super.layout();
    }

    public boolean processKey(int key) {
        if (key == 1004 || key == 53) {
            Channel c = this.getSelectedSkill();
            if (c != null) {
                GameCanvas.instance.showItemInfo(new MenuItem(c.getDescription()));
            }
            return true;
        }
        if (key == -6 || key == -7) {
            // The soft keys belong to the form holding this page.
            Screen owner = this.popup != null ? this.popup : this;
            owner.notifyListener(this, key == -7 ? 9 : 8);
            return true;
        }
        if (key == 52 || key == 54 || key == 1000 || key == 1001) {
            // left/right switch the form's tabs
            ((ContactForm) this.popup).setActive(true);
            this.popup.handleKey(key);
            return true;
        }
        return this.list.processKey(key);
    }

    public void paint(Graphics g, int x, int y) {
        if (this.list.size() == 0) {
            g.setColor(0xFFFFFF);
            g.drawString("Không có", x + this.getWidth() / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        this.paintChildren(g, x, y);
    }
}
