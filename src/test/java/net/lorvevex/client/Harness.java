/*
 * Gives every test the same scaffolding. A test seeds files with put(), may start the loopback
 * Host with host(), and then calls start(). start() writes the host's URL into the data dir, marks
 * where the engine log ends, and builds the activity through to visible. until() then advances the
 * main looper and real time together until a condition holds. close() runs after each test,
 * destroying the activity and stopping the server.
 */
package net.lorvevex.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the app's data dir, a static update host on loopback, MainActivity driven
 * on its main looper, and the lines that reached the engine stand-in (MUKTEAM_LOG).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    /**
     * Kept so that start() and close() can end the previous activity's lifecycle.
     */
    ActivityController<MainActivity> controller;
    MainActivity app;
    /**
     * Null until host() is first called; start() points the app at the host only when it exists.
     */
    Host host;
    /**
     * The engine log's length at the last start(), so engine() leaves out lines from earlier
     * starts and tests.
     */
    private int engineMark;

    File data() { return RuntimeEnvironment.getApplication().getExternalFilesDir(null); }

    /**
     * Writes UTF-8 text under the data dir, creating parent folders first, so put("Data/a.txt",
     * ...) also makes Data.
     */
    void put(String name, String text) throws IOException {
        File f = new File(data(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    Host host() throws IOException {
        if (host == null) host = new Host();
        return host;
    }

    /** Opens the app as a user does; with a host running, its URL is the test update URL. */
    MainActivity start() throws IOException {
        if (controller != null) controller.pause().stop().destroy();   // the app's next start
        // Written before each start, so the app reads the current host's port; each Host binds its
        // own free port.
        if (host != null) put("test_update_url.txt", host.url());
        engineMark = engineLog().length();
        // setup() runs create, start, postCreate, resume and visible, so the app begins its
        // version check.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return app = controller.get();
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        if (host != null) host.server.stop(0);
    }

    void until(String what, BooleanSupplier done) {
        // Allows 40 s of wall time; a failure message includes the current status line.
        long end = System.currentTimeMillis() + 40_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; status: " + status());
            // The looper's clock moves on too, so animations and delayed posts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real sleep lets the app's worker threads and the host's handler threads
            // progress; idling the looper only advances main-thread work.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The system's part: the surface appears. */
    static void surfaceCreated(SurfaceView v) {
        ShadowSurfaceView.FakeSurfaceHolder h = ((ShadowSurfaceView) shadowOf(v)).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes callbacks does not disturb the
        // loop.
        for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceCreated(h);
    }

    String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data(), name).toPath()), StandardCharsets.UTF_8);
    }

    String status() { return app.statusText.getText().toString(); }

    String detail() { return app.detailText.getText().toString(); }

    /**
     * Reads the activity's field by name, so the result is null when the field was never set, as
     * skipBtn is for a mandatory offer.
     */
    Button button(String field) { return ReflectionHelpers.getField(app, field); }

    /** The label of the action button, or null while it is hidden. */
    String action() {
        Button b = button("actionBtn");
        // isShown is true only if the button and all its ancestors are visible.
        return b.isShown() ? b.getText().toString() : null;
    }

    /**
     * The flag is read by reflection and becomes true once the app has entered the game.
     */
    boolean launched() { return ReflectionHelpers.getField(app, "daVaoGame"); }

    static String engineLog() {
        try {
            String log = System.getenv("MUKTEAM_LOG");
            // An unset variable or a missing file gives an empty log; engineMark is then 0 and
            // calls() finds nothing.
            File f = new File(log == null ? "" : log);
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** What reached the engine since the app was started. */
    String engine() { return engineLog().substring(engineMark); }

    static String md5(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Gives two lowercase hex digits per byte, 32 characters in all.
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** A filelist line: path|size|md5. */
    static String line(String path, byte[] b) throws Exception { return path + "|" + b.length + "|" + md5(b) + "\n"; }

    static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    /**
     * A static file host on loopback: Last-Modified with If-Modified-Since (304), Range (206) and
     * 404 as a plain static host answers; a path can also be given one-off replies, in order.
     */
    static final class Host {
        /**
         * Held fixed so that the If-Modified-Since check below is an exact string comparison.
         */
        static final String LAST_MODIFIED = "Tue, 01 Dec 2026 00:00:00 GMT";
        final HttpServer server;
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /**
         * A queue of one-off replies per path, used up before the path's file is served.
         */
        final Map<String, Deque<Reply>> once = new ConcurrentHashMap<>();
        /** Each request as "path" or "path Range". */
        final List<String> requests = Collections.synchronizedList(new ArrayList<>());

        interface Reply { void send(HttpExchange x) throws IOException; }

        Host() throws IOException {
            // Port 0 picks a free port; url() reads back the port that was bound.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool, so a request held by hold() does not block other requests.
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", this::handle);
            server.start();
        }

        String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

        Host file(String path, String text) { return file(path, bytes(text)); }

        Host file(String path, byte[] b) { files.put(path, b); return this; }

        Host then(String path, Reply r) {
            // Replies queue in order, and each answers exactly one request to the path.
            once.computeIfAbsent(path, k -> new ArrayDeque<>()).add(r);
            return this;
        }

        /**
         * Matches by prefix, so count("Data/") counts every path under Data/.
         */
        long count(String path) { synchronized (requests) { return requests.stream().filter(r -> r.startsWith(path)).count(); } }

        static Reply code(int code, String retryAfter) {
            return x -> {
                if (retryAfter != null) x.getResponseHeaders().add("Retry-After", retryAfter);
                // A length of -1 sends the headers with no body.
                x.sendResponseHeaders(code, -1);
                x.close();
            };
        }

        static Reply hold(CountDownLatch gate) {
            return x -> {
                // The handler thread waits here until the test opens the gate, then answers 404.
                try { gate.await(); } catch (InterruptedException e) { throw new IOException(e); }
                x.sendResponseHeaders(404, -1);
                x.close();
            };
        }

        private void handle(HttpExchange x) throws IOException {
            // Strips the leading slash, so the keys look like "Data/a.txt".
            String path = x.getRequestURI().getPath().substring(1);
            String range = x.getRequestHeaders().getFirst("Range");
            // Each request is logged first, including those answered by a one-off reply or a 404.
            requests.add(range == null ? path : path + " " + range);
            Deque<Reply> q = once.get(path);
            Reply r = q == null ? null : q.poll();
            if (r != null) { r.send(x); return; }
            byte[] b = files.get(path);
            if (b == null) { x.sendResponseHeaders(404, -1); x.close(); return; }
            // Only the exact fixed date gets a 304; any other If-Modified-Since value gets the
            // full file.
            if (LAST_MODIFIED.equals(x.getRequestHeaders().getFirst("If-Modified-Since"))) {
                x.sendResponseHeaders(304, -1);
                x.close();
                return;
            }
            x.getResponseHeaders().add("Last-Modified", LAST_MODIFIED);
            // Keeps only the digits of the Range header, so "bytes=4-" gives 4; no header, or a
            // start of 0, gives a plain 200. For example, a 10-byte file asked for with bytes=4-
            // gets a 206, Content-Range "bytes 4-9/10" and 6 bytes.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (from > 0) x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
            send(x, from > 0 ? 206 : 200, Arrays.copyOfRange(b, from, b.length));
        }

        static void send(HttpExchange x, int code, byte[] b) throws IOException {
            // A length of 0 would mean a chunked body, so an empty body is sent as -1.
            x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        }
    }
}
