/*
 * Defers a keyboard call on a BgfxView until the runnable is run. Kind 0 calls
 * restartKeyboardIfShown and any other kind calls showKeyboardIfShown, both with the stored
 * InputMethodManager.
 */
package net.lorvevex.client;

import android.view.inputmethod.InputMethodManager;

public final class BgfxKeyboardTask implements Runnable {
    public final int kind;
    public final BgfxView view;
    public final InputMethodManager manager;

    public BgfxKeyboardTask(BgfxView view, InputMethodManager manager, int kind) {
        this.kind = kind;
        this.view = view;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: BgfxView.restartKeyboardIfShown(view, manager); break;
            default: BgfxView.showKeyboardIfShown(view, manager); break;
        }
    }
}
