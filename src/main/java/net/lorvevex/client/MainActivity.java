package net.lorvevex.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Launcher activity: checks the app version ({@link AppUpdater}), patches
 * the game data ({@link Patcher}), then starts the game view.
 *
 * <p>Logo + status line + progress bar; an action button below shows
 * "Retry"/"Skip" on error or "Download" when a new APK is on offer.
 */

public class MainActivity extends Activity {

    private static final String BASE_URL =
            "https://updates.example/update/mobile/";

    private GameView view;
    private android.widget.ScrollView scrollRoot;
    private android.widget.LinearLayout btnRow;
    TextView statusText;
    TextView detailText;
    ProgressBar progressBar;
    private Button actionBtn;
    private Button skipBtn = null;
    boolean patchStarted = false;
    private boolean daVaoGame = false;   // 1lan cho moi phien

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CrashLog is installed first so that every later step in onCreate is recorded.
        CrashLog.install(this, dataRoot());
        CrashLog.step("onCreate");
        // This is installed before startPatch makes its first network request.
        ClockTolerantTrust.install(this);
        // Languages must be loaded before buildPatchUi, because every label there goes through
        // Lang.tr.
        Lang.load(dataRoot());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestHighRefreshRate();
        buildPatchUi();
        hideSystemUi();
        startPatch();
        // The crash-report offer is made after startPatch, so the version check is already running
        // while the dialog is up.
        moiGuiBaoLoi();
    }

    /**
     * Picks the display mode with the same resolution as the current one
     * and the highest refresh rate, and asks the window to use it.
     */
    private void requestHighRefreshRate() {
        // Display.Mode only exists from API 23. On older devices the failure is caught, logged,
        // and the window keeps its default rate.
        try {
            android.view.Display disp = getWindowManager().getDefaultDisplay();
            android.view.Display.Mode current = disp.getMode();
            android.view.Display.Mode best = current;
            for (android.view.Display.Mode m : disp.getSupportedModes()) {
                if (m.getPhysicalWidth() == current.getPhysicalWidth()
                        && m.getPhysicalHeight() == current.getPhysicalHeight()
                        && m.getRefreshRate() > best.getRefreshRate() + 0.5f) {
                    best = m;
                }
            }
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.preferredRefreshRate = best.getRefreshRate();
            lp.preferredDisplayModeId = best.getModeId();
            getWindow().setAttributes(lp);
            android.util.Log.i("ExampleStudio", "requestHighRefreshRate -> "
                    + best.getRefreshRate() + "Hz modeId=" + best.getModeId());
        } catch (Throwable t) {
            android.util.Log.w("ExampleStudio", "requestHighRefreshRate failed: " + t);
        }
    }

    private void buildPatchUi() {
        // Sizes follow the smaller screen dimension (in dp), so narrow
        // screens get a smaller logo and tighter spacing.
        final int minDp = Math.min(
                (int) (getResources().getDisplayMetrics().heightPixels
                        / getResources().getDisplayMetrics().density),
                (int) (getResources().getDisplayMetrics().widthPixels
                        / getResources().getDisplayMetrics().density));
        // For example, a 1080 x 2340 screen at density 2.75 is about 392 dp wide, so it counts as
        // small. Its logo is then max(120, 392 * 2 / 5) = 156 dp.
        final boolean small = minDp < 420;
        // Wrap the content in a ScrollView so a long status message can
        // never push the logo or action button off-screen.
        scrollRoot = new android.widget.ScrollView(this);
        // This lets the centered column fill the screen when its content is shorter than the
        // screen.
        scrollRoot.setFillViewport(true);
        scrollRoot.setBackgroundColor(Color.BLACK);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);
        root.setPadding(dp(32), small ? dp(12) : dp(32), dp(32), small ? dp(12) : dp(32));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.mu_logo);
        logo.setAdjustViewBounds(true);
        // The logo never gets narrower than 120 dp, however narrow the screen is.
        final int logoDp = small ? Math.max(120, minDp * 2 / 5) : 230;
        root.addView(logo, new LinearLayout.LayoutParams(dp(logoDp), ViewGroup.LayoutParams.WRAP_CONTENT));

        statusText = new TextView(this);
        statusText.setText(Lang.tr("Đang khởi động...", "Starting..."));
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(15);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, small ? dp(12) : dp(24), 0, dp(10));
        // Hidden "choose renderer" panel: long-press the status line.
        statusText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { chonDoHoa(); return true; }
        });
        root.addView(statusText, wrap());

        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(
                dp(280), dp(14));
        progressBar.setLayoutParams(pbLp);
        root.addView(progressBar);

        detailText = new TextView(this);
        detailText.setText("");
        detailText.setTextColor(0xFFBFBFBF);
        detailText.setTextSize(12);
        detailText.setGravity(Gravity.CENTER);
        detailText.setPadding(0, dp(8), 0, 0);
        // Long-press the detail line to send an error report on demand.
        detailText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { guiBaoLoiNgay(); return true; }
        });
        root.addView(detailText, wrap());

        // A horizontal container holds the primary action button plus, when
        // needed, a secondary "Later" button beside it (see showSkip()).
        btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rowLp = wrap();
        rowLp.topMargin = small ? dp(10) : dp(20);
        root.addView(btnRow, rowLp);

        actionBtn = new Button(this);
        actionBtn.setVisibility(View.GONE);
        btnRow.addView(actionBtn, wrap());

        scrollRoot.addView(root, new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(scrollRoot);
    }

    /** Scroll the patch UI so the action button is on-screen — call after
     *  any step that reveals a button, since on a short screen a long
     *  status message can otherwise leave that button hidden below the
     *  visible area. */
    private void cuonToiNut() {
        if (scrollRoot != null) {
            // The scroll is posted so it runs after the newly visible button has been laid out.
            // Scrolling straight away would use the old height.
            scrollRoot.post(new ListenerTask(this, 2));
        }
    }

    /** Static bridge for ListenerTask kind 2: the scroll that cuonToiNut posts. */
    static void onScrollToButton(MainActivity a) {
        a.scrollRoot.fullScroll(android.view.View.FOCUS_DOWN);
    }

    private int dp(int v) {
        // Adding 0.5 rounds to the nearest pixel. For example, 14 dp at density 2.625 is 36.75,
        // which becomes 37 px.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Show the primary action button and scroll it into view
     *  (see cuonToiNut). */
    final void showButton(String label, View.OnClickListener action) {
        actionBtn.setText(label);
        actionBtn.setOnClickListener(action);
        actionBtn.setVisibility(View.VISIBLE);
        cuonToiNut();
    }

    private void hideButton() {
        actionBtn.setVisibility(View.GONE);
    }

    /** Show a secondary "Later" button beside the action button; it
     *  continues with the data patch. */
    final void showSkip() {
        if (skipBtn == null) {
            skipBtn = new Button(this);
            skipBtn.setText(Lang.tr("Để sau", "Later"));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = dp(16);
            btnRow.addView(skipBtn, lp);
        }
        // The listener is set again on every call, even when the button is reused.
        skipBtn.setOnClickListener(new ViewClickListener(this, 2));
        skipBtn.setVisibility(View.VISIBLE);
        cuonToiNut();
    }

    /** Static bridge for ViewClickListener kind 2: the "Later" button. */
    static void onSkipClick(MainActivity a, View v) { a.hideSkip(); a.startDataPatch(); }

    /** Hide the "Later" button once the user has moved past the prompt
     *  that used it. */
    final void hideSkip() {
        if (skipBtn != null) skipBtn.setVisibility(View.GONE);
    }

    // --- Phase 1: app self-version check, then data patch --------------

    private void startPatch() {
        // onCreate calls this, and then onResume runs straight after. The flag keeps the version
        // check from starting twice. A version-check error leaves the flag set, so the user has to
        // tap Skip to go on.
        if (patchStarted || view != null) return;
        patchStarted = true;
        progressBar.setVisibility(View.VISIBLE);
        hideButton();
        statusText.setText(Lang.tr("Đang kiểm tra phiên bản...", "Checking version..."));

        int installed = appVersionCode();
        new AppUpdater(this, updateUrl(), installed, new VersionCheckListener(this)).check();
    }

    private int appVersionCode() {
        try {
            android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pi.versionCode;
        } catch (Exception e) {
            // 0 is passed on to AppUpdater and Patcher as the installed version when the package
            // lookup fails.
            return 0;
        }
    }

    /** Mở trang tải APK mới bằng trình duyệt ngoài; nếu không mở được
     *  thì hiện đường dẫn cho người chơi. */
    final void moTrangTai(String url) {
        try {
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
        } catch (Throwable t) {
            CrashLog.step("appver: khong mo duoc trinh duyet: " + t);
            // The URL is shown in full so the user can open it by hand.
            detailText.setText(Lang.tr("Không mở được trình duyệt. Tải tại: ", "Could not open a browser. Download from: ") + url);
        }
    }

    /** After a new recorded crash, offer once to send the technical report
     *  to the admin. */
    private void moiGuiBaoLoi() {
        try {
            File dir = dataRoot();
            if (!CrashLog.hasNewCrash(dir)) return;
            // The crash is marked as offered before the dialog is shown. Dismissing the dialog, or
            // a failure while showing it, never brings the same crash up again.
            CrashLog.markCrashOffered(dir);
            new android.app.AlertDialog.Builder(this)
                    .setTitle(Lang.tr("Lần trước game bị lỗi", "The game crashed last time"))
                    .setMessage(Lang.tr("Gửi thông tin lỗi cho admin để được sửa nhé? (chỉ là thông tin kỹ thuật, không có tài khoản hay mật khẩu)", "Send the error report to the admin so it can be fixed? (technical info only, no account or password)"))
                    .setNegativeButton(Lang.tr("Bỏ qua", "Skip"), null)
                    .setPositiveButton(Lang.tr("Gửi", "Send"), new DialogClickListener(this, dir, 1))
                    .show();
        } catch (Throwable t) { CrashLog.step("moiGuiBaoLoi loi: " + t); }
    }

    /** Static bridges for DialogClickListener: Send in moiGuiBaoLoi's (kind 1) and
     *  guiBaoLoiNgay's (kind 0) dialogs share the same report. */
    static void sendCrashReport(MainActivity a, File dir, android.content.DialogInterface d, int i) {
        shareReport(a, dir, "moiGuiBaoLoi gui: ");
    }

    static void sendErrorReport(MainActivity a, File dir, android.content.DialogInterface d, int i) {
        shareReport(a, dir, "guiBaoLoiNgay gui: ");
    }

    private static void shareReport(MainActivity a, File dir, String logTag) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Bao loi Luc Dia Huyen Thoai - " + Build.MODEL);
            // The report text is built only when Send is tapped, not when the
            // dialog opens.
            intent.putExtra(Intent.EXTRA_TEXT, CrashLog.reportText(a, dir));
            a.startActivity(Intent.createChooser(intent,
                    Lang.tr("Gửi báo lỗi cho admin", "Send error report to admin")));
        } catch (Throwable t) {
            CrashLog.step(logTag + t);
        }
    }

    /** Báo lỗi NGAY theo yêu cầu user (long-press dòng chi tiết):
     *  gửi nhật ký kỹ thuật của lần chơi gần nhất cho admin. */
    private void guiBaoLoiNgay() {
        try {
            final File dir = dataRoot();
            new android.app.AlertDialog.Builder(this)
                    .setTitle(Lang.tr("Gửi báo lỗi", "Send error report"))
                    .setMessage(Lang.tr("Gửi nhật ký kỹ thuật của lần chơi gần nhất cho admin? (không có tài khoản hay mật khẩu)", "Send the technical log of the last session to the admin? (no account or password)"))
                    .setNegativeButton(Lang.tr("Thôi", "Cancel"), null)
                    .setPositiveButton(Lang.tr("Gửi", "Send"), new DialogClickListener(this, dir, 0))
                    .show();
        } catch (Throwable t) { CrashLog.step("guiBaoLoiNgay loi: " + t); }
    }

    // --- Phase 2: game data patch --------------------------------------

    final void startDataPatch() {
        hideSkip();      // user dong y tai, bo nut "de sau"
        // This is set again because Retry re-enters here after onError has cleared the flag.
        patchStarted = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        hideButton();
        statusText.setText(Lang.tr("Đang kiểm tra cập nhật...", "Checking for updates..."));

        int appVer = appVersionCode();
        CrashLog.step("startPatch: appVer=" + appVer + " dataRoot=" + dataRoot() + " url=" + updateUrl());
        new Patcher(dataRoot(), updateUrl(), appVer, new DataPatchListener(this)).start();
    }

    final void launchGame() {
        // Start the game at most once per session.
        if (view != null || daVaoGame) return;
        // This is set before the native calls, so an exception in them cannot lead to a second
        // launch. In the BgfxView path it is the only guard, because view is never assigned there.
        daVaoGame = true;

        // Hand the client id and the APK certificate hash to native code
        // before the game starts.
        try {
            String androidId = android.provider.Settings.Secure.getString(
                    getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            String ma = deriveClientId(androidId);
            BgfxView.nativeSetDeviceId(ma);
        } catch (Throwable t) {
            CrashLog.step("ma may: LOI " + t);
        }

        try {
            String cert = chungChiApk();
            BgfxView.nativeSetAppCert(cert);
        } catch (Throwable t) {
            CrashLog.step("chung chi APK: LOI " + t);
        }

        // gles_legacy.txt selects the fallback GameView renderer; otherwise
        // the bgfx view is used.
        File ghiDoHoa = new File(dataRoot(), "gles_legacy.txt");
        // Only the file's existence is checked, and its contents are ignored. Only this path
        // assigns view. In the BgfxView path view stays null, so onPause and onResume do not
        // forward to the game surface.
        if (ghiDoHoa.exists()) {
            CrashLog.step("launchGame -> GameView (gles_legacy.txt, thoat hiem)");
            view = new GameView(this);
            setContentView(view);
            hideSystemUi();
            return;
        }
        CrashLog.step("launchGame -> BgfxView (bgfx auto Vulkan/GLES)");
        BgfxView mv = new BgfxView(this);
        // Splash image over the game surface until the first frame is
        // presented, removed after 30 s at the latest.
        android.widget.FrameLayout stack = new android.widget.FrameLayout(this);
        stack.addView(mv, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        final android.widget.ImageView splash = new android.widget.ImageView(this);
        splash.setImageResource(R.drawable.boot_splash);
        splash.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        splash.setBackgroundColor(Color.BLACK);
        stack.addView(splash, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        mv.onFirstFrame = new Runnable() {
            public void run() {
                // This can run twice, from the first-frame callback and from the 30 s timer. Once
                // the splash has been removed, the later call does nothing.
                if (splash.getParent() == null) return;
                splash.animate().alpha(0f).setDuration(250).withEndAction(new Runnable() {
                    public void run() { stack.removeView(splash); }
                }).start();
            }
        };
        // 30000 ms is the upper bound on how long the splash can hide the game surface if no first
        // frame is reported.
        splash.postDelayed(mv.onFirstFrame, 30000);
        setContentView(stack);
        hideSystemUi();
    }

    private void hideSystemUi() {
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    // ========== Hidden renderer picker ==========

    private void chonDoHoa() {
        try {
            File f = new File(dataRoot(), "bgfx.txt");
            String hienTai = Lang.tr("t" + "ự chọn", "aut" + "o");
            try {
                if (f.isFile()) {
                    byte[] b = new byte[16];
                    java.io.FileInputStream is = new java.io.FileInputStream(f);
                    // A single read of up to 16 bytes is enough, because only the prefix is
                    // checked. Anything not starting with "gl", "vk" or "vul" is shown as auto.
                    int n = is.read(b); is.close();
                    String s = n > 0 ? new String(b, 0, n).trim().toLowerCase() : "";
                    if (s.startsWith("gl")) hienTai = "GL" + "ES";
                    else if (s.startsWith("vk") || s.startsWith("v" + "ul")) hienTai = "V" + "ulkan";
                }
            } catch (Throwable ignored) {}

            final String[] lua = { Lang.tr("Tự chọn (mặc định)", "Auto (default)"), "Vulkan", "GLES" };

            new android.app.AlertDialog.Builder(this)
                    .setTitle(Lang.tr("Chế độ đồ hoạ — đang: ", "Graphics mode — current: ") + hienTai)
                    .setItems(lua, (d, i) -> {
                        try {
                            // Auto is stored as no file at all. The other choices write "vk" or
                            // "gles", which the prefix check above reads back.
                            if (i == 0) {
                                f.delete();
                            } else {
                                String ten = (i == 1) ? "v" + "k" : "gle" + "s";
                                java.io.FileOutputStream os = new java.io.FileOutputStream(f);
                                os.write(ten.getBytes());
                                os.close();
                            }
                            CrashLog.step("chonDoHoa: " + lua[i]);
                            new android.app.AlertDialog.Builder(this)
                                    .setTitle(Lang.tr("Đã đặt: ", "Set: ") + lua[i])
                                    .setMessage(Lang.tr("Thoát hẳn app rồi mở lại thì mới có tác dụng.", "Fully close the app and reopen it to apply."))
                                    .setPositiveButton("OK", null).show();
                        } catch (Throwable t) {
                            CrashLog.step("chonDoHoa ghi: " + t);
                        }
                    })
                    .setNegativeButton(Lang.tr("Thôi", "Cancel"), null)
                    .show();
        } catch (Throwable t) {
            CrashLog.step("chonDoHoa loi: " + t);
        }
    }

    /**
     * SHA-256 (hex) cua chung chi dang ky APK; tra ve "" o moi tinh huong
     * that bai.
     */
    private String chungChiApk() {
        try {
            byte[] der = null;
            // GET_SIGNING_CERTIFICATES and SigningInfo exist from API 28. Older releases only
            // offer GET_SIGNATURES.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(
                        getPackageName(), android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES);
                android.content.pm.SigningInfo si = pi.signingInfo;
                android.content.pm.Signature[] chuSo = si.getApkContentsSigners();
                // Only the first signer's certificate is hashed. Any further signers do not change
                // the result.
                if (chuSo != null && chuSo.length > 0) der = chuSo[0].toByteArray();
            } else {
                android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(
                        getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
                android.content.pm.Signature[] chuSo = pi.signatures;
                if (chuSo != null && chuSo.length > 0) der = chuSo[0].toByteArray();
            }
            if (der == null) return "";
            byte[] dig = java.security.MessageDigest.getInstance("SHA-256").digest(der);
            StringBuilder sb = new StringBuilder(64);
            for (byte b : dig) {
                // Each byte becomes two lowercase hex digits, high nibble first. 32 bytes make 64
                // characters, which matches the builder's capacity.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /** Có đang chạy trong máy giả lập không: có ABI x86/x86_64. */
    private static boolean laGiaLap() {
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis != null) for (String a : abis) if (a != null && a.startsWith("x86")) return true;
        return false;
    }

    /** Derive a 35-character alphanumeric client id from ANDROID_ID via
     *  SHA-256; on an emulator the last three characters become "EMU".
     *  A missing, too short or known shared android_id gives "". */
    private static String deriveClientId(String androidId) {
        // An empty result is still passed to nativeSetDeviceId by launchGame. Native code receives
        // "" rather than nothing.
        if (androidId == null || androidId.length() < 8 || "9774d56d682e549c".equals(androidId)) return "";
        try {
            byte[] h = java.security.MessageDigest.getInstance("SHA-256")
                    .digest((androidId + "|examplestudio").getBytes("UTF-8"));
            final String alnum = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
            StringBuilder sb = new StringBuilder(35);
            // The digest is 32 bytes, so i % h.length wraps and characters 32 to 34 reuse bytes 0
            // to 2. Each byte is reduced modulo 62; for example a byte of 0xC8 is 200, and 200 %
            // 62 = 14, which gives 'e'.
            for (int i = 0; i < 35; i++) sb.append(alnum.charAt((h[i % h.length] & 0xFF) % 62));
            // Positions 32 to 34 are exactly the wrapped tail, so the emulator mark never changes
            // the first 32 characters derived from distinct digest bytes.
            if (laGiaLap()) sb.replace(32, 35, "EMU");
            return sb.toString();
        } catch (Throwable t) { return ""; }
    }

    /** App-specific external files dir, or its usual path when it is not
     *  available. */
    private File dataRoot() {
        File dir = getExternalFilesDir(null);
        if (dir != null) return dir;
        String ext = System.getenv("EXTERNAL_STORAGE");
        // The fallback path is only computed here. It is not created or checked for existence.
        File base = ext != null && !ext.isEmpty() ? new File(ext) : new File("/sdcard");
        return new File(base, "Android/data/" + getPackageName() + "/files");
    }

    /** Update server URL; test_update_url.txt may point to a local test
     *  server (127.0.0.1/localhost only). */
    private String updateUrl() {
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(dataRoot(), "test_update_url.txt")))) {
            String line = reader.readLine();
            if (line != null) {
                String url = line.trim();
                // Only plain-http loopback addresses with an explicit port are accepted. Any other
                // content, an empty file, a missing file or a read error falls back to BASE_URL.
                if (url.startsWith("http://127.0.0.1:") || url.startsWith("http://localhost:")) {
                    // A trailing slash is added so the URL ends with "/" like BASE_URL.
                    return url.endsWith("/") ? url : url + "/";
                }
            }
        } catch (Exception e) {}
        return BASE_URL;
    }

    @Override public void onPause() {
        super.onPause();
        if (view != null) view.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        // In the game state the patch flow is never restarted. The game view is resumed and the
        // system bars are hidden again.
        if (view != null) { view.onResume(); hideSystemUi(); return; }
        if (!patchStarted) startPatch();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The hiding flags can be lost while a dialog or another window has focus. They are
        // applied again whenever focus returns.
        if (hasFocus) hideSystemUi();
    }

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /** Format a byte count in MB: no decimals from 100 MB up, one decimal
     *  below that. */
    static String mb(long bytes) {
        double mb = bytes / (1024.0 * 1024.0);
        // For example, 52428800 bytes gives "50.0 MB" and 104857600 bytes gives "100 MB".
        // String.format uses the default locale, so the decimal mark may be a comma.
        String s = mb >= 100 ? String.format("%.0f", mb) : String.format("%.1f", mb);
        return s + " MB";
    }

}
