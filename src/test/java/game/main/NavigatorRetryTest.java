package game.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import unnamed.GameContext;
import unnamed.ListScreen;
import unnamed.Message;
import unnamed.Navigator;
import unnamed.TitleScreen;

/**
 * Issue 5: a failed request is retried, then Navigator posts state 6 (at the login, with a server
 * list: choose another server) or 127 (disconnected). The server is a closed port on 127.0.0.1 and
 * the proxy setting stays off: the title's network probe (which may switch it on) is never run.
 */
class NavigatorRetryTest {
    private String[] servers;
    private String current;
    private int index;

    /** Points the client at this one server; the list it had is put back after the test. */
    private void useServer(String address) {
        servers = GameContext.serverList;
        current = GameContext.currentServer;
        index = GameContext.serverIndex;
        GameContext.serverList = new String[] {address};
        GameContext.currentServer = address;
        GameContext.serverIndex = 0;
    }

    @AfterEach
    void restoreServers() {
        if (servers != null) {
            GameContext.serverList = servers;
            GameContext.currentServer = current;
            GameContext.serverIndex = index;
        }
    }

    @Test
    void aFailedRequestIsRetriedThenPostsState127Or6() throws Exception {
        Emulator.start();
        toTitle();
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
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
            useServer("127.0.0.1:" + closed + "/1");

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
        }
    }

    /** Issue 37: a reply of status 200 and another content type, twice, is a failure, not an empty success. */
    @Test
    void aReplyOfAnotherTypeIsRetriedThenPostsState127() throws Exception {
        Emulator.start();
        toTitle();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger hits = new AtomicInteger();
        http.createContext("/", ex -> {
            hits.incrementAndGet();
            ex.getResponseHeaders().add("Content-Type", "text/html");
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        http.start();
        try {
            useServer("127.0.0.1:" + http.getAddress().getPort() + "/1");
            GameCanvas.sendCommand((byte) 7);
            Emulator.waitFor("state 127", () -> GameCanvas.screenState == 127);
            // three attempts, each one retried once at its own address
            assertEquals(6, hits.get());
            assertTrue(InGame.awaitMessage("Ng\u1eaft k\u1ebft n\u1ed1i m\u1ea1ng").endsWith("99]"));
        } finally {
            http.stop(0);
        }
    }

    /**
     * Issue 37: a request enqueued after the worker found the queue empty, before it waits, is
     * fetched. The worker is held there by the queue's lock, then by the Navigator's, which a
     * second thread holds while it enqueues.
     */
    @Test
    void aRequestEnqueuedAsTheWorkerGoesToWaitIsFetched() throws Exception {
        Emulator.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        http.start();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Navigator nav = new Navigator();
        Thread[] worker = new Thread[1];
        Emulator.waitFor("the worker waiting", () -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t) && t.getState() == Thread.State.WAITING
                        && Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().equals("unnamed.Navigator"))) {
                    worker[0] = t;
                }
            }
            return worker[0] != null;
        });
        Vector queue = (Vector) QuestTest.field(nav, "queue");
        Message msg = new Message("127.0.0.1:" + http.getAddress().getPort() + "/1");
        CountDownLatch locked = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        Thread enqueuer = new Thread(() -> {
            synchronized (nav) {
                locked.countDown();
                try {
                    go.await();
                } catch (InterruptedException e) {
                    return;
                }
                nav.enqueue(msg);
            }
        });
        try {
            synchronized (queue) {
                synchronized (nav) {
                    nav.notify();
                }
                Emulator.waitFor("the worker at the queue", () -> at(worker[0], "size"));
                enqueuer.start();
                locked.await();
            }
            Emulator.waitFor("the worker at the lock", () -> at(worker[0], "run"));
            go.countDown();
            Emulator.waitFor("the request fetched", () -> msg.status == 200);
        } finally {
            nav.stop();
            http.stop(0);
        }
    }

    /** The thread is blocked on a lock in this method. */
    private static boolean at(Thread t, String method) {
        StackTraceElement[] stack = t.getStackTrace();
        return t.getState() == Thread.State.BLOCKED && stack.length > 0 && stack[0].getMethodName().equals(method);
    }

    private static void toTitle() throws Exception {
        GameCanvas.sendCommand((byte) 1);
        Emulator.waitFor("the title", () -> GameCanvas.screenState == 1 && InGame.top() instanceof TitleScreen
                && !GameContext.loopTask.hasPending());
    }
}
