package unnamed;

/** The tab container under the name several first-commit files use: a ContactForm. */
public class ScrollPanel extends ContactForm {
}
