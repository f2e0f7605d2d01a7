package unnamed;

/** Full-screen viewer of the help text (/help.dat, TitleScreen.showHelp): up/down scroll, back closes. */
public final class HelpScreen extends ListScreen {
    public HelpScreen(String text) {
        super(237, "Tr\u1ee3 gi\u00fap");
        plain = true;
        setSoftKeys(null, "Quay l\u1ea1i");
        String[] lines = Draw.wrapText(text, Screen.textFont(), width - 2 * margin - 6);
        for (int i = 0; lines != null && i < lines.length; i++) {
            rows.addElement(lines[i]);
        }
    }

    protected void select(int i) {
    }

    protected void back() {
        close();
    }
}
