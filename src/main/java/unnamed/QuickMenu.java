/*
 * Lists the quick-menu shortcuts and opens the screen for the chosen row, closing the menu first.
 * The static `open` is set in onShow and cleared in onHide, and isOpen() also checks that the
 * screen is still on the canvas stack.
 */
package unnamed;

import game.main.GameCanvas;

/**
 * The quick menu (key 0 in battle, GameCanvas.openQuickMenu): shortcut settings, character and pet
 * sheets, help; on the map also the world map. While it is open the map keys '#' and '9' stay off.
 */
public final class QuickMenu extends ListScreen {
    private static QuickMenu open;

    public QuickMenu() {
        super(243, "Menu nhanh");
        String[] r = { "Ph\u00edm t\u1eaft chi\u1ebfn \u0111\u1ea5u", "K\u1ef9 n\u0103ng pet ph\u00edm t\u1eaft", "Th\u00f4ng tin nh\u00e2n v\u1eadt",
            "V\u1eadt nu\u00f4i", "Tr\u1ee3 gi\u00fap", "B\u1ea3n \u0111\u1ed3", "Quay l\u1ea1i" };
        for (int i = 0; i < r.length - (GameCanvas.battle != null ? 2 : 1); i++) {
            rows.addElement(r[i]);
        }
        rows.addElement(r[r.length - 1]);
    }

    public static boolean isOpen() {
        return open != null && GameCanvas.instance.containsScreen(open);
    }

    public void onShow() {
        open = this;
    }

    public void onHide() {
        open = null;
    }

    protected void select(int i) {
        String s = getSelectedText();
        close();
        if (i == 0) {
            new ShortcutScreen((byte) 0).show();
        } else if (i == 1) {
            if (GameContext.session.player.pet != null) {
                new ShortcutScreen((byte) 1).show();
            } else {
                GameCanvas.instance.showMessageDefault("V\u1eadt nu\u00f4i kh\u00f4ng \u0111\u01b0\u1ee3c trang b\u1ecb ");
            }
        } else if (i == 2) {
            new InfoScreen().show();
        } else if (i == 3) {
            new PetListScreen().show();
        } else if (i == 4) {
            TitleScreen.showHelp();
        } else if (s.equals("B\u1ea3n \u0111\u1ed3")) {
            GameCanvas.openMainScreen();
        }
    }

    protected void back() {
        close();
    }
}
