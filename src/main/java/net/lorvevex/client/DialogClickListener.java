/*
 * Handles a dialog button click by passing the stored activity and file, plus the clicked dialog
 * and button index, to MainActivity. Kind 0 goes to sendErrorReport and any other kind to
 * sendCrashReport.
 */
package net.lorvevex.client;

import android.content.DialogInterface;

import java.io.File;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final File file;

    public DialogClickListener(MainActivity activity, File file, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: MainActivity.sendErrorReport(activity, file, dialog, which); break;
            default: MainActivity.sendCrashReport(activity, file, dialog, which); break;
        }
    }
}
