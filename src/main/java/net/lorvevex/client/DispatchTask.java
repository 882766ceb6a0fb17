/*
 * Makes one deferred call chosen by kind: 0 is AppUpdater.reportStatus, 1 is
 * AppUpdater.reportError, and any other value is BgfxView.initSurface. The owner and arg are cast
 * to the types that call needs, so a mismatched pair throws ClassCastException when the task runs.
 */
package net.lorvevex.client;

import android.view.SurfaceHolder;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object arg;

    public DispatchTask(Object owner, Object arg, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: AppUpdater.reportStatus((AppUpdater) owner, (String) arg); break;
            case 1: AppUpdater.reportError((AppUpdater) owner, (String) arg); break;
            default: BgfxView.initSurface((BgfxView) owner, (SurfaceHolder) arg); break;
        }
    }
}
