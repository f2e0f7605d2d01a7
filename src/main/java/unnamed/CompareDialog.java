package unnamed;

/** Rich text built for a confirm dialog (the gift mail summary): a MenuItem under that name. */
public class CompareDialog extends MenuItem {
}
