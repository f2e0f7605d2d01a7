package unnamed;

/**
 * Listener of a screen: gets the commands the screen raises (0 fire on a widget, 8 left soft key,
 * 9 right soft key, 4/5 InputBox accepted/cancelled, 10/11 left/right) and the screen's request
 * to be closed.
 */
public interface CommandListener2 {
    void onCommand(Screen screen, Widget widget, int command);

    /** The screen asks to be closed (back key); the listener closes it or does something else. */
    void onDismiss(Screen screen);
}
