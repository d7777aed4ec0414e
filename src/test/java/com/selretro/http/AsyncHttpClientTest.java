/*
 * Robolectric tests of AsyncHttpClient with two kinds of handler. A JsonHttpResponseHandler parses
 * item pages into ItemBean lists, and a FileAsyncHttpResponseHandler writes a download to a file.
 * Each test starts a request and polls with Waits.until until a callback has filled a shared
 * holder, either Answer or a two-slot array. It then asserts on status, raw body, parsed value,
 * error, file state or the callback's thread. A JDK HttpServer on a free localhost port is started
 * before and stopped after each test to supply 204 and 500 answers. A raw socket serves a body cut
 * short.
 */
package com.selretro.http;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Looper;

import com.selretro.Waits;
import com.selretro.bean.ItemBean;
import com.selretro.utils.C;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpClientTest {
    private final AsyncHttpClient client = new AsyncHttpClient();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private HttpServer local;
    private String localUrl;

    /** A server on localhost: /204 answers 204, /500 a 500 with a JSON body, anything else 200. */
    @Before
    public void startLocalServer() throws Exception {
        // Port 0 lets the system pick a free port; localUrl is built from the port actually bound.
        local = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        local.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /204 gets an empty body, and the status is chosen from the body length first,
            // so an empty body always means 204. Otherwise /500 gives 500 and any other path 200
            // with the 11-byte {"resp":[]}. A length of -1 tells HttpServer that no body follows.
            byte[] body = path.equals("/204") ? new byte[0] : "{\"resp\":[]}".getBytes();
            exchange.sendResponseHeaders(body.length == 0 ? 204 : path.equals("/500") ? 500 : 200,
                    body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        local.start();
        localUrl = "http://localhost:" + local.getAddress().getPort();
    }

    @After
    public void stopLocalServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        local.stop(0);
    }

    /** A JSON page from the server is parsed and handed to onSuccess on the main thread. */
    @Test
    public void getDeliversParsedPageOnMainThread() throws Exception {
        // Page 0 must hold exactly 20 items, the page size these tests assume.
        Answer page = get(activity, C.getHotUrl(activity, 0));
        assertNull(page.error);
        assertTrue(page.onMainThread);
        assertEquals(20, page.parsed.size());
    }

    /** 204 succeeds with nothing to parse; an error body is still parsed; no host fails with 0. */
    @Test
    public void noContentErrorStatusAndUnreachableHost() throws Exception {
        Answer noContent = get(activity, localUrl + "/204");
        assertNull(noContent.error);
        assertEquals(204, noContent.status);
        // A 204 still reaches onSuccess, but with null raw and parsed values rather than an empty
        // string and an empty list.
        assertNull(noContent.raw);
        assertNull(noContent.parsed);

        Answer error = get(activity, localUrl + "/500");
        assertNotNull(error.error);
        assertEquals(500, error.status);
        // A 500 goes to onFailure, yet its body is kept and still parsed. The empty resp array
        // yields an empty list, not null.
        assertEquals("{\"resp\":[]}", error.raw);
        assertTrue(error.parsed.isEmpty());

        // The .invalid top-level domain is reserved and never resolves, so no HTTP status exists
        // and the callback reports 0.
        Answer unreachable = get(activity, "http://nowhere.invalid/");
        assertNotNull(unreachable.error);
        assertEquals(0, unreachable.status);
    }

    /** A download lands in its file by way of <file>_temp, reporting progress on the way. */
    @Test
    public void fileDownloadLandsInItsFile() throws Exception {
        File file = new File(activity.getCacheDir(), "qa02.png");
        // Slot 0 holds the latest written count and slot 1 the result or error. Slot 1 turning
        // non-null is what the wait polls for.
        final Object[] progressAndResult = {0, null};
        client.get(activity, "http://images.example/push/qa02", fileHandler(file, progressAndResult));
        Waits.until("the download", () -> progressAndResult[1] != null);
        assertEquals(file, progressAndResult[1]);
        assertTrue(file.length() > 0);
        // The last progress report must equal the file size, so the final onProgress covers every
        // byte.
        assertEquals((int) file.length(), progressAndResult[0]);
        assertFalse(new File(file.getPath() + "_temp").exists());
    }

    /** A download cut off part way fails and leaves no file. */
    @Test
    public void cutOffDownloadFails() throws Exception {
        // Backlog 1 on localhost with a free port is enough, since the server accepts a single
        // connection.
        ServerSocket cutOff = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        new Thread(() -> {
            try (Socket socket = cutOff.accept()) {
                // Reads the request once, up to 4 KB, before answering. The headers then promise
                // 100000 bytes, but only 10 follow.
                socket.getInputStream().read(new byte[4096]);
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n0123456789".getBytes());
                // SO_LINGER with 0 makes close send a TCP reset instead of a normal FIN. The
                // client therefore sees the connection break in the middle of the body.
                socket.setSoLinger(true, 0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).start();
        File file = new File(activity.getCacheDir(), "cut.png");
        final Object[] progressAndResult = {0, null};
        client.get(activity, "http://localhost:" + cutOff.getLocalPort() + "/", fileHandler(file, progressAndResult));
        Waits.until("the answer", () -> progressAndResult[1] != null);
        cutOff.close();
        // The failure must carry an IOException, and no file, partial or complete, may remain at
        // the target path.
        assertTrue(progressAndResult[1] instanceof IOException);
        assertFalse(file.exists());
    }

    /** Keeps the bytes written so far in progressAndResult[0], then the file or the error in [1]. */
    private static FileAsyncHttpResponseHandler fileHandler(File file, final Object[] progressAndResult) {
        return new FileAsyncHttpResponseHandler(file) {
            @Override
            protected void onProgress(int written, int total) {
                // Each call overwrites the slot, so it ends up holding the last count reported.
                progressAndResult[0] = written;
            }

            @Override
            public void onSuccess(int status, Header[] headers, File got) {
                progressAndResult[1] = got;
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable e, File got) {
                progressAndResult[1] = e;
            }
        };
    }

    /**
     * One Answer per request, filled by record; done is written last and is the flag get polls
     * for.
     */
    private static final class Answer {
        boolean done, onMainThread;
        int status;
        String raw;
        List<ItemBean> parsed;
        Throwable error;
    }

    /**
     * Blocks the test thread until the handler has recorded an answer; the URL doubles as the
     * wait's description.
     */
    private Answer get(Activity context, String url) throws Exception {
        Answer answer = new Answer();
        client.get(context, url, handler(answer));
        Waits.until(url, () -> answer.done);
        return answer;
    }

    /**
     * parseResponse turns the body into an ItemBean list. Both callbacks record into the same
     * Answer, and a null error marks success.
     */
    private static JsonHttpResponseHandler<List<ItemBean>> handler(final Answer answer) {
        return new JsonHttpResponseHandler<List<ItemBean>>() {
            @Override
            protected List<ItemBean> parseResponse(String json) {
                return ItemBean.parseJson(json);
            }

            @Override
            public void onSuccess(int status, Header[] headers, String raw, List<ItemBean> parsed) {
                record(status, raw, parsed, null);
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable e, String raw, List<ItemBean> parsed) {
                record(status, raw, parsed, e);
            }

            private void record(int status, String raw, List<ItemBean> parsed, Throwable e) {
                answer.status = status;
                answer.raw = raw;
                answer.parsed = parsed;
                answer.error = e;
                // Comparing the callback thread's looper with the main looper shows whether
                // delivery happened on the main thread.
                answer.onMainThread = Looper.myLooper() == Looper.getMainLooper();
                answer.done = true;
            }
        };
    }
}
