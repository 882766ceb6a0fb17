package net.lorvevex.client;

import android.view.View;

/**
 * kind 0 and 1 pass the click to VersionCheckListener and DataPatchListener; any other value
 * goes to onSkipClick.
 */
public final class ViewClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ViewClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: VersionCheckListener.continuePatchClick((VersionCheckListener) target, v); break;
            case 1: DataPatchListener.retryPatchClick((DataPatchListener) target, v); break;
            default: MainActivity.onSkipClick((MainActivity) target, v); break;
        }
    }
}
