package net.lorvevex.client;

/**
 * Carries a Patcher and a string to whichever thread runs it. Kind 0 passes them to
 * Patcher.deliverError and any other kind to Patcher.deliverStatus.
 */
public final class PatchTask implements Runnable {
    public final int kind;
    public final Patcher patcher;
    public final String path;

    public PatchTask(Patcher patcher, String path, int kind) {
        this.kind = kind;
        this.patcher = patcher;
        this.path = path;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: Patcher.deliverError(patcher, path); break;
            default: Patcher.deliverStatus(patcher, path); break;
        }
    }
}
