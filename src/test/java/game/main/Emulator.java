package game.main;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import unnamed.CharacterCreator;
import unnamed.CharacterSelectScreen;
import unnamed.ChoiceDialog;
import unnamed.GameContext;
import unnamed.LoginScreen;
import unnamed.Player;
import unnamed.Screen;
import unnamed.TextDialog;
import unnamed.Widget;

/**
 * Test helper: the game-server stand-in and the MIDlet in a headless MicroEmulator, started once
 * per test run, the MIDlet pointed at the stand-in through a copy of game.jad.
 */
final class Emulator {
    static int port;

    static synchronized void start() throws Exception {
        if (MainMIDlet.instance != null) {
            return;
        }
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server.GameServer.start(port);
        String jad = new String(Files.readAllBytes(Paths.get("game.jad")), StandardCharsets.UTF_8)
                .replace("127.0.0.1:8080", "127.0.0.1:" + port);
        File f = File.createTempFile("game", ".jad");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            w.write(jad);
        }
        System.setProperty("java.awt.headless", "true");
        final String[] args = { "--appclassloader", "system", "--propertiesjad", f.getPath(), "game.main.MainMIDlet" };
        Thread t = new Thread(() -> org.microemu.app.Headless.main(args));
        t.setDaemon(true);
        t.start();
        // GameCanvas is first touched once the MIDlet exists, as its statics need the device
        long end = System.currentTimeMillis() + 20000;
        while (MainMIDlet.display == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        waitFor("the canvas", () -> GameCanvas.instance != null);
        // the other jobs' tests play past the new-player guide (ActivityNoticeTest plays it): marked seen, saved
        GameContext.tutorialSeen = GameContext.deviceNoticeSeen = GameContext.phaseNoticeSeen = GameContext.talentNoticeSeen = true;
        GameContext.kitNoticeSeen = true;
        GameContext.save();
    }

