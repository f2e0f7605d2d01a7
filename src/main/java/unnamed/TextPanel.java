package unnamed;

/** The scrolling text box under the name ChoiceDialog uses: a ContentEditor. */
public class TextPanel extends ContentEditor {
}
