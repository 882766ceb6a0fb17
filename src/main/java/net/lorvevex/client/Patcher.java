/*
 * Keeps a local game data directory in step with two manifests on a server, GOC_LIST and
 * CAPNHAT_LIST, and reports progress to a Listener. Both manifests are fetched with
 * If-Modified-Since. When a lot of base data is missing, zip pack parts are downloaded and
 * extracted. Files that still need updating are then downloaded by a pool of worker threads, and
 * their path, size and hash are recorded. start() runs all of this on a background thread, and
 * every Listener callback is posted to the main-looper Handler. The threads share the volatile
 * cancelled flag and a busy throttle: waitTurn is called before each request, and onBusy or busyOk
 * after each reply. Marker files in dataRoot carry last-modified values, applied hashes, pack
 * progress and history from one run to the next.
 */
package net.lorvevex.client;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Patcher {
    private static final String HISTORY_MARKER = ".update_history.txt";
    /**
     * Threshold for the pack path. With 10 GB listed and 3.5 GB missing, 3.5 > 10 × 0.30, so run()
     * downloads the zip parts instead of single files.
     */
    private static final double GOINEN_MIN = 0.30;
    private static final String GOC_LM = ".goc_lm";
    private static final String GOC_LIST = "filelist.txt";
    /**
     * needDownload always refetches this file when no applied record names it. run() requires it
     * on disk for both the nopatch skip and the offline fallback.
     */
    private static final String CRITICAL_FILE = "mu.main";
    private final File dataRoot;
    private final String baseUrl;
    private final int appVersion;
    private final Listener listener;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the pool threads poll it. cancel() only sets it and never interrupts a
     * thread.
     */
    private volatile boolean cancelled = false;
    private static final int THREADS = 6;
    private static final String GOINEN_DIR = ".goinen";
    private static final int CONN_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final int RETRIES = 3;
    private static final String CAPNHAT_LIST = "update.txt";
    private static final String APPLIED_MARKER = ".filelist_applied.txt";
    private static final String CAPNHAT_LM = ".capnhat_lm";
    /**
     * A progress post is sent only after at least 256 KiB have arrived since the last one, which
     * limits the work queued on the main thread.
     */
    private static final long UI_BYTES_STEP = 256 * 1024;
    /**
     * Guards the fields below it. busyUntil is the end of a server-imposed pause and nextSlot the
     * earliest start of the next request, both in nowMs() time. busyGap is the spacing between
     * request starts. busyStreak counts busy replies with no success in between, and busyOkCount
     * counts successes since the last gap reduction.
     */
    private final Object busyLock = new Object();
    private long busyUntil = 0L;
    private long nextSlot = 0L;
    private long busyGap = 0L;
    private int busyStreak = 0;
    private int busyOkCount = 0;
    /**
     * Volatile because it is read outside busyLock. Once set, it is never cleared in this class,
     * so every later request is refused.
     */
    private volatile boolean busyGiveUp = false;
    /**
     * A Retry-After longer than two minutes makes onBusy give up at once instead of waiting.
     */
    private static final long BUSY_RETRY_MAX = 120_000L;
    /**
     * Per-file limit on busy rounds in downloadOne. These rounds do not use up the RETRIES
     * attempts.
     */
    private static final int BUSY_FILE_MAX = 30;
    /**
     * Eight consecutive busy replies without any success in between make onBusy set busyGiveUp.
     */
    private static final int BUSY_MAX = 8;
    /**
     * The last status set through status(). onBusy restores it after its countdown messages.
     */
    private volatile String lastStatus = "";
    /**
     * Unlimited by default. run() lowers these to 2 tries and a 3 s wait when it can fall back to
     * data already on disk, so a busy server does not hold up the offline start.
     */
    private int listTries = Integer.MAX_VALUE;
    private long listWait = Long.MAX_VALUE;

    /**
     * onProgress calls are posted to the main looper by postProgress. The other events reach the
     * main looper through tasks posted by showStatus, done and fail.
     */
    public interface Listener {
        void onStatus(String msg);
        void onProgress(int done, int total, long bytesDone, long bytesTotal, String currentFile);
        void onComplete();
        void onError(String message);
    }

    /**
     * Unlike status(), this leaves lastStatus alone, so the temporary countdown text in onBusy is
     * never restored as the lasting status.
     */
    private void showStatus(String msg) {
        ui.post(new PatchTask(this, msg, 1));
    }

    /**
     * Static bridges for PatchTask, run on the main thread.
     */
    static void deliverError(Patcher p, String msg) { p.listener.onError(msg); }
    static void deliverStatus(Patcher p, String msg) { p.listener.onStatus(msg); }

    /**
     * Blocks until both the pause and the next request slot have passed. It then claims the slot
     * by moving nextSlot forward by busyGap. With a gap of 40 ms and six waiting threads, the lock
     * lets one thread through every 40 ms or so. Each sleep lasts at most 500 ms, so cancel and
     * give-up are noticed quickly. It also returns when cancelled, given up or interrupted, so
     * callers must check those flags afterwards.
     */
    private void waitTurn() {
        while (!cancelled && !busyGiveUp) {
            long wait;
            synchronized (busyLock) {
                long now = nowMs();
                wait = Math.max(busyUntil, nextSlot) - now;
                if (wait <= 0) {
                    if (busyGap > 0) nextSlot = now + busyGap;
                    return;
                }
            }
            try {
                Thread.sleep(Math.min(wait, 500));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Handles a 429 or 503 reply. Only the first busy reply within a pause counts. Later replies
     * from other threads return at once and then block in waitTurn until busyUntil.
     */
    private void onBusy(BusyException e, long maxRetryMs) {
        long waitEnd;
        synchronized (busyLock) {
            long now = nowMs();
            if (busyGiveUp || now < busyUntil) return;
            int streak = busyStreak;
            busyStreak++;
            busyOkCount = 0;
            if (busyStreak >= BUSY_MAX || e.retryMs > BUSY_RETRY_MAX) {
                busyGiveUp = true;
                return;
            }
            // Backoff doubles from 3 s with the streak and is capped at 30 s, then raised to at
            // least the server's Retry-After. For example, retryMs 0 on the second busy reply
            // (streak 1) gives 6000 ms, and a streak of 4 or more gives 30000 ms. The result is
            // then capped by maxRetryMs.
            long wait = Math.max(e.retryMs, Math.min(30_000L, 3_000L << Math.min(streak, 4)));
            wait = Math.min(wait, maxRetryMs);
            busyUntil = now + wait;
            // Request spacing starts at 20 ms and doubles on each counted busy reply up to 160 ms,
            // so requests stay staggered after the pause ends.
            busyGap = busyGap == 0 ? 20 : Math.min(busyGap * 2, 160);
            waitEnd = busyUntil;
        }
        CrashLog.step("patcher: " + safeMsg(e) + " -> nghi " + (waitEnd - nowMs()) + " ms, gian cach " + busyGap + " ms");
        // Only the thread that set the pause sleeps here, and it updates the countdown once a
        // second. It stops early on cancel or interrupt.
        while (!cancelled) {
            long left = waitEnd - nowMs();
            if (left <= 0) break;
            long sec = (left + 999) / 1000;
            showStatus(Lang.tr("Máy chủ đang bận, tự thử lại sau ", "Server is busy, retrying in ") + sec + Lang.tr(" giây...", " s..."));
            try {
                Thread.sleep(Math.min(left, 1_000));
            } catch (InterruptedException ex) {
                break;
            }
        }
        showStatus(lastStatus);
    }

    /**
     * Any success ends the busy streak. While a gap is active, every 300 successes cut it by a
     * quarter with integer division: 160, 120, 90, 67, 50, 37, 27, 20, 15, 11, 8. At 8 it falls
     * below 10 and becomes 0, which turns spacing off.
     */
    private void busyOk() {
        synchronized (busyLock) {
            busyStreak = 0;
            if (busyGap > 0 && ++busyOkCount >= 300) {
                busyOkCount = 0;
                busyGap = busyGap * 3 / 4;
                if (busyGap < 10) busyGap = 0;
            }
        }
    }

    /**
     * Message shown when the throttle has given up or a manifest fetch stays busy.
     */
    private static String busyMsg() {
        return Lang.tr(
                "Máy chủ đang giới hạn lượt tải từ mạng này (HTTP 429).\n\nChờ vài phút hoặc đổi mạng (Wi-Fi / 4G, tắt VPN) rồi thử lại.",
                "The server is limiting downloads from this network (HTTP 429).\n\nWait a few minutes or switch network (Wi-Fi / mobile data, turn VPN off), then try again.");
    }

    /**
     * A trailing slash is added to baseUrl if it has none, so manifest names and encoded paths can
     * be appended to it directly.
     */
    public Patcher(File dataRoot, String baseUrl, int appVersion, Listener listener) {
        this.dataRoot = dataRoot;
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.appVersion = appVersion;
        this.listener = listener;
    }

    /**
     * Code that checks the flag returns without posting a completion or failure.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Each call starts a new thread named mu-patcher.
     */
    public void start() {
        new Thread(new ListenerTask(this, 4), "mu-patcher").start();
    }

    /** Static bridge for ListenerTask, run on the "mu-patcher" thread. */
    static void executeRun(Patcher p) { p.run(); }

    /**
     * Order of a run: an optional test skip, the manifest fetch, an optional pack download, then a
     * per-file comparison. Files are downloaded in two passes, and only after the whole set
     * succeeds do the markers get updated.
     */
    private void run() {
        try {
            // The nopatch.txt skip works only when the critical file is already present, so a
            // fresh install still downloads.
            if (!dataRoot.exists()) dataRoot.mkdirs();
            if (new File(dataRoot, "nopatch.txt").exists() && new File(dataRoot, CRITICAL_FILE).exists()) {
                status(Lang.tr("TEST: bỏ qua cập nhật (nopatch.txt)", "TEST: skipping update (nopatch.txt)"));
                done();
                return;
            }
            File gocFile = new File(dataRoot, GOC_LM);
            File capFile = new File(dataRoot, CAPNHAT_LM);
            Map<String, String> applied = readAppliedHashes();

            status(Lang.tr("Đang kiểm tra cập nhật...", "Checking for updates..."));
            // The offline fallback needs both a non-empty applied record and the critical file on
            // disk.
            boolean canOffline = !applied.isEmpty() && new File(dataRoot, CRITICAL_FILE).exists();
            listTries = canOffline ? 2 : Integer.MAX_VALUE;
            listWait = canOffline ? 3_000 : Long.MAX_VALUE;
            ManifestResult goc;
            ManifestResult cap;
            try {
                // With no applied record, no If-Modified-Since is sent, so the server must return
                // the full base list. The update list is sent conditionally only when the base
                // list is unchanged. After a base change, both lists are read in full so they can
                // be merged.
                goc = fetchGoc(applied.isEmpty() ? null : readLine(gocFile));
                cap = fetchList(CAPNHAT_LIST, goc.notModified ? lmFor(readLine(capFile), CAPNHAT_LIST) : null, true);
            } catch (Exception e) {
                // Errors here get three different messages: offline use of existing data, the busy
                // message, or a generic network failure with the cause.
                if (!cancelled) {
                    if (canOffline) {
                        status(Lang.tr("Không kết nối được máy chủ — dùng dữ liệu đã tải", "Cannot connect to the server — using downloaded data"));
                        done();
                    } else if (e instanceof BusyException) {
                        fail(busyMsg());
                    } else {
                        fail(Lang.tr("Không tải được danh sách cập nhật từ máy chủ.\n", "Could not download the update list from the server.\n") + safeMsg(e)
                                + Lang.tr("\n\nKiểm tra mạng rồi thử lại.", "\n\nCheck your network and try again."));
                    }
                }
                return;
            }
            // A 304 for both lists means the data on disk already matches the last applied state.
            if (goc.notModified && cap.notModified) {
                status(Lang.tr("Đã là bản mới nhất", "Already up to date"));
                done();
                return;
            }
            boolean fresh = !goc.notModified;

            int goinenParts = 0;
            // The pack path is taken only when the base list changed and declares @zip parts. It
            // also resumes a pack run that already has finished parts. After it, applied is reread
            // because runGoiNen records every base entry as applied.
            if (!goc.notModified && !goc.parts.isEmpty()) {
                long[] m = missingBytes(goc.entries);
                if (goinenDangDo(goc.parts) || m[0] > m[1] * GOINEN_MIN) {
                    if (!runGoiNen(goc, m[0])) return;
                    goinenParts = goc.parts.size();
                    applied = readAppliedHashes();
                }
            }
            // Entries from the update list replace base entries with the same path.
            List<Entry> entries = goc.notModified ? cap.entries : merge(goc.entries, cap.entries);

            List<Entry> need = new ArrayList<>();
            long totalBytes = 0;
            for (Entry e : entries) {
                if (needDownload(e, applied)) {
                    need.add(e);
                    totalBytes += e.size;
                }
            }
            if (need.isEmpty()) {
                finish(fresh, goc, cap, entries);
                if (goinenParts > 0) writeHistory(0, 0, need, goinenParts);
                status(Lang.tr("Đã là bản mới nhất", "Already up to date"));
                done();
                return;
            }
            int total = need.size();
            // Counters are shared by both passes, so progress keeps rising through the retry pass
            // instead of starting again.
            AtomicInteger counter = new AtomicInteger(0);
            AtomicLong bytesDone = new AtomicLong(0);
            AtomicInteger missed = new AtomicInteger(0);

            ConcurrentLinkedQueue<Entry> retry = new ConcurrentLinkedQueue<>();
            status(Lang.tr("Đang tải dữ liệu game...", "Downloading game data..."));
            runPass(need, retry, counter, bytesDone, missed, total, totalBytes);
            // Files that failed in the first pass get exactly one more pass. That pass is skipped
            // after cancel or a busy give-up.
            if (!retry.isEmpty() && !cancelled && !busyGiveUp) {
                List<Entry> again = new ArrayList<>(retry);
                retry.clear();
                status(Lang.tr("Đang tải lại ", "Retrying ") + again.size() + Lang.tr(" tệp lỗi mạng...", " files that failed..."));
                runPass(again, retry, counter, bytesDone, missed, total, totalBytes);
            }
            if (cancelled) return;
            // finish() is not reached on failure, so the applied marker and the last-modified
            // files keep their earlier state and the next run compares again.
            if (!retry.isEmpty() && busyGiveUp) {
                fail(busyMsg() + Lang.tr("\nPhần đã tải được GIỮ LẠI, lần sau chỉ tải phần thiếu (còn ", "\nDownloaded files are KEPT, next time only the missing ones are fetched (") + retry.size() + Lang.tr(" tệp).", " files left)."));
                return;
            }
            if (!retry.isEmpty()) {
                fail(Lang.tr("Không tải được ", "Could not download ") + retry.size() + Lang.tr(" tệp (vd: ", " files (e.g. ") + retry.peek().path + ")"
                        + Lang.tr("\n\nKiểm tra mạng rồi thử lại — phần đã tải được GIỮ LẠI, lần sau chỉ tải phần thiếu.", "\n\nCheck your network and try again — downloaded files are KEPT, next time only the missing ones are fetched."));
                return;
            }
            // Files the server answered with 404 are counted in missed and do not block
            // completion.
            finish(fresh, goc, cap, entries);
            writeHistory(need.size(), missed.get(), need, goinenParts);
            status(missed.get() > 0
                    ? Lang.tr("Hoàn tất (bỏ qua ", "Done (skipped ") + missed.get() + Lang.tr(" tệp thiếu)", " missing files)")
                    : Lang.tr("Hoàn tất", "Done"));
            done();
        } catch (Exception e) {
            fail(Lang.tr("Lỗi cập nhật: ", "Update error: ") + safeMsg(e));
        }
    }

    /**
     * Downloads one pack part into dest, resuming from the existing file length with a Range
     * request. have tracks how many of this part's bytes are currently counted in bytesDone, so
     * every reset or deletion subtracts exactly that amount. It returns null on success or an
     * error message. Busy replies and the first MD5 mismatch do not use up any of the six
     * attempts.
     */
    private String downloadPart(Entry piece, File dest, AtomicLong bytesDone, long overallBytes, int partIndex, int partCount) {
        long have = dest.isFile() ? Math.min(dest.length(), piece.size) : 0;
        bytesDone.addAndGet(have);
        String err = null;
        boolean md5Retried = false;
        for (int a = 0; a < 6 && !cancelled; a++) {
            long len = dest.isFile() ? dest.length() : 0;
            // A file longer than the expected size cannot be a valid prefix, so it is discarded.
            if (len > piece.size) {
                dest.delete();
                len = 0;
            }
            // Brings bytesDone into line with the actual file length, which can change between
            // attempts.
            if (len != have) {
                bytesDone.addAndGet(len - have);
                have = len;
            }
            HttpURLConnection http = null;
            try {
                // A file already at full length skips the request and goes straight to the size
                // and MD5 checks.
                if (len < piece.size) {
                    waitTurn();
                    if (cancelled) return null;
                    http = (HttpURLConnection) new URL(baseUrl + encodePath(piece.path)).openConnection();
                    http.setConnectTimeout(CONN_TIMEOUT);
                    http.setReadTimeout(READ_TIMEOUT);
                    http.setInstanceFollowRedirects(true);
                    if (len > 0) http.setRequestProperty("Range", "bytes=" + len + "-");
                    int code = http.getResponseCode();
                    // A 404 is final and is not retried.
                    if (code == 404) return Lang.tr("máy chủ thiếu tệp ", "server is missing ") + piece.path;
                    // Only a 206 reply to a Range request is appended. A 200 carries the whole
                    // body, so the counters reset and the file is opened without append, which
                    // overwrites it.
                    boolean resume = (code == 206 && len > 0);
                    if (!(code == 200 || resume)) throw httpError(http, code);
                    if (!resume) {
                        bytesDone.addAndGet(-have);
                        have = 0;
                        len = 0;
                    }
                    busyOk();
                    try (InputStream in = http.getInputStream();
                         FileOutputStream out = new FileOutputStream(dest, resume)) {
                        byte[] buf = new byte[64 * 1024];
                        int rn;
                        long lastUi = bytesDone.get();
                        while ((rn = in.read(buf)) > 0) {
                            if (cancelled) return null;
                            out.write(buf, 0, rn);
                            have += rn;
                            long now = bytesDone.addAndGet(rn);
                            if (now - lastUi >= UI_BYTES_STEP) {
                                postProgress(partIndex, partCount, bytesDone, overallBytes, piece.path);
                                lastUi = now;
                            }
                        }
                    }
                }
                // A stream that ends early fails here. The next attempt then resumes from the new
                // length.
                if (dest.length() != piece.size) throw new IOException(Lang.tr("thiếu dữ liệu", "incomplete data"));
                String mh = md5Of(dest);
                if (mh == null || !mh.equalsIgnoreCase(piece.hash)) {
                    dest.delete();
                    bytesDone.addAndGet(-have);
                    if (md5Retried) {
                        return Lang.tr("dữ liệu tải về bị lỗi (sai MD5) ", "downloaded data is corrupted (MD5 mismatch) ") + piece.path;
                    }
                    // one fresh download after a bad checksum, not counted as an attempt
                    have = 0;
                    md5Retried = true;
                    a--;
                    continue;
                }
                return null;
            } catch (BusyException e) {
                onBusy(e, Long.MAX_VALUE);
                if (busyGiveUp) return busyMsg();
                a--;
            } catch (IOException e) {
                err = safeMsg(e);
                try {
                    Thread.sleep(1000L << Math.min(a, 4));
                } catch (InterruptedException ie) {
                }
            } finally {
                if (http != null) http.disconnect();
            }
        }
        return err != null ? err : Lang.tr("tải thất bại", "download failed");
    }

    /**
     * Downloads the zip parts one at a time, extracts each into dataRoot and records it in
     * done.txt. A run interrupted part-way can therefore continue with the remaining parts. It
     * returns false after posting a failure or on cancel.
     */
    private boolean runGoiNen(ManifestResult goc, long missing) throws IOException {
        List<Entry> parts = goc.parts;
        File buf = new File(dataRoot, GOINEN_DIR);
        File doneFile = new File(buf, "done.txt");
        Set<String> done = goinenDone(parts);
        // Starting fresh, the buffer directory is cleared except for files named like a current
        // part, so partial part downloads can still resume. done.txt is then rewritten with the id
        // of this part list.
        if (done.isEmpty()) {
            if (buf.exists()) {
                Set<String> keep = new HashSet<>();
                for (Entry p : parts) keep.add(new File(p.path).getName());
                File[] stale = buf.listFiles();
                if (stale != null) for (File f : stale) if (!keep.contains(f.getName())) f.delete();
            }
            buf.mkdirs();
            writeLine(doneFile, "id=" + packId(parts) + "\n");
        }
        long overall = 0;
        long largest = 0;
        long doneBytes = 0;
        for (Entry p : parts) {
            overall += p.size;
            if (p.size > largest) largest = p.size;
            if (done.contains(p.path)) doneBytes += p.size;
        }
        // Required space is the missing bytes plus the largest part plus 64 MiB. Missing 3 GiB
        // with a 1 GiB largest part gives 4362076160 bytes, shown as 4.1 GB. A reported free space
        // of 0 skips the check.
        long need = missing + largest + 64L * 1024 * 1024;
        long free = dataRoot.getUsableSpace();
        if (free > 0 && free < need) {
            fail(Lang.tr("Máy không đủ dung lượng trống để tải dữ liệu game.\nCần khoảng ", "Not enough free storage to download the game data.\nNeeds about ")
                    + mbText(need) + Lang.tr(", máy còn ", ", available ") + mbText(free)
                    + Lang.tr(".\n\nXoá bớt ứng dụng/ảnh rồi thử lại.", ".\n\nFree up some space and try again."));
            return false;
        }
        AtomicLong bytesDone = new AtomicLong(doneBytes);
        int count = parts.size();
        for (int i = 0; i < count; i++) {
            final Entry piece = parts.get(i);
            if (done.contains(piece.path)) continue;
            if (cancelled) return false;
            File dest = new File(buf, new File(piece.path).getName());
            String tag = " (" + (i + 1) + "/" + count + ")";
            status(Lang.tr("Đang tải dữ liệu gốc", "Downloading base data") + tag + "...");
            postProgress(i, count, bytesDone, overall, piece.path);
            String err = downloadPart(piece, dest, bytesDone, overall, i, count);
            if (cancelled) return false;
            if (err != null) {
                fail(Lang.tr("Không tải được dữ liệu gốc", "Could not download the base data") + tag + ":\n" + err
                        + Lang.tr("\n\nKiểm tra mạng rồi thử lại — phần đã tải được GIỮ LẠI, lần sau tải tiếp.", "\n\nCheck your network and try again — downloaded data is KEPT, next time it resumes."));
                return false;
            }
            status(Lang.tr("Đang giải nén dữ liệu", "Extracting data") + tag + "...");
            if (!extractZip(dest)) return false;
            // The part is recorded only after a successful extraction. An extraction that fails or
            // is interrupted therefore leaves it unrecorded, and it is done again next time.
            try (Writer w = new OutputStreamWriter(new FileOutputStream(doneFile, true), "UTF-8")) {
                w.write(piece.path + "\n");
            }
            dest.delete();
            postProgress(i + 1, count, bytesDone, overall, piece.path);
        }
        // Every base entry is recorded as applied with its listed hash. Deleting the buffer
        // directory also removes done.txt, so the next pack run starts over.
        writeApplied(goc.entries);
        File[] left = buf.listFiles();
        if (left != null) for (File f : left) f.delete();
        buf.delete();
        return true;
    }

    /**
     * Writes every file entry of the zip under dataRoot, replacing existing files. On any
     * exception it deletes the zip so the next attempt downloads it again, then posts a failure.
     * On cancel it returns false without a message.
     */
    private boolean extractZip(File zip) {
        byte[] buf = new byte[64 * 1024];
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip), buf.length), StandardCharsets.UTF_8)) {
            ZipEntry ze;
            while ((ze = in.getNextEntry()) != null) {
                if (cancelled) return false;
                String name = ze.getName().replace('\\', '/');
                // Directories, absolute names and names with a .. segment are skipped. For
                // example, a/../b becomes /a/../b/, which contains /../, so it is skipped and
                // output stays under dataRoot.
                if (ze.isDirectory() || name.isEmpty() || name.startsWith("/") || ("/" + name + "/").contains("/../")) continue;
                File out = new File(dataRoot, name);
                File dir = out.getParentFile();
                if (dir != null && !dir.exists()) dir.mkdirs();
                try (FileOutputStream os = new FileOutputStream(out)) {
                    int rn;
                    while ((rn = in.read(buf)) > 0) os.write(buf, 0, rn);
                }
            }
            return true;
        } catch (Exception e) {
            zip.delete();
            fail(Lang.tr("Lỗi giải nén dữ liệu: ", "Error extracting data: ") + safeMsg(e) + Lang.tr("\n\nKiểm tra dung lượng trống rồi thử lại.", "\n\nCheck free storage and try again."));
            return false;
        }
    }

    /**
     * Signals a 429 or 503 reply. retryMs is the server's requested wait in milliseconds, or 0
     * when none was given.
     */
    public static final class BusyException extends IOException {
        final long retryMs;

        public BusyException(int code, long retryMs) {
            super("HTTP " + code);
            this.retryMs = retryMs;
        }
    }

    /**
     * Retry-After is read either as seconds (120 becomes 120000 ms) or as an HTTP date. A date is
     * measured against the server's Date header, falling back to the local clock, and negative
     * results become 0.
     */
    private static IOException httpError(HttpURLConnection http, int code) {
        if (code != 429 && code != 503) return new IOException("HTTP " + code);
        String h = http.getHeaderField("Retry-After");
        long ms = 0;
        if (h != null) {
            try {
                ms = Long.parseLong(h.trim()) * 1000L;
            } catch (NumberFormatException nfe) {
                long at = http.getHeaderFieldDate("Retry-After", 0);
                if (at > 0) ms = at - http.getHeaderFieldDate("Date", System.currentTimeMillis());
            }
        }
        return new BusyException(code, Math.max(0, ms));
    }

    /**
     * Returns a connected GET only for a 200 reply, and the caller must disconnect it. A 404
     * becomes FileNotFoundException, which downloadOne and processEntry treat as a missing file.
     * Other codes go through httpError.
     */
    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(CONN_TIMEOUT);
        c.setReadTimeout(READ_TIMEOUT);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("Connection", "keep-alive");
        int code;
        try {
            c.connect();
            code = c.getResponseCode();
        } catch (IOException e) {
            // A failed connect or read releases the connection, as the error replies below do.
            c.disconnect();
            throw e;
        }
        if (code == 404) {
            c.disconnect();
            throw new FileNotFoundException(url);
        }
        if (code != 200) {
            IOException e = httpError(c, code);
            c.disconnect();
            throw e;
        }
        return c;
    }

    /**
     * Formats a byte count in units of 1024³ with one decimal, so 4362076160 becomes 4.1 GB.
     */
    private static String mbText(long b) {
        return String.format(Locale.US, "%.1f GB", b / (1024.0 * 1024 * 1024));
    }

    /**
     * Rewrites the applied marker from the lists just processed. After a base change, the map
     * starts empty, which drops paths no longer listed. Otherwise the old records are updated in
     * place.
     */
    private void finish(boolean fresh, ManifestResult goc, ManifestResult cap, List<Entry> entries) {
        Map<String, Entry> al = new LinkedHashMap<>();
        File af = new File(dataRoot, APPLIED_MARKER);
        if (af.exists()) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(af), "UTF-8"))) {
                String ln;
                while ((ln = br.readLine()) != null) {
                    Entry e = parseEntry(ln);
                    if (e != null) al.put(e.path, e);
                }
            } catch (Exception ignored) {
            }
        }
        Map<String, Entry> next = fresh ? new LinkedHashMap<>() : al;
        for (Entry e : entries) {
            Entry old = al.get(e.path);
            // An entry listed without a hash keeps the old recorded hash if its size is unchanged,
            // so later runs can still compare hashes.
            if (e.hash.isEmpty() && old != null && !old.hash.isEmpty() && old.size == e.size) next.put(e.path, old);
            else next.put(e.path, e);
        }
        writeApplied(next.values());
        // Values are stored as name|Last-Modified so that lmFor can check they belong to the same
        // list. The base value changes only when the base list was fetched in full.
        if (fresh) writeLine(new File(dataRoot, GOC_LM), goc.name + "|" + safe(goc.lastModified));
        writeLine(new File(dataRoot, CAPNHAT_LM), CAPNHAT_LIST + "|" + safe(cap.lastModified));
    }

    /**
     * Appends one line per run. It names the first six paths and counts the rest, so ten files
     * give six names followed by +4. Write errors are ignored.
     */
    private void writeHistory(int count, int missed, List<Entry> files, int goinenParts) {
        File hist = new File(dataRoot, HISTORY_MARKER);
        StringBuilder names = new StringBuilder();
        int show = Math.min(files.size(), 6);
        for (int i = 0; i < show; i++) {
            if (i > 0) names.append(", ");
            names.append(files.get(i).path);
        }
        if (files.size() > show) names.append(", +").append(files.size() - show).append(" tệp");
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String line = now + " | app v" + appVersion + " | "
                + (goinenParts > 0 ? "gói nền " + goinenParts + " mảnh + " : "")
                + "tải " + count + " tệp"
                + (missed > 0 ? " (bỏ qua " + missed + ")" : "")
                + " | " + names + "\n";
        try (Writer w = new OutputStreamWriter(new FileOutputStream(hist, true), "UTF-8")) {
            w.write(line);
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps path to recorded hash. The hash may be empty for entries listed without one. A missing
     * or unreadable marker gives an empty map, which the callers treat as a first install.
     */
    private Map<String, String> readAppliedHashes() {
        Map<String, String> map = new HashMap<>();
        File mark = new File(dataRoot, APPLIED_MARKER);
        if (!mark.exists()) return map;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(mark), "UTF-8"))) {
            String ln;
            while ((ln = br.readLine()) != null) {
                Entry e = parseEntry(ln);
                if (e != null) map.put(e.path, e.hash);
            }
        } catch (Exception ignored) {
        }
        return map;
    }

    private boolean goinenDangDo(List<Entry> goi) {
        return !goinenDone(goi).isEmpty();
    }

    /**
     * Returns the finished part paths, but only when the first line matches the id of the current
     * part list. A changed list yields an empty set, so stale progress is ignored.
     */
    private Set<String> goinenDone(List<Entry> goi) {
        Set<String> done = new HashSet<>();
        File dm = new File(new File(dataRoot, GOINEN_DIR), "done.txt");
        if (!dm.exists()) return done;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(dm), "UTF-8"))) {
            String first = br.readLine();
            if (first == null || !first.trim().equals("id=" + packId(goi))) return done;
            String ln;
            while ((ln = br.readLine()) != null) {
                ln = ln.trim();
                if (!ln.isEmpty()) done.add(ln);
            }
        } catch (Exception ignored) {
        }
        return done;
    }

    /**
     * The id is the uppercase hex MD5 of the upper-cased part hashes joined in order, so
     * reordering the parts changes it. If MD5 is unavailable, the hex of String.hashCode is used
     * instead.
     */
    private static String packId(List<Entry> goi) {
        StringBuilder sb = new StringBuilder();
        for (Entry e : goi) sb.append(e.hash.toUpperCase(Locale.US)).append(',');
        try {
            MessageDigest d = MessageDigest.getInstance("MD5");
            StringBuilder hex = new StringBuilder(32);
            for (byte by : d.digest(sb.toString().getBytes("UTF-8")))
                hex.append(String.format("%02X", by & 0xff));
            return hex.toString();
        } catch (Exception e) {
            return Integer.toHexString(sb.toString().hashCode());
        }
    }

    /**
     * A missing file or a size mismatch always needs a download. A record with an empty hash is
     * checked against the disk MD5, and a differing recorded hash forces a download. With no
     * record while other records exist, the file is treated as new. On a first install, a
     * correctly sized file is kept unless it is the critical file or an update-list entry whose
     * disk MD5 differs.
     */
    private boolean needDownload(Entry remote, Map<String, String> appliedHash) {
        File f = new File(dataRoot, remote.path);
        if (!f.exists() || f.length() != remote.size) return true;
        String recorded = appliedHash.get(remote.path);
        if (recorded != null && recorded.isEmpty() && remote.hash != null && !remote.hash.isEmpty()) {
            String disk = md5Of(f);
            return disk == null || !disk.equalsIgnoreCase(remote.hash);
        }
        if (recorded != null && remote.hash != null && !remote.hash.isEmpty() && !recorded.equalsIgnoreCase(remote.hash)) return true;
        if (recorded == null) {
            if (!appliedHash.isEmpty()) return true;
            if (remote.path.equalsIgnoreCase(CRITICAL_FILE)) return true;
            if (remote.capNhat && remote.hash != null && !remote.hash.isEmpty()) {
                String disk = md5Of(f);
                return disk == null || !disk.equalsIgnoreCase(remote.hash);
            }
        }
        return false;
    }

    /**
     * LinkedHashMap keeps a base entry's position when the update list replaces it, and adds new
     * update paths at the end.
     */
    private static List<Entry> merge(List<Entry> goc, List<Entry> cap) {
        Map<String, Entry> m = new LinkedHashMap<>();
        for (Entry e : goc) m.put(e.path, e);
        for (Entry e : cap) m.put(e.path, e);
        return new ArrayList<>(m.values());
    }

    /**
     * Returns {missing bytes, total bytes}. A file counts as missing when it is absent, not a
     * regular file, or the wrong size.
     */
    private long[] missingBytes(List<Entry> entries) {
        long need = 0;
        long total = 0;
        for (Entry e : entries) {
            total += e.size;
            File f = new File(dataRoot, e.path);
            if (!f.isFile() || f.length() != e.size) need += e.size;
        }
        return new long[]{need, total};
    }

    /**
     * Uppercase hex digest of the file's contents. Any error returns null, which callers treat as
     * a mismatch.
     */
    private static String md5Of(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest d = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) d.update(buf, 0, n);
            StringBuilder sb = new StringBuilder(32);
            for (byte b : d.digest()) sb.append(String.format("%02X", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the trimmed first line, or null when the file is absent, empty or unreadable.
     */
    private static String readLine(File f) {
        if (!f.exists()) return null;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            String ln = br.readLine();
            return ln == null ? null : ln.trim();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overwrites the file. A null or empty value is skipped, which leaves the previous content in
     * place.
     */
    private static void writeLine(File f, String value) {
        if (value == null || value.isEmpty()) return;
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8")) {
            w.write(value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the value after name| only when the stored prefix matches name, ignoring case. The
     * limit of 2 lets the value itself contain |. Anything else returns null, which means no
     * If-Modified-Since is sent.
     */
    private static String lmFor(String saved, String name) {
        if (saved == null) return null;
        String[] p = saved.split("\\|", 2);
        if (p.length != 2 || !p[0].trim().equalsIgnoreCase(name)) return null;
        return p[1].trim();
    }

    /**
     * Overwrites the marker with one path|size|hash line per entry. parseEntry reads the same
     * format back.
     */
    private void writeApplied(Collection<Entry> entries) {
        File f = new File(dataRoot, APPLIED_MARKER);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8")) {
            for (Entry e : entries) w.write(e.path + "|" + e.size + "|" + safe(e.hash) + "\n");
        } catch (Exception ignored) {
        }
    }

    /**
     * Based on nanoTime, so pauses are not affected by changes to the device clock.
     */
    private static long nowMs() {
        return System.nanoTime() / 1_000_000L;
    }

    /**
     * bytesDone is read when the posted task runs on the main thread, so it can be larger than at
     * the time of posting.
     */
    private void postProgress(int done, int total, AtomicLong bytesDone, long bytesTotal, String currentFile) {
        ui.post(() -> listener.onProgress(done, total, bytesDone.get(), bytesTotal, currentFile));
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }

    private void done() {
        ui.post(new ListenerTask(listener, 3));
    }

    /**
     * Remembered so onBusy can put this text back after its countdown.
     */
    private void status(String msg) {
        lastStatus = msg;
        showStatus(msg);
    }

    private void fail(String msg) {
        ui.post(new PatchTask(this, msg, 0));
    }

    /**
     * Appends up to three distinct cause messages not already included. It adds a date/time hint
     * when certificate-validity text appears or ClockTolerantTrust.clockWrongSeen is set.
     */
    private static String safeMsg(Throwable e) {
        String msg = e.getMessage();
        if (msg == null || msg.isEmpty()) msg = e.getClass().getSimpleName();
        Throwable c = e.getCause();
        for (int i = 0; c != null && c != e && i < 3; i++) {
            String cm = c.getMessage();
            if (cm != null && !cm.isEmpty() && !msg.contains(cm)) msg = msg + "\n(" + cm + ")";
            e = c;
            c = e.getCause();
        }
        if (ClockTolerantTrust.clockWrongSeen || msg.contains("not valid until") || msg.contains("expired"))
            msg += Lang.tr("\nNgày giờ trên máy có thể đang sai: bật Cài đặt > Ngày & giờ > Tự động.", "\nYour device date/time may be wrong: enable Settings > Date & time > Automatic.");
        return msg;
    }

    /**
     * Fallback for when renaming the part file fails.
     */
    private static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /**
     * Downloads one listed file into a .part file and moves it into place only when complete, so
     * an interrupted transfer never replaces a good file. IOExceptions are retried up to RETRIES
     * times with waits of 0.5, 1 and 1.5 s. Busy rounds do not count toward these, up to
     * BUSY_FILE_MAX.
     */
    private void downloadOne(Entry e, AtomicLong bytesDone, long bytesTotal,
                             AtomicInteger counter, int total) throws IOException {
        File dest = new File(dataRoot, e.path);
        File dir = dest.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        File part = new File(dest.getAbsolutePath() + ".part");
        IOException last = null;
        int busyRounds = 0;
        for (int a = 0; a < RETRIES; a++) {
            waitTurn();
            if (cancelled) return;
            // After a give-up the file is failed at once, so processEntry puts it in the retry
            // queue.
            if (busyGiveUp) throw new BusyException(429, 0);
            long written = 0;
            HttpURLConnection conn = null;
            try {
                conn = open(baseUrl + encodePath(e.path));
                busyOk();
                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    long lastUi = 0;
                    while ((n = in.read(buf)) > 0) {
                        // On cancel, this attempt's bytes are taken back out of the shared total.
                        if (cancelled) {
                            bytesDone.addAndGet(-written);
                            return;
                        }
                        out.write(buf, 0, n);
                        written += n;
                        long now = bytesDone.addAndGet(n);
                        if (now - lastUi >= UI_BYTES_STEP) {
                            postProgress(counter.get(), total, bytesDone, bytesTotal, e.path);
                            lastUi = now;
                        }
                    }
                }
                // The old file is removed first so the rename does not meet an existing target. If
                // the rename still fails, the contents are copied instead.
                if (dest.exists()) dest.delete();
                if (!part.renameTo(dest)) {
                    copyFile(part, dest);
                    part.delete();
                }
                return;
            } catch (FileNotFoundException missing) {
                bytesDone.addAndGet(-written);
                part.delete();
                busyOk();
                // open() throws a 404 before conn is set, and it reaches processEntry, which counts
                // the file as missed. With conn set, the local part file could not be made: that
                // waits for the retry pass like any other failure.
                if (conn != null) throw new IOException(missing.getMessage(), missing);
                throw missing;
            } catch (BusyException b) {
                bytesDone.addAndGet(-written);
                part.delete();
                onBusy(b, Long.MAX_VALUE);
                // The BusyException is rethrown after a give-up or 30 busy rounds on this file.
                if (busyGiveUp || ++busyRounds >= BUSY_FILE_MAX) throw b;
                a--;
            } catch (IOException ioe) {
                last = ioe;
                bytesDone.addAndGet(-written);
                part.delete();
                try {
                    Thread.sleep(500L * (a + 1));
                } catch (InterruptedException ie) {
                }
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        throw last != null ? last : new IOException(Lang.tr("tải thất bại", "download failed"));
    }

    /**
     * Success increments the file counter. A 404 counts as missed and adds the file's size to
     * bytesDone, so the byte total still reaches its end. Any other failure queues the entry for
     * the retry pass.
     */
    private void processEntry(Entry e, AtomicLong bytesDone, long bytesTotal,
                              AtomicInteger counter, int total,
                              AtomicInteger missed, Queue<Entry> retry) {
        if (cancelled) return;
        try {
            downloadOne(e, bytesDone, bytesTotal, counter, total);
            postProgress(counter.incrementAndGet(), total, bytesDone, bytesTotal, e.path);
        } catch (FileNotFoundException gone) {
            missed.incrementAndGet();
            bytesDone.addAndGet(e.size);
            postProgress(counter.incrementAndGet(), total, bytesDone, bytesTotal, e.path);
        } catch (Exception fail) {
            retry.add(e);
        }
    }

    /**
     * A new pool of THREADS workers runs each pass. The call blocks until every task has finished
     * or six hours have passed.
     */
    private void runPass(List<Entry> items, Queue<Entry> retry,
                         AtomicInteger counter, AtomicLong bytesDone, AtomicInteger missed,
                         int total, long bytesTotal) throws InterruptedException {
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        for (Entry e : items)
            pool.execute(() -> processEntry(e, bytesDone, bytesTotal, counter, total, missed, retry));
        pool.shutdown();
        pool.awaitTermination(6, TimeUnit.HOURS);
    }

    public static final class ManifestResult {
        final List<Entry> entries = new ArrayList<>();
        final List<Entry> parts = new ArrayList<>();
        String lastModified = null;
        boolean notModified = false;
        String name = null;
    }

    private ManifestResult fetchGoc(String savedLm) throws IOException {
        return fetchList(GOC_LIST, lmFor(savedLm, GOC_LIST), false);
    }

    /**
     * Retries only busy replies, up to listTries rounds. With listTries 2, the first busy reply
     * waits at most listWait and the second is thrown. Other IOExceptions propagate at once.
     */
    private ManifestResult fetchList(String name, String ifModifiedSince, boolean optional) throws IOException {
        int round = 0;
        while (true) {
            waitTurn();
            if (cancelled) throw new IOException("cancelled");
            try {
                ManifestResult r = fetchListOnce(name, ifModifiedSince, optional);
                busyOk();
                return r;
            } catch (BusyException e) {
                if (++round >= listTries) throw e;
                onBusy(e, listWait);
                if (busyGiveUp) throw e;
            }
        }
    }

    /**
     * A 304 gives an empty result marked as not modified. A 404 is tolerated only for the optional
     * list, and any other non-200 reply is thrown. A required list with no file entries is an
     * error.
     */
    private ManifestResult fetchListOnce(String name, String ifModifiedSince, boolean optional) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + name).openConnection();
        c.setConnectTimeout(CONN_TIMEOUT);
        c.setReadTimeout(READ_TIMEOUT);
        c.setInstanceFollowRedirects(true);
        if (ifModifiedSince != null && !ifModifiedSince.isEmpty())
            c.setRequestProperty("If-Modified-Since", ifModifiedSince);
        try {
            c.connect();
            int code = c.getResponseCode();
            ManifestResult r = new ManifestResult();
            r.name = name;
            if (code == 304) {
                r.notModified = true;
                return r;
            }
            if (code == 404) {
                if (optional) return r;
                throw new FileNotFoundException(name);
            }
            if (code != 200) throw httpError(c, code);
            r.lastModified = c.getHeaderField("Last-Modified");
            boolean capList = CAPNHAT_LIST.equals(name);
            try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                String ln;
                while ((ln = br.readLine()) != null) {
                    String t = ln.trim();
                    // An @zip| line is a pack part. It is kept only if it has a hash, because
                    // packId and the MD5 check need one.
                    if (t.startsWith("@zip|")) {
                        Entry p = parseEntry(t.substring(5));
                        if (p != null && !p.hash.isEmpty()) r.parts.add(p);
                        continue;
                    }
                    Entry e = parseEntry(t);
                    if (e != null) {
                        e.capNhat = capList;
                        r.entries.add(e);
                    }
                }
            }
            if (r.entries.isEmpty() && !optional) throw new IOException(name + Lang.tr(" rỗng", " is empty"));
            return r;
        } finally {
            c.disconnect();
        }
    }

    /**
     * Parses path|size|hash, where the hash is optional. Comments starting with # or @, malformed
     * lines and paths with .. segments give null. For example, /data/x.bin|1024|ABC becomes path
     * data/x.bin, size 1024, hash ABC.
     */
    private static Entry parseEntry(String line) {
        if (line == null) return null;
        line = line.trim();
        if (line.isEmpty() || line.charAt(0) == '#' || line.charAt(0) == '@') return null;
        String[] parts = line.split("\\|");
        if (parts.length < 2) return null;
        String path = parts[0].trim().replace('\\', '/');
        while (path.startsWith("/")) path = path.substring(1);
        if (path.isEmpty() || ("/" + path + "/").contains("/../")) return null;
        long size;
        try {
            size = Long.parseLong(parts[1].trim());
        } catch (NumberFormatException nfe) {
            return null;
        }
        String hash = parts.length >= 3 ? parts[2].trim() : "";
        return new Entry(path, size, hash);
    }

    /**
     * capNhat is set for entries read from the update list. needDownload uses it to check the disk
     * MD5 on a first install.
     */
    public static final class Entry {
        boolean capNhat = false;
        final String path;
        final long size;
        final String hash;

        public Entry(String path, long size, String hash) {
            this.path = path;
            this.size = size;
            this.hash = hash;
        }
    }

    /**
     * Percent-encodes each segment with Uri.encode and keeps the slashes, so maps/lv 1.dat becomes
     * maps/lv%201.dat.
     */
    private static String encodePath(String p) {
        StringBuilder sb = new StringBuilder();
        for (String seg : p.split("/")) {
            if (sb.length() > 0) sb.append('/');
            sb.append(Uri.encode(seg));
        }
        return sb.toString();
    }
}