    /** Waits up to 20 s for the condition. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.screenState + ")");
            }
            Thread.sleep(50);
        }
    }

    /** The texts of the message boxes on the screen stack, top last. */
    static String messages() {
        try {
            return messageTexts();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String messageTexts() throws ReflectiveOperationException {
        StringBuilder sb = new StringBuilder();
        java.lang.reflect.Field text = TextDialog.class.getDeclaredField("text");
        java.lang.reflect.Field items = GameCanvas.class.getDeclaredField("items");
        text.setAccessible(true);
        items.setAccessible(true);
        for (Object s : ((Vector) items.get(GameCanvas.instance)).toArray()) {
            if (s instanceof TextDialog) {
                sb.append(text.get(s)).append('\n');
            }
        }
        return sb.toString();
    }

    /** Closes the message boxes on top. */
    static void closeMessages() throws Exception {
        while (top() instanceof TextDialog) {
            key(-7);
        }
    }

    /** Presses and releases a key as the player does, then lets the loop take it. */
    static void key(int code) throws InterruptedException {
        GameCanvas.instance.keyPressed(code);
        Thread.sleep(150);
        GameCanvas.instance.keyReleased(code);
        Thread.sleep(150);
    }

    // ---------------------------------------------------------------- shared steps: title to the map

    /** The password enterMap registers its accounts with. */
    static final String PASSWORD = "123456";

    /** The screen on top of the canvas's stack (null: none). */
    static Screen top() {
        return GameCanvas.instance.topScreen();
    }

    /** On the map, no screen open, nothing waiting for the stand-in. */
    static boolean onMap() {
        return GameCanvas.screenState == 11 && GameCanvas.instance.screenCount() == 0
                && GameContext.session.player != null && !GameContext.loopTask.hasPending();
    }

    /**
     * From whatever state the shared MIDlet is in: back to the title, register the account (password
     * PASSWORD; an account that exists is refused and kept), log in with it, create its character if
     * it has none (named after the account) and enter the map with it. Give each caller its own account.
     */
    static void enterMap(String account) throws Exception {
        start();
        toTitle();
        register(account, PASSWORD);
        logIn(account, PASSWORD);
        waitFor("character select", () -> top() instanceof CharacterSelectScreen);
        if (GameContext.session.characterList == null || GameContext.session.characterList.isEmpty()) {
            createCharacter(roleName(account));
        }
        enterGame();
        closeNotice();
    }

    /** The stand-in's notice, shown once per run on the first map: waited for and closed. */
    static void closeNotice() throws Exception {
        // up to 3 s, once (an earlier caller may have closed it)
        for (long end = System.currentTimeMillis() + 3000; !noticeClosed && System.currentTimeMillis() < end;) {
            if (top() instanceof unnamed.TextDialog) {
                closeMessages();
                noticeClosed = true;
                waitFor("the map", Emulator::onMap);
            }
            Thread.sleep(50);
        }
        noticeClosed = true;
    }

    private static boolean noticeClosed;

    /** The character name enterMap gives an account's character (at most 12 letters). */
    static String roleName(String account) {
        String n = Character.toUpperCase(account.charAt(0)) + account.substring(1);
        return n.length() > 12 ? n.substring(0, 12) : n;
    }

    /** Back to the title menu (the native forms closed), its "press a key" prompt passed. */
    static void toTitle() throws Exception {
        if (MainMIDlet.display.getCurrent() != GameCanvas.instance) {
            MainMIDlet.display.setCurrent(GameCanvas.instance);
        }
        waitFor("a steady state", () -> GameCanvas.screenState != 5 && GameCanvas.screenState != 19
                && GameCanvas.screenState != 2 && GameCanvas.screenState != 44);
        if (GameCanvas.screenState != 1) {
            GameCanvas.sendCommand((byte) 1);
        }
        // what an earlier step left over the title (a message, a menu) is closed
        while (GameCanvas.instance.menu != null && top() != GameCanvas.instance.menu
                && GameCanvas.instance.containsScreen(GameCanvas.instance.menu)) {
            top().close();
        }
        waitFor("the title menu", () -> GameCanvas.screenState == 1 && GameCanvas.instance.menu != null
                && top() == GameCanvas.instance.menu);
        // dismisses the prompt; on the menu, '0' does nothing
        key('0');
    }

    /** On the title menu: moves to entry i (0 register, 1 log in) and fires it. */
    static void titleEntry(int i) throws Exception {
        Screen menu = GameCanvas.instance.menu;
        for (int k = 0; k < 8 && menu.getFocusedIndex() != i; k++) {
            key(menu.getFocusedIndex() > i ? -3 : -4);
        }
        key(-5);
    }

    /**
     * Title menu, "register", "Đăng ký tài khoản", fills the form and sends it; closes the activation
     * offer. Returns the messages the reply showed.
     */
    static String register(String account, String password) throws Exception {
        titleEntry(0);
        waitFor("the register menu", () -> top() instanceof ChoiceDialog && top().id == 212);
        key(-5);
        waitFor("the register form", () -> MainMIDlet.display.getCurrent() instanceof Form);
        fill(account, password, password);
        command("C\u1ea5p nh\u1eadt");
        waitFor("the reply", () -> !GameContext.loopTask.hasPending() && top() != GameCanvas.instance.menu);
        String seen = messages();
        // the account's activation offer (dialog 203), or the refusal of a taken name: closed
        for (int k = 0; k < 6 && top() != GameCanvas.instance.menu; k++) {
            key(-7);
        }
        waitFor("the title menu", () -> top() == GameCanvas.instance.menu);
        return seen;
    }

    /** Title menu, "log in": types account and password into the login screen and fires "Đăng nhập". */
    static LoginScreen logIn(String account, String password) throws Exception {
        titleEntry(1);
        waitFor("the login screen", () -> top() instanceof LoginScreen);
        LoginScreen login = (LoginScreen) top();
        typeInto(login, login.accountInput, account);
        typeInto(login, login.passwordInput, password);
        focus(login, login.loginButton);
        key(-5);
        return login;
    }

    /** Moves the focus with the arrows to the widget. */
    static void focus(Screen s, Widget w) throws Exception {
        for (int k = 0; k < 12 && s.getFocused() != w; k++) {
            key(s.widgets.indexOf(w) < s.getFocusedIndex() ? -1 : -2);
        }
        if (s.getFocused() != w) {
            throw new AssertionError("could not reach " + w);
        }
    }

    /** Focuses the field, fires (its text box opens), types the text and presses OK. */
    static void typeInto(Screen s, Widget field, String text) throws Exception {
        focus(s, field);
        key(-5);
        type(text);
    }

    /** In the text entry that fire opened (a TextBox or an InputBox form): types the text, presses OK. */
    static void type(String text) throws Exception {
        waitFor("the text entry", () -> MainMIDlet.display.getCurrent() != GameCanvas.instance);
        if (MainMIDlet.display.getCurrent() instanceof TextBox) {
            ((TextBox) MainMIDlet.display.getCurrent()).setString(text);
        } else {
            fill(text);
        }
        command("OK");
        waitFor("the canvas", () -> MainMIDlet.display.getCurrent() == GameCanvas.instance);
    }

    /** Types the texts into the text fields of the form shown, in order. */
    static void fill(String... texts) {
        Form f = (Form) MainMIDlet.display.getCurrent();
        for (int i = 0, t = 0; i < f.size() && t < texts.length; i++) {
            if (f.get(i) instanceof TextField) {
                ((TextField) f.get(i)).setString(texts[t++]);
            }
        }
    }

    /** Presses the command with this label on the native screen shown (a form, a text box). */
    static void command(String label) throws Exception {
        command(MainMIDlet.display.getCurrent(), label);
    }

    /** Presses the command with this label of the native screen d, as the emulator's command menu does over it. */
    static void command(Displayable d, String label) throws Exception {
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector v = (Vector) commands.invoke(d);
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** On character select: an empty seat, "Nhân vật mới", the name typed, "Tạo nhân vật"; waits for it listed. */
    static void createCharacter(String name) throws Exception {
        CharacterSelectScreen select = (CharacterSelectScreen) top();
        // turn until the front seat is empty (fire there offers only the new character)
        for (int k = 0; k < 4 && frontSeat() != null; k++) {
            key(-3);
            waitFor("the turn", () -> !turning(select));
        }
        key(-5);
        waitFor("the new-character choice", () -> top() instanceof ChoiceDialog);
        key(-5);
        waitFor("the creator", () -> top() instanceof CharacterCreator);
        CharacterCreator creator = (CharacterCreator) top();
        // the name row opens a text box on fire
        key(-5);
        type(name);
        // up from the name row to "Tạo nhân vật"
        key(-1);
        key(-5);
        waitFor("the creator to close", () -> !GameCanvas.instance.containsScreen(creator));
        waitFor(name + " listed", () -> findRole(name) != null);
    }

    /** The character of this name in the character list, or null. */
    static Player findRole(String name) {
        Vector list = GameContext.session.characterList;
        for (int i = 0; list != null && i < list.size(); i++) {
            if (name.equals(((Player) list.elementAt(i)).name)) {
                return (Player) list.elementAt(i);
            }
        }
        return null;
    }

    private static Player frontSeat() throws Exception {
        java.lang.reflect.Field seats = CharacterSelectScreen.class.getDeclaredField("characters");
        java.lang.reflect.Field sel = CharacterSelectScreen.class.getDeclaredField("selected");
        seats.setAccessible(true);
        sel.setAccessible(true);
        return ((Player[]) seats.get(top()))[sel.getInt(top())];
    }

    private static boolean turning(CharacterSelectScreen s) {
        try {
            java.lang.reflect.Field step = CharacterSelectScreen.class.getDeclaredField("step");
            java.lang.reflect.Field count = CharacterSelectScreen.class.getDeclaredField("count");
            step.setAccessible(true);
            count.setAccessible(true);
            return step.getInt(s) != count.getInt(s);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** On character select: fire on the front seat, "Vào trò chơi"; waits for the map. */
    static void enterGame() throws Exception {
        waitFor("a character in front", () -> frontSeatOrNull() != null);
        key(-5);
        waitFor("the seat's choice", () -> top() instanceof ChoiceDialog);
        key(-5);
        waitFor("the map", Emulator::onMap);
    }

    private static Player frontSeatOrNull() {
        try {
            return top() instanceof CharacterSelectScreen ? frontSeat() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** On the map: one step with the arrow key (held until the walk starts, at most 300 ms). */
    static void step(int arrow) throws Exception {
        Player p = GameContext.session.player;
        GameCanvas.instance.keyPressed(arrow);
        for (long end = System.currentTimeMillis() + 300; !p.isMoving() && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        GameCanvas.instance.keyReleased(arrow);
        waitFor("the step", () -> !p.isMoving());
        Thread.sleep(100);
    }

    /** On the map: walks with the arrow keys (x first, then y) until the player stands on the tile. */
    static void walkTo(int tx, int ty) throws Exception {
        Player p = GameContext.session.player;
        for (int k = 0; k < 80 && (p.tileX() != tx || p.tileY() != ty); k++) {
            int dx = tx - p.tileX(), dy = ty - p.tileY();
            step(dx > 0 ? -4 : dx < 0 ? -3 : dy > 0 ? -2 : -1);
        }
        if (p.tileX() != tx || p.tileY() != ty) {
            throw new AssertionError("could not walk to " + tx + "," + ty + " (at " + p.tileX() + "," + p.tileY() + ", screen " + top() + (top() == null ? "" : " " + top().id + " " + messages()) + ")");
        }
    }

    /** The canvas as the player sees it now, drawn into an image: its pixels. */
    static int[] render() {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(GameCanvas.mode, GameCanvas.canvasHeight);
        GameCanvas.instance.paint(img.getGraphics());
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return px;
    }

    /**
     * Paints the canvas into g on the display's event thread, where its own repaints run: the canvas
     * keeps the graphics it paints into in a field, so a paint beside one of those would mix the two
     * (a count of drawn texts must see one whole paint).
     */
    static void paint(javax.microedition.lcdui.Graphics g) {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        MainMIDlet.display.callSerially(() -> {
            try {
                GameCanvas.instance.paint(g);
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** How many times the canvas, drawn now, draws this text. */
    static int drawn(String text) {
        int[] n = {0};
        java.awt.Graphics2D g = new java.awt.image.BufferedImage(GameCanvas.mode, GameCanvas.canvasHeight, 1).createGraphics();
        g.setClip(0, 0, GameCanvas.mode, GameCanvas.canvasHeight);
        paint(new org.microemu.device.j2se.J2SEDisplayGraphics(g,
                new org.microemu.device.j2se.J2SEMutableImage(GameCanvas.mode, GameCanvas.canvasHeight)) {
            public void drawString(String s, int x, int y, int anchor) {
                n[0] += s.equals(text) ? 1 : 0;
            }
        });
        return n[0];
    }

    /**
     * On the map: the box {x0, y0, x1, y1} of the canvas pixels the player's sprite changes (drawn
     * with and without it), or null when it changes none.
     */
    static int[] playerBox() {
        Player p = GameContext.session.player;
        int[] with = render();
        p.visible = false;
        int[] without;
        try {
            without = render();
        } finally {
            p.visible = true;
        }
        int[] box = null;
        for (int i = 0; i < with.length; i++) {
            if (with[i] != without[i]) {
                int x = i % GameCanvas.mode, y = i / GameCanvas.mode;
                box = box == null ? new int[] {x, y, x, y}
                        : new int[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
            }
        }
        return box;
    }

    /** On the choice dialog on top: moves down to the entry with this text and fires it. */
    static void choose(String label) throws Exception {
        waitFor("a choice", () -> top() instanceof ChoiceDialog);
        ChoiceDialog d = (ChoiceDialog) top();
        for (int k = 0; k < 12 && !label.equals(d.getSelectedText()); k++) {
            key(-2);
        }
        if (!label.equals(d.getSelectedText())) {
            throw new AssertionError("no entry " + label + " (at " + d.getSelectedText() + ")");
        }
        key(-5);
    }

    /** On character select: the name of the character in the front seat ("" for an empty seat). */
    static String frontSeatName() {
        Player p = frontSeatOrNull();
        return p == null ? "" : p.name;
    }

    /** The text of the choice dialog on top (a server dialog's message), "" when it has none. */
    static String dialogText() throws Exception {
        java.lang.reflect.Field f = ChoiceDialog.class.getDeclaredField("textPanel");
        f.setAccessible(true);
        Object panel = top() instanceof ChoiceDialog ? f.get(top()) : null;
        return panel == null ? "" : ((unnamed.ContentEditor) panel).getText();
    }
}
