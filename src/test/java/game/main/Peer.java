package game.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import unnamed.CharacterSelectScreen;
import unnamed.ChoiceDialog;
import unnamed.GameContext;
import unnamed.Player;

/**
 * A second player for the two-player jobs, driven straight against the stand-in: the client's own
 * Action factories written as the client writes them, sent with a plain HTTP GET, the replies read
 * with Action.read. The seeded account "tieulong" plays "Tiểu Long".
 */
final class Peer {
    String session = "";
    /** The notice service's greeting (once per run) has been shown. */
    private static boolean greeted;
    Player player;
    /** Every reply received, in order. */
    final Vector replies = new Vector();

    /** Logs in as tieulong and enters the game with its first character. */
    static Peer tieuLong() throws Exception {
        Peer p = new Peer();
        Vector roles = (Vector) p.send(Action.login("tieulong", "tieulong1", "")).payloadOf(Action.R_ROLES);
        p.player = (Player) roles.elementAt(0);
        p.send(Action.enterGame(p.player.id));
        p.send(Action.mapReady());
        return p;
    }

    /** Registers the account, creates its character (the name) and enters the game with it. */
    static Peer create(String account, String name) throws Exception {
        Peer p = register(account, name);
        p.send(Action.enterGame(p.player.id));
        p.send(Action.mapReady());
        return p;
    }

    /** Registers the account (password 123456) and creates its character, without entering. */
    static Peer register(String account, String name) throws Exception {
        Emulator.start();
        Peer p = new Peer();
        p.send(Action.register(account, "123456", "", false));
        Vector roles = (Vector) p.send(Action.login(account, "123456", "")).payloadOf(Action.R_ROLES);
        for (int i = 0; i < roles.size(); i++) {
            p.player = name.equals(((Player) roles.elementAt(i)).name) ? (Player) roles.elementAt(i) : p.player;
        }
        if (p.player == null) {
            roles = (Vector) p.send(Action.createCharacter(name, (byte) 1, (byte) 2, (byte) 0, (byte) 0)).payloadOf(Action.R_ROLES_CHANGED);
            p.player = (Player) roles.elementAt(roles.size() - 1);
        }
        return p;
    }

    /**
     * The emulated client on the map with a new account's character (registered over HTTP,
     * logged in and entered through the client as the select screen does).
     */
    static void playOnMap(String account, String name) throws Exception {
        Emulator.start();
        Player me = GameContext.session == null ? null : GameContext.session.player;
        if (GameCanvas.screenState == 11 && me != null && name.equals(me.name)) {
            closeScreens();
            return;
        }
        register(account, name);
        // the start (logos, then loading the art in state 44) runs first
        Emulator.waitFor("the start", () -> GameContext.softkeyImage != null && GameCanvas.screenState != 2 && GameCanvas.screenState != 44);
        if (GameCanvas.screenState != 1) {
            GameCanvas.sendCommand((byte) 1);
        }
        Emulator.waitFor("the title screen", () -> GameCanvas.screenState == 1 && GameCanvas.instance.menu != null);
        GameContext.accountName = account;
        GameContext.accountPassword = "123456";
        GameCanvas.sendCommand((byte) 5);
        Emulator.waitFor("character select", () -> GameCanvas.instance.topScreen() instanceof CharacterSelectScreen);
        Vector list = GameContext.session.characterList;
        for (int i = 0; i < list.size(); i++) {
            if (name.equals(((Player) list.elementAt(i)).name)) {
                GameContext.session.player = (Player) list.elementAt(i);
            }
        }
        GameCanvas.sendCommand((byte) 19);
        Emulator.waitFor("the map", () -> GameCanvas.screenState == 11 && GameContext.session.player.id > 0
                && name.equals(GameContext.session.player.name) && !GameContext.loopTask.hasPending());
        // the notice service's greeting comes once after the first map: let it arrive, then close it
        for (int k = 0; k < 100 && !greeted && !(GameCanvas.instance.topScreen() instanceof unnamed.TextDialog); k++) {
            Thread.sleep(100);
        }
        greeted = true;
        closeScreens();
    }

    /** Backs out of every open screen with the right soft key. */
    static void closeScreens() throws Exception {
        for (int k = 0; k < 15 && GameCanvas.instance.screenCount() > 0; k++) {
            Emulator.key(-7);
        }
    }

