package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import unnamed.GameContext;
import unnamed.ListScreen;
import unnamed.Navigator;
import unnamed.TitleScreen;

/**
 * Issue 5: a failed request is retried, then Navigator posts state 6 (at the login, with a server
 * list: choose another server) or 127 (disconnected). The server is a closed port on 127.0.0.1 and
 * the proxy setting stays off: the title's network probe (which may switch it on) is never run.
 */
class NavigatorRetryTest {
    @Test
    void aFailedRequestIsRetriedThenPostsState127Or6() throws Exception {
        Emulator.start();
        toTitle();
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String[] servers = GameContext.serverList;
        String current = GameContext.currentServer;
        int index = GameContext.serverIndex;
        assertFalse(GameContext.networkOpen);
        assertEquals(3, Navigator.maxFailures);
        final Set<String> notices = Collections.synchronizedSet(new LinkedHashSet<String>());
        Thread watch = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                for (Object p : GameContext.pendingPanels().toArray()) {
                    notices.add(p.toString());
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        watch.start();
        try {
            GameContext.serverList = new String[] {"127.0.0.1:" + closed + "/1"};
            GameContext.currentServer = GameContext.serverList[0];
            GameContext.serverIndex = 0;

            // the server list request of the login screen (state 7): retried, then "disconnected"
            long t = System.currentTimeMillis();
            GameCanvas.sendCommand((byte) 7);
            Emulator.waitFor("state 127", () -> GameCanvas.screenState == 127);
            // two retries after the first failure, waiting 1 s then 2 s
            assertTrue(System.currentTimeMillis() - t >= 3000);
            assertTrue(notices.stream().anyMatch(n -> InGame.nfc(n).contains("Thử lại[1](99)")), notices.toString());
            assertTrue(notices.stream().anyMatch(n -> InGame.nfc(n).contains("Thử lại[2](99)")), notices.toString());
            assertTrue(InGame.awaitMessage("Ngắt kết nối mạng").endsWith("99]"));
            assertFalse(GameContext.networkOpen);

            // the login itself (state 5) with a server list: back to the list to choose another server
            notices.clear();
            GameCanvas.sendCommand((byte) 5);
            Emulator.waitFor("state 6", () -> GameCanvas.screenState == 6);
            Emulator.waitFor("the server list", () -> GameCanvas.instance.findScreenById(231) instanceof ListScreen);
            assertTrue(notices.stream().anyMatch(n -> InGame.nfc(n).contains("Thử lại[2](99)")), notices.toString());
            InGame.awaitMessage("Không kết nối Server");
            assertFalse(GameContext.networkOpen);
        } finally {
            watch.interrupt();
            GameContext.serverList = servers;
            GameContext.currentServer = current;
            GameContext.serverIndex = index;
        }
    }

    private static void toTitle() throws Exception {
        GameCanvas.sendCommand((byte) 1);
        Emulator.waitFor("the title", () -> GameCanvas.screenState == 1 && InGame.top() instanceof TitleScreen
                && !GameContext.loopTask.hasPending());
    }
}
