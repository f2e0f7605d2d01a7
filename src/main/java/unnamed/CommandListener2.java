package unnamed;

/**
 * Listener of a screen: gets the commands the screen raises (0 fire on a widget, 8 left soft key,
 * 9 right soft key, 4/5 InputBox accepted/cancelled, 10/11 left/right) and the screen's request
 * to be closed.
 */
public interface CommandListener2 {
    void onCommand(Screen screen, Widget widget, int command);

    /**
     * The screen asks to be closed (goBack), or was just closed (close() tells its listener once);
     * the listener closes it (a second close() does nothing) or does something else.
     */
    void onDismiss(Screen screen);
}
