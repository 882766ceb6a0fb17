/*
 * Defers a keyboard call on a BgfxView. Kind 0 calls BgfxView.showKeyboard and any other kind
 * calls hideKeyboard, on whichever thread runs it.
 */
package net.lorvevex.client;

public final class BgfxViewTask implements Runnable {
    public final int kind;
    public final BgfxView view;

    public BgfxViewTask(BgfxView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: BgfxView.showKeyboard(view); break;
            default: BgfxView.hideKeyboard(view); break;
        }
    }
}
