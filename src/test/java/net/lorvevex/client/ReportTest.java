/*
 * Tests, under Robolectric, the crash log and the report shared from it, the long-press menus on
 * the detail and status lines, the language read from Data/lang.ini, and the trust manager
 * installed for HTTPS. Each test starts the app through startProcess, which resets CrashLog's
 * per-process state and holds the host's answer for appver.txt on a latch, so the screen stays in
 * its version check. After each test, release opens that latch and clears the static
 * clockWrongSeen flag, so that one test's certificate check cannot affect the next. Dialogs are
 * read as the latest one Robolectric recorded, and sent() unwraps the chooser that Send starts.
 */
package net.lorvevex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ReportTest extends Harness {
    /**
     * Holds the appver.txt request open; counted down in release, or earlier by a test that wants
     * the version check to finish.
     */
    private final CountDownLatch gate = new CountDownLatch(1);

    /** Starts the app in a new process, its version check held so that nothing else moves. */
    void startProcess() throws Exception {
        // A new process: CrashLog installs itself again, as it does once per process.
        ReflectionHelpers.setStaticField(CrashLog.class, "installed", false);
        // Drops the handler that the previous start set, as a fresh process would have none.
        Thread.setDefaultUncaughtExceptionHandler(null);
        host().then("appver.txt", Host.hold(gate));
        start();
    }

    @After
    public void release() {
        gate.countDown();
        ClockTolerantTrust.clockWrongSeen = false;
    }

    AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    /** The report that Send shares, from the chooser it opens. */
    Intent sent() {
        shadowOf(Looper.getMainLooper()).idle();   // the dialog runs its button's listener on the looper
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The subject carries the device model, so the expected text is built from Build.MODEL
        // rather than fixed.
        assertEquals("Bao loi Luc Dia Huyen Thoai - " + Build.MODEL, share.getStringExtra(Intent.EXTRA_SUBJECT));
        return share;
    }

    void crash() throws InterruptedException {
        // The exception is uncaught, so it goes to the default handler CrashLog installed; that
        // handler runs on the dying thread, so join returns only after the crash is logged.
        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); }, "game-thread");
        t.start();
        t.join();
    }

    @Test
    public void crashIsLoggedAndOfferedOnceAtNextStart() throws Exception {
        startProcess();
        assertNull(dialog());
        crash();
        String log = read("crash_log.txt");
        // The log holds a session header and the onCreate line from startup, as well as the crash
        // itself.
        assertTrue(log.contains("========== PHIEN MOI") && log.contains("onCreate\n"));
        assertTrue(log, log.contains("===== CRASH JAVA =====\nthread: game-thread\njava.lang.IllegalStateException: boom"));

        // The next start finds the logged crash and offers to send it.
        startProcess();
        AlertDialog offer = dialog();
        assertEquals("Lần trước game bị lỗi", shadowOf(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String text = sent().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("BAO LOI THIEN DE\napp     : 5.0.5 (code 105)\ndevice  : "));
        assertTrue(text.contains("java.lang.IllegalStateException: boom"));

        startProcess();   // the same crash is not offered again
        // The latest dialog is still the earlier offer, meaning no new dialog was shown.
        assertEquals(offer, dialog());

        crash();          // a later crash is
        startProcess();
        AlertDialog again = dialog();
        // A crash logged after the offer makes the next start show a new dialog.
        assertNotSame(offer, again);
        // The negative button dismisses the offer without starting any share activity.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void longPressOnDetailLineSendsReport() throws Exception {
        startProcess();
        app.detailText.performLongClick();
        AlertDialog ask = dialog();
        assertEquals("Gửi báo lỗi", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String text = sent().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("BAO LOI THIEN DE\n") && text.contains("onCreate\n"));
    }

    /** Long-presses the status line and picks choice in the renderer picker. */
    String pickRenderer(int choice) {
        app.statusText.performLongClick();
        AlertDialog picker = dialog();
        String title = shadowOf(picker).getTitle().toString();
        shadowOf(picker).clickOnItem(choice);
        // Picking an item opens a confirmation dialog whose title names the chosen item.
        assertEquals("Đã đặt: " + picker.getListView().getAdapter().getItem(choice), shadowOf(dialog()).getTitle().toString());
        return title;
    }

    @Test
    public void rendererPickerWritesChoiceToBgfxTxt() throws Exception {
        startProcess();
        File bgfx = new File(data(), "bgfx.txt");
        // The title shows the setting in force before the pick: with no bgfx.txt it reads auto;
        // picking 1 writes vk, 2 writes gles, and 0 deletes the file.
        assertEquals("Chế độ đồ hoạ — đang: tự chọn", pickRenderer(1));
        assertEquals("vk", read("bgfx.txt"));
        assertEquals("Chế độ đồ hoạ — đang: Vulkan", pickRenderer(2));
        assertEquals("gles", read("bgfx.txt"));
        assertEquals("Chế độ đồ hoạ — đang: GLES", pickRenderer(0));
        assertFalse(bgfx.exists());
    }

    @Test
    public void languageOneInLangIniSelectsEnglish() throws Exception {
        // Spaces around the equals sign and a leading comment line still give Language 1, which is
        // English; Language=2 gives Vietnamese.
        put("Data/lang.ini", "; language\nLanguage = 1\n");
        startProcess();
        assertEquals("Checking version...", status());
        put("Data/lang.ini", "Language=2\n");
        startProcess();
        assertEquals("Đang kiểm tra phiên bản...", status());
    }

    /**
     * Loads one PEM certificate from test resources as a one-element chain.
     */
    static X509Certificate[] chain(String resource) throws Exception {
        try (InputStream in = ReportTest.class.getResourceAsStream("/" + resource)) {
            return new X509Certificate[]{(X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in)};
        }
    }

    /** The trust manager that install() puts in place, over the stock one. */
    X509TrustManager[] trust() throws Exception {
        // A null KeyStore makes the factory use the platform's default trust store.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        X509TrustManager stock = (X509TrustManager) tmf.getTrustManagers()[0];
        // Index 0 is the stock manager and index 1 is ClockTolerantTrust wrapping it, built
        // reflectively with the app as its Context.
        return new X509TrustManager[]{stock, ReflectionHelpers.callConstructor(ClockTolerantTrust.class,
                ClassParameter.from(android.content.Context.class, app), ClassParameter.from(X509TrustManager.class, stock))};
    }

    @Test
    public void chainExpiredOnlyByDeviceClockIsAcceptedAndErrorsHintAtDate() throws Exception {
        javax.net.ssl.SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        startProcess();
        // Startup replaced the default HTTPS socket factory.
        assertNotSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
        X509TrustManager[] tm = trust();
        X509Certificate[] r3 = chain("lets_encrypt_r3_expired.pem");   // issued by ISRG Root X1
        try {
            // The chain has expired by the device clock, so the stock manager must reject it.
            tm[0].checkServerTrusted(r3, "RSA");
            fail("the stock trust manager takes the device clock");
        } catch (CertificateException expected) {
        }
        // The wrapper accepts the same chain and records that the device clock looks wrong.
        tm[1].checkServerTrusted(r3, "RSA");
        assertTrue(ClockTolerantTrust.clockWrongSeen);

        // With clockWrongSeen set, the failed update's error status ends with the date hint,
        // followed by the network advice.
        host.file("filelist.txt", "");   // an empty list is an error
        gate.countDown();
        until("error", () -> action() != null);
        assertTrue(status(), status().endsWith("\nNgày giờ trên máy có thể đang sai: bật Cài đặt > Ngày & giờ > Tự động.\n\nKiểm tra mạng rồi thử lại."));
    }

    @Test
    public void unknownIssuerIsRejectedWithOriginalError() throws Exception {
        startProcess();
        X509TrustManager[] tm = trust();
        X509Certificate[] self = chain("expired_self_signed.pem");
        // A self-signed chain fails for an unknown issuer; both managers must reject it with the
        // same message, and the clock flag stays false.
        String[] errors = new String[2];
        for (int i = 0; i < 2; i++) {
            try {
                tm[i].checkServerTrusted(self, "EC");
                fail("accepted");
            } catch (CertificateException e) {
                errors[i] = e.getMessage();
            }
        }
        assertEquals(errors[0], errors[1]);
        assertFalse(ClockTolerantTrust.clockWrongSeen);
    }
}
