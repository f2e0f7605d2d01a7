package unnamed;

/** A scrolling text box: a ContentEditor. */
public class TextPanel extends ContentEditor {
}
