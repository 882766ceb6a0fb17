package net.lorvevex.client;

/**
 * Posted by Renderer.onDrawFrame to the UI thread. Kind 0 opens the keyboard through
 * toggleKeyboard(true), and any other kind closes it through toggleKeyboard(false).
 */
public final class RendererKeyboardTask implements Runnable {
    public final int kind;
    public final GameView.Renderer renderer;

    public RendererKeyboardTask(GameView.Renderer renderer, int kind) {
        this.kind = kind;
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: GameView.Renderer.showKeyboardFromRenderer(renderer); break;
            default: GameView.Renderer.hideKeyboardFromRenderer(renderer); break;
        }
    }
}
