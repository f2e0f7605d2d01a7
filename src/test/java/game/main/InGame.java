package game.main;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import unnamed.GameContext;
import unnamed.InputBox;
import unnamed.Screen;
import unnamed.TextDialog;

/** Test steps of the in-game jobs: the demo account's character on the map, as a player gets there. */
final class InGame {
    private InGame() {
    }

    /** On the map with the account's own character, no screen open (Emulator's shared steps). */
    static void enterMap(String account) throws Exception {
        try {
            Emulator.enterMap(account);
        } catch (NullPointerException | AssertionError e) {
            // a late state change of the previous test can leave the title under the steps: once more
            e.printStackTrace();
            Emulator.enterMap(account);
        }
    }

    static boolean onMap() {
        return GameCanvas.screenState == 11 && (GameCanvas.instance.screenCount() == 0)
                && GameContext.session.player != null && !GameContext.loopTask.hasPending();
    }

    /** Backs out of every open screen with the right soft key. */
    static void closeScreens() throws Exception {
        for (int k = 0; k < 15 && !(GameCanvas.instance.screenCount() == 0); k++) {
            Emulator.key(-7);
        }
    }

    /** The screen on top of the stack. */
    static Screen top() {
        return GameCanvas.instance.topScreen();
    }

    /** The text of the message dialog on top, or null. */
    static String message() throws Exception {
        Screen s = top();
        if (!(s instanceof TextDialog)) {
            return null;
        }
        Field f = TextDialog.class.getDeclaredField("text");
        f.setAccessible(true);
        Object text = f.get(s);
        return text == null ? "" : text.toString();
    }

    /** Waits for a message dialog whose text contains the part, then closes it. */
    static String awaitMessage(String part) throws Exception {
        Emulator.waitFor("the message \"" + part + "\"", () -> {
            try {
                String m = message();
                return m != null && nfc(m).indexOf(nfc(part)) >= 0;
            } catch (Exception e) {
                return false;
            }
        });
        String m = message();
        Emulator.key(-7);
        return m;
    }

    /** The requests the client queues from now on (they still go to the stand-in as usual). */
    static Vector record() {
        final Vector sent = new Vector();
        final Vector old = GameContext.pendingActions;
        GameContext.pendingActions = new Vector() {
            public synchronized void addElement(Object o) {
                sent.addElement(o);
                super.addElement(o);
            }
        };
        synchronized (old) {
            for (int i = 0; i < old.size(); i++) {
                GameContext.pendingActions.addElement(old.elementAt(i));
            }
        }
        return sent;
    }

    /** The first recorded request of this type, or null. */
    static Action find(Vector sent, int type) {
        for (int i = 0; i < sent.size(); i++) {
            Action a = (Action) sent.elementAt(i);
            if (a.type == type) {
                return a;
            }
        }
        return null;
    }

    /** Types text into the open input box and presses its command (OK or back), as the player does. */
    static void answerInputBox(String text, boolean ok) throws Exception {
        Emulator.waitFor("the input box", () -> MainMIDlet.display.getCurrent() instanceof InputBox);
        InputBox box = (InputBox) MainMIDlet.display.getCurrent();
        InputBox.textBox.setString(text);
        press(box, ok ? "OK" : "BACK");
    }

    /** Presses the command held in the named field of a native form (its CommandListener). */
    static void press(Displayable d, String field) throws Exception {
        Field f = d.getClass().getDeclaredField(field);
        f.setAccessible(true);
        ((CommandListener) d).commandAction((Command) f.get(d), d);
        Thread.sleep(150);
    }

    /** The tip lines shown or waiting (GameContext.showMessage), as one text. */
    static String tips() {
        StringBuffer sb = new StringBuffer();
        try {
            Field f = GameCanvas.class.getDeclaredField("menuItems");
            f.setAccessible(true);
            Object[] shown = (Object[]) f.get(GameCanvas.instance);
            for (int i = 0; shown != null && i < shown.length; i++) {
                sb.append(shown[i]);
            }
            Vector waiting = GameContext.pendingMessages();
            synchronized (waiting) {
                for (int i = 0; i < waiting.size(); i++) {
                    sb.append('|').append(waiting.elementAt(i));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /** Waits for a tip containing the part. */
    static void awaitTip(String part) throws Exception {
        Emulator.waitFor("the tip \"" + part + "\"", () -> tips().indexOf(part) >= 0);
    }

    /** The text in composed form (some of the client's texts use combining marks). */
    static String nfc(String s) {
        return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFC);
    }
}
