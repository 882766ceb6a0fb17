package net.lorvevex.client;

/**
 * Queued by GameView onto the render thread: kind 0 resumes the native side and any other kind
 * pauses it.
 */
public final class LifecycleTask implements Runnable {
    public final int kind;

    public LifecycleTask(int kind) { this.kind = kind; }

    @Override
    public final void run() {
        switch (kind) {
            case 0: GameView.resumeNative(); break;
            default: GameView.pauseNative(); break;
        }
    }
}
