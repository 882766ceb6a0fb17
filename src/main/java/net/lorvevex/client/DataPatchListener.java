package net.lorvevex.client;

import android.view.View;

/**
 * The data patch's listener that MainActivity.startDataPatch hands to Patcher. It holds the
 * activity, and its callbacks run on the main thread.
 */
final class DataPatchListener implements Patcher.Listener {
    final MainActivity a;

    DataPatchListener(MainActivity a) { this.a = a; }

    public void onStatus(String msg) { CrashLog.step("patcher: " + msg); a.statusText.setText(msg); }
    public void onProgress(int done, int total, long doneBytes, long totalBytes, String currentFile) {
        // Progress follows bytes, not file count. The product is computed in long before
        // the int cast. For example, 50 MB of 200 MB gives 25. A totalBytes of 0 shows 0%.
        int pct = totalBytes > 0 ? (int) (doneBytes * 100 / totalBytes) : 0;
        a.progressBar.setProgress(pct);
        // Files under goinen/ are counted as parts, not files.
        boolean goinen = currentFile != null && currentFile.startsWith("goinen/");
        // This produces text such as "3/10 files · 25%   (50.0 MB / 200 MB)".
        a.detailText.setText(done + "/" + total + (goinen ? Lang.tr(" mảnh · ", " parts · ") : Lang.tr(" tệp · ", " files · ")) + pct + "%   ("
                + MainActivity.mb(doneBytes) + " / " + MainActivity.mb(totalBytes) + ")");
    }
    public void onComplete() {
        CrashLog.step("patcher: HOAN TAT -> launchGame");
        a.launchGame();
    }
    public void onError(String message) {
        CrashLog.step("patcher LOI: " + message);
        // Clearing the flag means that coming back to the activity from this error screen
        // reruns onResume's startPatch, starting again from the version check.
        a.patchStarted = false;
        a.statusText.setText(message);
        a.detailText.setText("");
        a.showButton(Lang.tr("Thử lại", "Retry"), new ViewClickListener(this, 1));
    }

    /** Static bridge for ViewClickListener kind 1: the Retry button of onError. */
    static void retryPatchClick(DataPatchListener l, View v) { l.a.startDataPatch(); }
}
