/*
 * Runs HTTP GET requests for Message objects on one background worker thread, taking them from a
 * FIFO queue in order and handing each successful reply to GameCanvas.applyServerData. enqueue
 * appends a request and wakes the worker through wakeWorker, run waits while the queue is empty,
 * and fetch does the transfer, follows temporary redirects and fills msg.status and msg.data. A
 * failed request stays at the head of the queue and is retried after a growing pause until
 * maxFailures is reached; then the whole queue is dropped and an error action is posted.
 * fetchWithProgress lets a caller block until the queue drains, and fetchNow bypasses the queue in
 * the calling thread.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import game.main.Action;
import game.main.GameCanvas;

public final class Navigator implements Runnable {

    /**
     * 工作线程是否正在等待新的请求
     */
    private boolean wating = false;

    public static int baseDelay = 3;
    /**
     * 连续失败达到此次数后放弃队列中的请求
     */
    public static int maxFailures = 3;

    /**
     * 请求队列，按顺序逐个处理
     */
    private Vector queue = new Vector();
    /**
     * 数据流用的byte[]缓冲，重复使用
     */
    private static byte[] buff = new byte[256];
    /**
     * 请求失败次数，决定每次请求后的延时(200 << n 毫秒)；开始读取数据时清零
     */
    private static byte contentErrorsCount = 0;
    /**
     * 返回类型不符时已重试的次数
     */
    private static int typeMismatchCount = 0;
    /**
     * Counts consecutive failed tries of the head request. It is reset on success or when the
     * queue is given up, and it sets the retry pause in seconds.
     */
    private static int attemptCount = 0;
    /**
     * 下一次请求附带的Referer
     */
    private static String referer = "";

    public boolean running = true;

    /**
     * The worker thread starts as soon as the object is built, so requests can be enqueued right
     * away.
     */
    public Navigator() {
        Thread thread = new Thread(this);
        thread.start();
    } // Ctor

    /**
     * 请求处理线程：依次取出队列中的请求并执行。
     */
    public final void run() {
        while (running) {
            while (queue.size() == 0) {
                // 队列为空时挂起，直到有新请求唤醒
                try {
                    synchronized (this) {
                        wating = true;
                        // The queue is checked again inside the lock so the worker does not sleep
                        // when a request arrived after the outer check. wakeWorker only notifies
                        // while wating is true.
                        if (queue.size() == 0) this.wait();
                        wating = false;
                    }
                } catch (Exception ex) {
                }

                // stop clears running and notifies, so a worker woken that way returns here
                // instead of handling more requests.
                if (running == false) {
                    return;
                }
            } //while

            if (queue.size() == 0) {
                continue;
            }
            // handle one msg
            Message msg = (Message) queue.elementAt(0);
            // The message is read but left at the head of the queue. current() therefore reports
            // it during the fetch, and a failed try retries the same request.
            fetch(msg, false);
            // 错误检查
            if (msg != null && msg.status != 200) {
                // With maxFailures at zero or below, a failed request falls through to the success
                // path below and is removed and applied like any reply.
                if (maxFailures <= 0) {
                    // 不限制失败次数时按成功处理

                } else if (++attemptCount >= maxFailures) {
                    // has reached the end of retries, quit.
                    queue.removeAllElements();

                    // Once the limit is reached, all queued requests are dropped. Action 6 is
                    // posted only on screen state 5 with a non-empty server list; otherwise action
                    // 127 is posted with the HTTP status in the message.
                    if (GameCanvas.screenState == 5 && GameContext.serverList != null && GameContext.serverList.length > 0) {
                        GameContext.pendingMessage = "Kh\u00f4ng k\u00ea\u0301t n\u00f4\u0301i Server, ha\u0303y cho\u0323n ma\u0301y chu\u0309 kha\u0301c!";
                        GameContext.postAction(Action.ofType((byte) 6));
                    } else {
                        GameContext.postAction(Action.ofType((byte) 127));
                        GameContext.pendingMessage = "Ng\u1eaft k\u1ebft n\u1ed1i m\u1ea1ng,Ha\u0303y th\u01b0\u0309 la\u0323i!" + msg.status + "]";
                    }

                    attemptCount = 0;
                    continue;
                } else {
                    // retry it
                    // 网络不稳定，显示重试次数
                    GameContext.showStatus("M\u1ea1ng kh\u00f4ng \u1ed5n \u0111\u1ecbnh,Th\u01b0\u0309 la\u0323i[" + attemptCount + "](" + msg.status + ")");
                    // The pause grows with the try count. With maxFailures 3, the first and second
                    // failures wait 1000 and 2000 ms, and the third reaches the limit above.
                    // continue leaves the message at the head, so it is fetched again.
                    Draw.sleep(1000 * attemptCount);
                    continue;
                }
            }
            // reset count after successfull request
            attemptCount = 0;
            // This time is recorded only for replies that passed the status check, or for any
            // reply when failures are not limited.
            GameContext.lastReply = System.currentTimeMillis();
            GameCanvas.applyServerData(msg);
            try {
                // The head is removed only after its data has been applied. The next pause is 200
                // << contentErrorsCount ms, e.g. 800 ms after two counted errors. That counter is
                // cleared only when a body is read, so earlier redirects or errors lengthen the
                // pause.
                queue.removeElementAt(0);
                // 递增的延时策略
                Thread.sleep(200 << contentErrorsCount);
            } catch (Exception ex) {
            }
        } // for
    } // func run

    /**
     * Performs one GET for msg in the calling thread. It sets msg.status to the HTTP code, or to
     * 99 on an exception or a repeated content-type mismatch, and sets msg.data when a body is
     * read. forInnterver is true only for the request that follows a redirect, and it makes the
     * body be read whatever its content type.
     */
    private static void fetch(Message msg, boolean forInnterver) {
        if (msg == null) {
            return;
        }
        // Kept so a type-mismatch retry goes back to the URL the message had on entry, not to a
        // redirect target.
        String oldUrl = msg.url;
        InputStream is = null;
        HttpConnection httpConn = null;
        try {
            // The prefix is stripped from msg.url itself, so the stored URL stays scheme-less for
            // later tries.
            if (msg.url.startsWith("http://")) {
                msg.url = msg.url.substring(7);
            }
            int separeator = 0;
            String urlCnn = "http://" + msg.url;
            if (GameContext.networkOpen) {
                // In gateway mode the URL is split at the first '/'. For "h/p?x", the path "/p?x"
                // is appended to the fixed gateway address and "h" goes into the X-Online-Host
                // header.
                separeator = msg.url.indexOf('/');
                String host = msg.url.substring(separeator);

                // 经代理网关访问
                urlCnn = "http://10.0.0.172:80" + host;
            }
            // The parameter starts with '&', so it joins a query string already in the URL.
            String time = "&t=" + GameContext.timeParam;
            urlCnn += time;
            long beginTime = System.currentTimeMillis();

            //
            // 1.打开链接.
            //
            httpConn = (HttpConnection) Connector.open(urlCnn, Connector.READ, true);
            // 2.表示连接方式希望“得到”
            httpConn.setRequestMethod(HttpConnection.GET);
            if (GameContext.networkOpen) {
                httpConn.setRequestProperty("X-Online-Host", msg.url.substring(0, separeator));
            }
            // The Referer is sent with one request only and cleared afterwards.
            if (referer != null && !"".equals(referer)) {
                httpConn.setRequestProperty("Referer", referer);
                referer = "";
            }
            // 指示Server,在请求后,立刻切断连接。
            httpConn.setRequestProperty("Connection", "close");
            int responseCode = httpConn.getResponseCode();
            msg.status = responseCode;
            beginTime = System.currentTimeMillis();
            // 切换当前线程的运行
            Thread.yield();
            if (responseCode == HttpConnection.HTTP_OK || responseCode == HttpConnection.HTTP_MOVED_TEMP) {

                // 重定向
                if (responseCode == HttpConnection.HTTP_MOVED_TEMP) {
                    String location = httpConn.getHeaderField("Location");
                    // Each redirect counts as a content error. Once the counter passes 2, the
                    // method returns without following the redirect and leaves status 302, which
                    // run treats as a failure.
                    contentErrorsCount++;
                    if (contentErrorsCount > 2) {
                        return;
                    }
                    msg.url = location;
                    // The redirect target is fetched recursively with forInnterver set, so its
                    // body is accepted whatever its content type. The finally block still closes
                    // this connection.
                    fetch(msg, true);
                    return;
                }

                String type = httpConn.getType();
                // A body is read only when there is no content type, when the type starts with
                // audio/midi, or after a redirect. Any other type is treated as a mismatch.
                if (type == null
                        || type.startsWith("audio/midi")
                        || forInnterver) {
                    contentErrorsCount = 0;
                    // Retrieve the response data.
                    is = httpConn.openInputStream();

                    ByteArrayOutputStream bis = new ByteArrayOutputStream();
                    int r = 0;
                    int offset = 0;
                    while (true) {
                        // The shared buffer is filled as a ring: offset advances by each read and
                        // wraps to zero at 256, and every chunk is copied into bis at once, so
                        // nothing is overwritten before it is saved. Example: a read of 200 bytes
                        // is followed by a read of at most 56, which reaches 256 and wraps to 0.
                        r = is.read(buff, offset, buff.length - offset);
                        if (r < 0) {
                            break;
                        }
                        bis.write(buff, offset, r);
                        offset += r;
                        if (offset >= buff.length) {
                            offset = 0;
                        }
                        // 转移现在线程
                        Thread.yield();
                    }//while
                    beginTime = System.currentTimeMillis();
                    msg.data = bis.toByteArray();
                    bis.close();
                } else {
                    // 返回类型不符时用原地址重试一次
                    if (typeMismatchCount > 0) {
                        // The first mismatch retries once from the original URL. A second mismatch
                        // in a row gives up with status 99 and resets the counter.
                        typeMismatchCount = 0;
                        msg.status = 99;
                        return;
                    }
                    typeMismatchCount++;
                    msg.url = oldUrl;
                    fetch(msg, false);
                    return;
                }

            } else {
                // Any other status stays in msg.status for run to judge as a failure, and it also
                // lengthens the pause after the next success.
                contentErrorsCount++;
                httpConn.close();
                msg.status = responseCode;
                return;
            }
        } catch (Exception ex) {
            contentErrorsCount++;
            ex.printStackTrace();
            msg.status = 99;
        } finally {
            Draw.closeQuietly(is);
            Draw.closeQuietly(httpConn);
        }
        // Reached after a body is read or after an exception, which clears the mismatch counter
        // for the next request.
        typeMismatchCount = 0;
    }

    /**
     * Null messages and messages with a null URL are ignored, so the worker never sees them.
     */
    public final void enqueue(Message msg) {
        if (msg == null || msg.url == null) {
            return;
        }
        queue.addElement(msg);// 追加到队列尾

        wakeWorker();
    }

    /**
     * Synchronized so the flag check and the notify happen under the same lock the worker waits
     * on.
     */
    public final synchronized void wakeWorker() {
        //唤醒网络作业线程
        if (wating) {
            this.notify();
        }
    }

    /**
     * Sends a request and waits for it while a dialog is shown.
     */
    public static void fetchBlocking(Message m) {
        Dialog dialog = GameCanvas.instance.showPopup();
        fetchWithProgress(m, dialog);
        // The popup closes only after fetchWithProgress returns, that is once the queue is empty
        // or nothing was sent.
        dialog.close();
    }

    public static void fetchWithProgress(Message m, Dialog d) {
        if (m != null && GameContext.loopTask != null) {
            // When m is null or no worker exists, nothing is sent and the method returns at once.
            GameContext.send(m);
        } else {
            return;
        }
        // 等待队列中的请求全部处理完
        while (!GameContext.loopTask.queue.isEmpty()) {
            // Polls every 50 ms until the worker's queue is empty, redrawing the dialog and screen
            // meanwhile. The queue empties when each request succeeds, or when it is dropped at
            // the failure limit.
            if (d != null) {
                d.update(0);
            }
            GameCanvas.instance.refreshTip();
            GameCanvas.instance.scrollTicker();
            GameCanvas.instance.refreshScreen();
            Draw.sleep(50L);
        } // while
    }

    /** Fetches one message at once in the calling thread, outside the queue (probe, quick registration). */
    static void fetchNow(Message m) {
        // This path has no queue, no retries and no applyServerData call; the caller reads
        // msg.status and msg.data itself.
        fetch(m, false);
    }

    /** The message being fetched (the head of the queue), or null. */
    public final Message current() {
        // The head stays in the queue while it is fetched and retried, so this returns the request
        // in progress.
        return queue.isEmpty() ? null : (Message) queue.elementAt(0);
    }

    /** Ends the worker thread. */
    public final synchronized void stop() {
        // The notify wakes a waiting worker so it sees running as false and returns. A worker busy
        // with a request stops after finishing that request.
        running = false;
        this.notify();
    }

    // 待处理的网络请求，是否存在
    public final boolean hasPending() {
        return !queue.isEmpty();
    }

} // class
