package unnamed;

/** One chat emoticon: its picture, shown in the chat picker grid and inline as "\eNN". */
public class Emoji {
    public javax.microedition.lcdui.Image image;

    public Emoji(javax.microedition.lcdui.Image img) {
        image = img;
    }
}
