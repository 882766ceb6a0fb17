package net.lorvevex.client;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.Locale;

/** Ghi log cac buoc va crash (Java va native) vao crash_log.txt,
    va dung bao cao loi tu phan cuoi file log. */
public final class CrashLog {

    private static final String FILE_NAME = "crash_log.txt";
    private static final String SENT_NAME = "crash_sent.txt";

    /** So byte cuoi cua log duoc doc vao bao cao. */
    private static final int SHARE_MAX = 12_000;
    private static final long MAX_BYTES = 256 * 1024; // log lon hon thi xoa khi cai

    private static File logFile;
    private static boolean installed;
    private static boolean nativeInstalled;

    private CrashLog() {}

    /** Log co crash ghi SAU kich thuoc da ghi trong crash_sent.txt. */
    public static synchronized boolean hasNewCrash(File dir) {
        try {
            File log = new File(dir, FILE_NAME);
            if (!log.isFile() || log.length() == 0) return false;
            // Only what was written after the length recorded at the last offer counts: every
            // start appends steps, so comparing lengths would offer the same crash again. A log
            // shorter than that length was started anew (see install) and counts whole.
            File sent = new File(dir, SENT_NAME);
            long seen = sent.isFile() ? Long.parseLong(tail(sent, 64).trim()) : 0;
            if (seen > log.length()) seen = 0;
            String tail = tail(log, (int) Math.min(SHARE_MAX, log.length() - seen));
            return tail.contains("===== CRASH") || tail.contains("signal :");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void header(Context ctx) {
        String ver = "?";
        try {
            android.content.pm.PackageInfo pi =
                    ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            ver = pi.versionName + " (code " + pi.versionCode + ")";
        } catch (Throwable ignored) {}
        write("\n\n========== PHIEN MOI " + now()
                + " ==========\napp     : " + ver
                + "\ndevice  : " + Build.MANUFACTURER + " " + Build.MODEL
                + " (" + Build.DEVICE + ")"
                + "\nandroid : " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + ")"
                + "\nabi     : " + java.util.Arrays.toString(Build.SUPPORTED_ABIS)
                + "\n");
    }

    public static synchronized void install(Context ctx, File dir) {
        if (installed) return;
        installed = true;
        try {
            if (dir != null && !dir.exists()) dir.mkdirs();
            logFile = new File(dir, FILE_NAME);
            if (logFile.exists() && logFile.length() > MAX_BYTES) logFile.delete();
        } catch (Throwable ignored) {}

        header(ctx);

        final Thread.UncaughtExceptionHandler prev =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                java.io.StringWriter sw = new java.io.StringWriter();
                e.printStackTrace(new java.io.PrintWriter(sw));
                write("\n===== CRASH JAVA =====\nthread: " + t.getName()
                        + "\n" + sw.toString() + "\n");
            } catch (Throwable ignored) {}
            if (prev != null) prev.uncaughtException(t, e); // van de crash binh thuong
        });
    }

    /** Cai native crash handler mot lan, ghi vao cung file log. */
    public static synchronized void installNative() {
        if (nativeInstalled) return;
        try {
            nativeInstallCrashHandler(
                    logFile != null ? logFile.getAbsolutePath() : "");
            nativeInstalled = true;
            step("native crash handler DA CAI");
        } catch (Throwable t) {
            step("native crash handler LOI: " + t);
        }
    }

    /** Ghi kich thuoc log hien tai vao crash_sent.txt. */
    public static synchronized void markCrashOffered(File dir) {
        try {
            File log = new File(dir, FILE_NAME);
            try (java.io.Writer w = new java.io.OutputStreamWriter(
                    new java.io.FileOutputStream(
                            new File(dir, SENT_NAME), false), "UTF-8")) {
                w.write(Long.toString(log.length()));
            }
        } catch (Throwable ignored) {}
    }

    /** Van ban bao loi: app, thiet bi va phan cuoi cua log. */
	public static synchronized String reportText(Context ctx, File dir) {
        StringBuilder sb = new StringBuilder("BAO LOI THIEN DE\napp     : ");
        String ver = "?";
        try {
            android.content.pm.PackageInfo pi =
                    ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            ver = pi.versionName + " (code " + pi.versionCode + ")";
        } catch (Throwable ignored) {}
        sb.append(ver)
          .append("\ndevice  : ").append(Build.MANUFACTURER).append(' ')
          .append(Build.MODEL).append(" (").append(Build.DEVICE).append(")")
          .append("\nandroid : ").append(Build.VERSION.RELEASE)
          .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")")
          .append("\nabi     : ").append(java.util.Arrays.toString(Build.SUPPORTED_ABIS))
          .append("\n\n");
        try {
            sb.append(tail(new File(dir, FILE_NAME), SHARE_MAX));
        } catch (Throwable e) {
            sb.append("(khong doc duoc log: ").append(e).append(')');
        }
        return sb.toString();
    }

    /** Ghi mot buoc vao logcat va file log. */
    public static void step(String msg) {
        android.util.Log.i("MuCrash", msg);
        write(now() + "  " + msg + "\n");
    }

    private static String tail(File f, int maxChars) throws java.io.IOException {
        java.io.RandomAccessFile raf =
                new java.io.RandomAccessFile(f, "r");
        try {
            long len = raf.length();
            long start = Math.max(0, len - maxChars);
            raf.seek(start);
            byte[] buf = new byte[(int) (len - start)];
            raf.readFully(buf);
            return (start > 0 ? "\u2026(cat bot phan dau)\u2026\n" : "")
                    + new String(buf, "UTF-8");
        } finally {
            raf.close();
        }
    }

    private static String now() {
        return new java.text.SimpleDateFormat("HH:mm:ss.SSS",
                Locale.US).format(new java.util.Date());
    }

    private static synchronized void write(String entry) {
        if (logFile == null) return;
        try (java.io.Writer w = new java.io.OutputStreamWriter(
                new java.io.FileOutputStream(logFile, true), "UTF-8")) {
            w.write(entry);
        } catch (Throwable ignored) {
        }
    }

    private static native void nativeInstallCrashHandler(String logPath);
}
