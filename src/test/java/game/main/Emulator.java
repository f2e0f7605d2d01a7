package game.main;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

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

    /** Presses and releases a key as the player does, then lets the loop take it. */
    static void key(int code) throws InterruptedException {
        GameCanvas.instance.keyPressed(code);
        Thread.sleep(150);
        GameCanvas.instance.keyReleased(code);
        Thread.sleep(150);
    }
}
