package net.lorvevex.client;

import android.view.View;

/**
 * The version check's listener that MainActivity.startPatch hands to AppUpdater. It holds the
 * activity, and its callbacks run on the main thread.
 */
final class VersionCheckListener implements AppUpdater.Listener {
    final MainActivity a;

    VersionCheckListener(MainActivity a) { this.a = a; }

    public void onStatus(String msg) { CrashLog.step("appver: " + msg); a.statusText.setText(msg); }
    public void onNone() { a.startDataPatch(); }
    public void onNewVersion(final String url, int ver, boolean forced) {
        // The new APK is downloaded in the browser and installed
        // over this one by the system installer.
        a.progressBar.setVisibility(View.GONE);
        CrashLog.step("appver: co v" + ver + " -> nut mo trinh duyet " + url);
        a.statusText.setText(Lang.tr("Đã có phiên bản mới (v", "New version available (v") + ver + ")");
        // Only a mandatory update says that it is required; any other one can be put off.
        a.detailText.setText((forced ? Lang.tr("Bắt buộc cập nhật để vào game.\n", "This update is required to enter the game.\n") : "")
                + Lang.tr("Bấm Tải bản mới, tải xong mở tệp APK để cài đè (giữ nguyên dữ liệu).", "Tap Download, then open the APK file to install over this one (data is kept)."));
        a.showButton(Lang.tr("Tải bản mới", "Download"),
                new View.OnClickListener() { public void onClick(View v) { a.moTrangTai(url); } });
        if (forced) a.hideSkip(); // cap nhat apk bat buoc, ko cho bo qua
        else a.showSkip(); // "Later" goes on to the data patch
    }
    public void onError(String msg) {
        CrashLog.step("appver LOI: " + msg);
        a.progressBar.setVisibility(View.GONE);
        a.statusText.setText(msg);
        a.detailText.setText("");
        // A failed version check does not block the data patch.
        a.showButton(Lang.tr("Bỏ qua", "Skip"), new ViewClickListener(this, 0));
    }

    /** Static bridge for ViewClickListener kind 0: the Skip button of onError. */
    static void continuePatchClick(VersionCheckListener l, View v) { MainActivity.onSkipClick(l.a, v); }
}