    /** On the menu (a ChoiceDialog) on top: moves to the entry with this text and fires it. */
    static void choose(String text) throws Exception {
        Emulator.waitFor("a menu with " + text, () -> GameCanvas.instance.topScreen() instanceof ChoiceDialog
                && ((ChoiceDialog) GameCanvas.instance.topScreen()).indexOf(text) >= 0);
        ChoiceDialog d = (ChoiceDialog) GameCanvas.instance.topScreen();
        d.list.setSelectedIndex(d.indexOf(text));
        Emulator.key(53);
    }

    /** Moves the selection of the screen's item list onto the entry (as the arrow keys do). */
    static void select(unnamed.Screen screen, Object entry) throws Exception {
        for (int i = 0; i < screen.widgets.size(); i++) {
            if (screen.widgets.elementAt(i) instanceof unnamed.ItemList) {
                unnamed.ItemList list = (unnamed.ItemList) screen.widgets.elementAt(i);
                list.setSelectedIndex(list.getItems().indexOf(entry));
                return;
            }
        }
        throw new AssertionError("no list on " + screen);
    }

    /** The main menu (left soft key on the map), then the grid entries with these texts in turn, each fired. */
    static void mainMenu(String... path) throws Exception {
        // a notice that arrives meanwhile (the notice service) is closed first
        for (int k = 0; k < 10 && !(GameCanvas.instance.topScreen() instanceof unnamed.GameMenuScreen); k++) {
            closeScreens();
            Emulator.key(-6);
            Thread.sleep(200);
        }
        Emulator.waitFor("the main menu", () -> GameCanvas.instance.topScreen() instanceof unnamed.GameMenuScreen);
        unnamed.Screen menu = GameCanvas.instance.topScreen();
        for (String text : path) {
            unnamed.Widget entry = null;
            for (int i = 0; i < menu.widgets.size(); i++) {
                Object w = menu.widgets.elementAt(i);
                entry = w instanceof unnamed.ActionButton && text.equals(((unnamed.ActionButton) w).getText()) ? (unnamed.Widget) w : entry;
            }
            if (entry == null) {
                throw new AssertionError("no entry " + text);
            }
            menu.setFocus(entry);
            Emulator.key(1004);
        }
    }

    /** Waits until the client has nothing waiting for the stand-in and has handled what came back. */
    static void settle() throws Exception {
        Thread.sleep(100);
        Emulator.waitFor("the replies", () -> !GameContext.loopTask.hasPending() && GameContext.pendingActions.isEmpty());
        Thread.sleep(300);
    }

    /** Sends one request and returns this peer (the replies are added to {@link #replies}). */
    Peer send(Action a) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        a.write(new DataOutputStream(bytes));
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes.toByteArray()) {
            hex.append(String.format("%02x", b & 255));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Emulator.port + "/?s=" + session + "&a=" + hex).openConnection();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body.toByteArray()));
        in.readInt();
        in.readInt();
        for (int k = in.readShort(); k > 0; k--) {
            Action r = Action.read(in);
            if (r.type == Action.R_SESSION) {
                session = (String) r.payload;
            }
            if (r.type == Action.R_PLAYER) {
                player = new Player();
                player.loadFromBytes(r.data);
            }
            replies.addElement(r);
        }
        return this;
    }

    /** Asks for what others sent (a ping). */
    Peer poll() throws Exception {
        return send(new Action(Action.PING));
    }

    /** The payload of the last reply of that type, or null. */
    Object payloadOf(int type) {
        for (int i = replies.size() - 1; i >= 0; i--) {
            Action a = (Action) replies.elementAt(i);
            if (a.type == type) {
                return a.payload != null ? a.payload : a.data;
            }
        }
        return null;
    }

    /** The chat lines received, as "[channel]sender: text". */
    String chat() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < replies.size(); i++) {
            Action a = (Action) replies.elementAt(i);
            if (a.type == Action.R_CHAT) {
                sb.append(a.payload).append('\n');
            }
        }
        return sb.toString();
    }

    void logout() throws Exception {
        send(new Action(Action.EXIT_GAME));
    }
}
