package net.lorvevex.client;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tu cap nhat app khong qua Play Store: doc <code>appver.txt</code> tren host, so voi versionCode dang cai;
 * co ban moi hon -> {@link Listener#onNewVersion}.
 *
 * <h3>Dinh dang appver.txt</h3>
 * File text thuan, moi dong mot ban; dong rong va dong bat dau bang '#' bi bo qua.
 * Cac truong cach nhau bang '|':
 * <ol>
 *   <li>versionCode cua ban moi.</li>
 *   <li>Ten tep APK (tuong doi voi thu muc chua appver.txt) hoac URL day du.</li>
 *   <li>Khong dung o day.</li>
 *   <li>{@code 1} = bat buoc cap nhat, gia tri khac = duoc bo qua.</li>
 *   <li>(Tuy chon) ABI cua APK.</li>
 * </ol>
 * Vi du:
 * <pre>
 * 104|mukteam_v5.0.4_arm64-v8a.apk|-1|0|arm64-v8a
 * 104|mukteam_v5.0.4_armeabi-v7a.apk|-1|0|armeabi-v7a
 * </pre>
 */
public final class AppUpdater {
  public interface Listener {
    /** Khong co ban moi (appver.txt thieu, loi hoac ban hien tai da moi nhat). */
    void onNone();
    /** Co ban moi: {@code mandatory} = nguoi dung khong bo qua duoc. */
    void onNewVersion(String apkUrl, int newVerCode, boolean mandatory);
    void onStatus(String msg);
    void onError(String msg);
  }

  private static final int CONN_TIMEOUT = 15000;
  private static final int READ_TIMEOUT = 30000;

  private final String baseUrl; // luon ket thuc bang "/"
  private final int curVer;
  private final Listener listener;
  private final ExecutorService pool = Executors.newSingleThreadExecutor();
  private final Handler ui = new Handler(Looper.getMainLooper());

  public AppUpdater(Context ctx, String baseUrl, int currentVersionCode, Listener l) {
    this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    this.curVer = currentVersionCode;
    this.listener = l;
  }

  public void check() {
    pool.execute(new ListenerTask(this, 1));
  }

  /** Chay tren pool cua check() (ListenerTask kind 1). */
  static void runCheck(AppUpdater u) {
    try {
      u.doCheck();
    } catch (Throwable t) {
      // Loi bat ngo trong doCheck -> bao cho Listener.
      u.fail(Lang.tr("Lỗi kiểm tra bản mới: ", "Update check error: ") + t);
    } finally {
      u.pool.shutdown();
    }
  }

  private void doCheck() {
    status(Lang.tr("Đang kiểm tra phiên bản...", "Checking version..."));
    String line;
    try {
      line = fetchAppVer();
    } catch (FileNotFoundException fnf) {
      // appver.txt chua co tren host -> coi la khong co ban moi.
      CrashLog.step("appver.txt: khong co tren host -> bo qua");
      none();
      return;
    } catch (IOException ioe) {
      // Loi mang/host -> khong chan phien choi.
      CrashLog.step("appver.txt: loi mang " + ioe + " -> bo qua");
      none();
      return;
    }
    if (line == null) {
      CrashLog.step("appver.txt: rong");
      none();
      return;
    }
    // Dong sai khuon: chi ghi log roi coi la khong co ban moi.
    String[] parts = line.split("\\|");
    int serverVer;
    try {
      serverVer = Integer.parseInt(parts[0].trim());
    } catch (Exception e) {
      CrashLog.step("appver.txt SAI KHUON, bo qua cap nhat. Dong doc duoc: [" + line + "]");
      none();
      return;
    }
    if (serverVer <= curVer) {
      CrashLog.step("appver: " + serverVer + " <= " + curVer + " -> khong co ban moi");
      none();
      return;
    }
    String apkRef = parts.length > 1 ? parts[1].trim() : "";
    String url;
    if (apkRef.isEmpty()) {
      // Co ban moi nhung khong co duong dan tai -> loi cua appver.txt.
      fail(Lang.tr("appver.txt thiếu đường dẫn APK", "appver.txt is missing the APK path"));
      return;
    }
    url = (apkRef.startsWith("http://") || apkRef.startsWith("https://"))
        ? apkRef
        : baseUrl + Uri.encode(apkRef, "/");
    boolean mandatory = parts.length > 3 && "1".equals(parts[3].trim());
    ui.post(() -> listener.onNewVersion(url, serverVer, mandatory));
  }

  // ---- queue tin ve UI ----------------------------------------------------

  private void status(final String msg) {
    ui.post(new DispatchTask(this, msg, 0));
  }
  private void fail(final String msg) {
    ui.post(new DispatchTask(this, msg, 1));
  }
  private void none() {
    ui.post(new ListenerTask(listener, 0));
  }

  /** Cau noi tinh cho DispatchTask kind 0 va 1, chay tren UI thread. */
  static void reportStatus(AppUpdater u, String msg) {
    u.listener.onStatus(msg);
  }
  static void reportError(AppUpdater u, String msg) {
    u.listener.onError(msg);
  }

  // ---- network ------------------------------------------------------------

  private String fetchAppVer() throws IOException {
    URL u = new URL(baseUrl + "appver.txt");
    HttpURLConnection c = (HttpURLConnection) u.openConnection();
    c.setConnectTimeout(CONN_TIMEOUT);
    c.setReadTimeout(READ_TIMEOUT);
    c.setInstanceFollowRedirects(true);
    try {
      c.connect();
      int code = c.getResponseCode();
      if (code == 404) {
        throw new FileNotFoundException("appver.txt");
      }
      if (code != 200) {
        throw new IOException("HTTP " + code);
      }
      BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
      List<String> lines = new ArrayList<>();
      String ln;
      boolean first = true;
      while ((ln = r.readLine()) != null) {
        if (first && !ln.isEmpty() && ln.charAt(0) == '\uFEFF') {
          ln = ln.substring(1);
        }
        first = false;
        ln = ln.trim();
        if (!ln.isEmpty() && !ln.startsWith("#")) {
          lines.add(ln);
        }
      }
      String myabi = abiChinh();
      // Thu tu uu tien: (1) dong co ABI trung ABI chinh cua may, (2) dong khong ghi ABI,
      // (3) dong co ABI ma may chay duoc; khong co dong nao thi tra null.
      for (String s : lines) {
        if (abiOf(s).equalsIgnoreCase(myabi)) {
          return s;
        }
      }
      for (String s : lines) {
        if (abiOf(s).isEmpty()) {
          return s;
        }
      }
      for (String s : lines) {
        if (abiChayDuoc(abiOf(s))) {
          return s;
        }
      }
      return null;
    } finally {
      c.disconnect();
    }
  }

  /** ABI chinh cua may (phan tu dau Build.SUPPORTED_ABIS), chuoi rong neu khong doc duoc. */
  private static String abiChinh() {
    String[] a = Build.SUPPORTED_ABIS;
    return (a != null && a.length > 0 && a[0] != null) ? a[0] : "";
  }

  /** May co chay duoc ABI {@code abi} khong (co trong Build.SUPPORTED_ABIS). */
  private static boolean abiChayDuoc(String abi) {
    String[] xs = Build.SUPPORTED_ABIS;
    if (xs == null) return false;
    for (String x : xs) if (x != null && x.equalsIgnoreCase(abi)) return true;
    return false;
  }

  /** Cot thu 5 (ten ABI cua APK), rong neu dong khong co. */
  private static String abiOf(String line) {
    String[] p = line.split("\\|");
    return p.length > 4 ? p[4].trim() : "";
  }

}
