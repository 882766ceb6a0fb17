/*
 * Drives the version check (appver.txt) and the data patch against the loopback Host. The data
 * patch reads filelist.txt and update.txt and fetches zip parts under goinen/. Each test asserts
 * what the screen shows, which files land in the data dir and which requests the host saw. Failure
 * cases queue one-off replies with then(), such as 500s or a Retry-After, before start(). Status
 * texts are compared in their Vietnamese form.
 */
package net.lorvevex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PatchTest extends Harness {
    /**
     * Small contents, so each one's filelist line can come from line().
     */
    static final byte[] MAIN = bytes("main data"), A = bytes("aaaa"), B = bytes("bbbb");

    /** A host whose filelist.txt lists mu.main and Data/a.txt, both served. */
    Host lists() throws Exception {
        // Each line carries the file's real size and MD5, so both entries pass the checks.
        return host().file("mu.main", MAIN).file("Data/a.txt", A)
                .file("filelist.txt", line("mu.main", MAIN) + line("Data/a.txt", A));
    }

    /**
     * The arguments alternate between an entry name and its text, building an in-memory zip.
     */
    static byte[] zip(String... nameAndText) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (int i = 0; i < nameAndText.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameAndText[i]));
                z.write(bytes(nameAndText[i + 1]));
            }
        }
        return b.toByteArray();
    }

    void untilLaunched() { until("launch", this::launched); }

    @Test
    public void newerMandatoryVersionOffersApkOfDeviceAbi() throws Exception {
        // arm64-v8a comes first, so it is the device's preferred ABI.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a", "armeabi-v7a"});
        // Version, APK path and forced flag are the first, second and fourth fields, and a fifth
        // field names an ABI; the "#" line is skipped. All three offers are forced.
        host().file("appver.txt", "# newest first\n200|any.apk|-1|1\n200|v7.apk|-1|1|armeabi-v7a\n200|new build.apk|-1|1|arm64-v8a\n");
        start();
        until("offer", () -> action() != null);
        assertEquals("Đã có phiên bản mới (v200)", status());
        assertTrue(detail(), detail().startsWith("Bắt buộc cập nhật để vào game.\n"));
        assertEquals("Tải bản mới", action());
        assertEquals(null, button("skipBtn"));
        button("actionBtn").performClick();
        // The arm64-v8a line wins over the line without an ABI and over the v7 line. Its relative
        // path is resolved against the host URL, with the space encoded as %20.
        assertEquals(host.url() + "new%20build.apk", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void optionalVersionOffersLaterAndRunnableAbi() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a", "armeabi-v7a"});
        // x86 is not among the supported ABIS, so the armeabi-v7a line is chosen, and its absolute
        // URL is opened unchanged.
        lists().file("appver.txt", "200|x86.apk|-1|0|x86\n200|https://cdn.example/v7.apk|-1|0|armeabi-v7a\n");
        start();
        until("offer", () -> action() != null);
        assertFalse(detail(), detail().contains("Bắt buộc"));
        button("actionBtn").performClick();
        assertEquals("https://cdn.example/v7.apk", shadowOf(app).getNextStartedActivity().getDataString());
        // An optional offer shows "Để sau". Clicking it goes on to the data patch and then the
        // game, and the button is hidden afterwards.
        assertEquals("Để sau", button("skipBtn").getText().toString());
        button("skipBtn").performClick();
        untilLaunched();
        assertFalse(button("skipBtn").isShown());
    }

    @Test
    public void missingOlderOrUnreadableAppverGoesOnToDataPatch() throws Exception {
        lists();
        // null means no appver.txt at all (a 404); 104 is the case this test treats as older;
        // "v200" is not a number. Each case must still fetch filelist.txt exactly once more and
        // launch.
        for (String appver : new String[]{null, "104|old.apk|-1|1\n", "v200|new.apk|-1|1\n"}) {
            if (appver != null) host.file("appver.txt", appver);
            long lists = host.count("filelist.txt");
            start();
            untilLaunched();
            assertEquals(lists + 1, host.count("filelist.txt"));
        }
    }

    @Test
    public void newerVersionWithoutApkPathShowsErrorAndSkipPatches() throws Exception {
        // A newer version with no APK path.
        lists().file("appver.txt", "200\n");
        start();
        until("error", () -> action() != null);
        assertEquals("appver.txt thiếu đường dẫn APK", status());
        assertEquals("Bỏ qua", action());
        button("actionBtn").performClick();
        untilLaunched();
    }

    @Test
    public void firstRunDownloadsEverythingAndLaterRunIsUpToDate() throws Exception {
        lists();
        start();
        untilLaunched();
        assertEquals("Hoàn tất", status());
        // The few bytes round to 0.0 MB, and the decimal sign depends on the locale, hence [.,].
        assertTrue(detail(), detail().matches("\\d/2 tệp · \\d+%   \\(0[.,]0 MB / 0[.,]0 MB\\)"));
        assertEquals("aaaa", read("Data/a.txt"));
        // The applied list is the filelist as fetched. .goc_lm keeps the list's name and
        // Last-Modified for the next start.
        assertEquals(line("mu.main", MAIN) + line("Data/a.txt", A), read(".filelist_applied.txt"));
        assertEquals("filelist.txt|" + Host.LAST_MODIFIED, read(".goc_lm"));

        start();
        untilLaunched();
        // The second start reports the data as current, and mu.main was requested only once across
        // both runs.
        assertEquals("Đã là bản mới nhất", status());
        assertEquals(1, host.count("mu.main"));
    }

    @Test
    public void updateListReplacesFilelistEntry() throws Exception {
        byte[] fresh = bytes("new a");
        // update.txt lists a newer Data/a.txt, and its line replaces the filelist's line in the
        // applied list.
        lists().file("Data/a.txt", fresh).file("update.txt", line("Data/a.txt", fresh));
        start();
        untilLaunched();
        assertEquals("new a", read("Data/a.txt"));
        assertTrue(read(".filelist_applied.txt").contains(line("Data/a.txt", fresh)));
    }

    @Test
    public void fileMissingOnHostIsSkippedAndCounted() throws Exception {
        lists().file("filelist.txt", line("mu.main", MAIN) + line("Data/gone.txt", A));
        start();
        untilLaunched();
        // A file the host answers with 404 does not stop the patch; the status counts it as
        // skipped.
        assertEquals("Hoàn tất (bỏ qua 1 tệp thiếu)", status());
    }

    @Test
    public void failedDownloadIsRetriedInSecondPass() throws Exception {
        lists();
        // Three 500s and then the real file, for four requests to Data/a.txt in all.
        for (int i = 0; i < 3; i++) host.then("Data/a.txt", Host.code(500, null));
        start();
        untilLaunched();
        assertEquals("aaaa", read("Data/a.txt"));
        assertEquals(4, host.count("Data/a.txt"));
    }

    @Test
    public void filesThatStillFailShowRetryWhichPatchesAgain() throws Exception {
        lists();
        // Six 500s make the patch end with an error. The Retry click runs the patch again, and the
        // seventh request gets the file.
        for (int i = 0; i < 6; i++) host.then("Data/a.txt", Host.code(500, null));
        start();
        until("error", () -> action() != null);
        assertTrue(status(), status().startsWith("Không tải được 1 tệp (vd: Data/a.txt)"));
        assertEquals("Thử lại", action());
        button("actionBtn").performClick();
        untilLaunched();
    }

    @Test
    public void busyHostShowsCountdownAndRetries() throws Exception {
        // A single 503 asks to wait 1 s; the app counts down on screen and then fetches the list
        // again.
        lists().then("filelist.txt", Host.code(503, "1"));
        start();
        until("countdown", () -> status().matches("Máy chủ đang bận, tự thử lại sau \\d giây..."));
        untilLaunched();
    }

    @Test
    public void busyHostAskingOverTwoMinutesGivesUp() throws Exception {
        // A wait of 121 s is more than two minutes, so the app gives up with one request only.
        lists().then("filelist.txt", Host.code(429, "121"));
        start();
        until("error", () -> action() != null);
        assertTrue(status(), status().startsWith("Máy chủ đang giới hạn lượt tải"));
        assertEquals(1, host.count("filelist.txt"));
    }

    @Test
    public void unreachableHostGoesOnWithAppliedData() throws Exception {
        // An applied list and mu.main are already present; nothing answers on port 1, so the app
        // goes on with that data.
        put(".filelist_applied.txt", "mu.main|9|\n");
        put("mu.main", "main data");
        put("test_update_url.txt", "http://127.0.0.1:1/");   // nothing listens there
        start();
        untilLaunched();
        assertEquals("Không kết nối được máy chủ — dùng dữ liệu đã tải", status());
    }

    @Test
    public void zipPartResumesWithRangeThenIsCheckedAndExtracted() throws Exception {
        byte[] part = zip("Data/a.txt", "aaaa", "Data/b.txt", "bbbb");
        host().file("mu.main", MAIN).file("goinen/p1.zip", part).file("filelist.txt",
                line("mu.main", MAIN) + line("Data/a.txt", A) + line("Data/b.txt", B) + "@zip|" + line("goinen/p1.zip", part));
        // Only the first half of the part is left, as a cut-off run would leave it.
        int half = part.length / 2;
        File partial = new File(data(), ".goinen/p1.zip");   // left by an earlier, cut-off run
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), Arrays.copyOf(part, half));
        start();
        untilLaunched();
        // The fourth request asks only for the rest, from byte half onwards, which Host answers
        // with a 206.
        assertEquals(Arrays.asList("goinen/p1.zip bytes=" + half + "-"), host.requests.subList(3, 4));
        assertEquals("bbbb", read("Data/b.txt"));
        // The Data files come out of the zip, none is fetched on its own, and .goinen is removed
        // after extraction.
        assertEquals(0, host.count("Data/"));
        assertFalse(partial.getParentFile().exists());
    }

    @Test
    public void finishedZipPartsAreRecordedAndNotFetchedAgain() throws Exception {
        byte[] p1 = zip("Data/a.txt", "aaaa"), p2 = zip("Data/b.txt", "bbbb");
        host().file("mu.main", MAIN).file("goinen/p1.zip", p1).file("filelist.txt", line("mu.main", MAIN)
                + line("Data/a.txt", A) + line("Data/b.txt", B) + "@zip|" + line("goinen/p1.zip", p1) + "@zip|" + line("goinen/p2.zip", p2));
        start();
        until("error", () -> action() != null);
        // p2 gets a 404, and the first paragraph of the status names it as part 2 of 2.
        assertEquals("Không tải được dữ liệu gốc (2/2):\nmáy chủ thiếu tệp goinen/p2.zip", status().split("\n\n")[0]);
        // done.txt already lists p1 as finished when the failure shows.
        assertTrue(read(".goinen/done.txt").endsWith("\ngoinen/p1.zip\n"));
        host.file("goinen/p2.zip", p2);
        button("actionBtn").performClick();
        untilLaunched();
        // The retry fetches only p2; p1 is still at one request.
        assertEquals(1, host.count("goinen/p1.zip"));
        assertEquals("bbbb", read("Data/b.txt"));
    }

    @Test
    public void zipPartWithBadMd5IsFetchedOnceMoreThenFails() throws Exception {
        byte[] part = zip("Data/a.txt", "aaaa"), bad = part.clone();
        // Flipping the lowest bit of the last byte makes its MD5 differ from the one in the
        // filelist line.
        bad[bad.length - 1] ^= 1;
        host().file("goinen/p1.zip", bad).file("filelist.txt", line("Data/a.txt", A) + "@zip|" + line("goinen/p1.zip", part));
        start();
        until("error", () -> action() != null);
        assertTrue(status(), status().contains("dữ liệu tải về bị lỗi (sai MD5) goinen/p1.zip"));
        // The bad part is fetched twice before the error shows.
        assertEquals(2, host.count("goinen/p1.zip"));
    }

    @Test
    public void tooLittleFreeSpaceStopsWithStorageMessage() throws Exception {
        // 2^50 is 1,125,899,906,842,624 bytes per entry, so the free-space check fails.
        long huge = 1L << 50;
        host().file("filelist.txt", "mu.main|" + huge + "|ab\n@zip|goinen/p1.zip|" + huge + "|cd\n");
        start();
        until("error", () -> action() != null);
        assertTrue(status(), status().startsWith("Máy không đủ dung lượng trống để tải dữ liệu game."));
        // The space check stops the patch before any part is requested.
        assertEquals(0, host.count("goinen/"));
    }

    @Test
    public void testUpdateUrlIsTakenOnlyForLoopback() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // appver.txt is held open, so the app's own check stays waiting while the test calls
        // updateUrl directly.
        host().then("appver.txt", Host.hold(gate));
        start();
        String[][] cases = {
                {"http://localhost:8080", "http://localhost:8080/"},
                {"http://127.0.0.1:9/mu/", "http://127.0.0.1:9/mu/"},
                {"https://127.0.0.1:9/", "https://updates.example/update/mobile/"},
                {"http://192.0.2.7:80/", "https://updates.example/update/mobile/"},
        };
        for (String[] c : cases) {
            put("test_update_url.txt", c[0] + "\n");
            assertEquals(c[1], ReflectionHelpers.callInstanceMethod(app, "updateUrl"));
        }
        // Opening the gate lets the held handler answer 404 and its thread end.
        gate.countDown();
    }
}
