/*
 * Makes one deferred call chosen by kind: 0 is Listener.onNone, 1 is AppUpdater.runCheck, 2 is
 * MainActivity.onScrollToButton, 3 is Patcher.Listener.onComplete, and any other value is
 * Patcher.executeRun. The target must be the type that its kind casts to.
 */
package net.lorvevex.client;

public final class ListenerTask implements Runnable {
    public final int kind;
    public final Object target;

    public ListenerTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: ((AppUpdater.Listener) target).onNone(); break;
            case 1: AppUpdater.runCheck((AppUpdater) target); break;
            case 2: MainActivity.onScrollToButton((MainActivity) target); break;
            case 3: ((Patcher.Listener) target).onComplete(); break;
            default: Patcher.executeRun((Patcher) target); break;
        }
    }
}
