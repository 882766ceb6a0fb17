package net.lorvevex.client;

import android.view.inputmethod.InputMethodManager;

/**
 * Delayed retry posted by toggleKeyboard: kind 0 at 150 ms restarts input and shows the keyboard,
 * and kind 1 at 400 ms only shows it. Both act only while the view is focused and kbShown is still
 * true.
 */
public final class ShowKeyboardTask implements Runnable {
    public final int kind;
    public final GameView view;
    public final InputMethodManager manager;

    public ShowKeyboardTask(GameView view, InputMethodManager manager, int kind) {
        this.kind = kind;
        this.view = view;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: GameView.restartAndShowKeyboard(view, manager); break;
            default: GameView.showKeyboardIfFocused(view, manager); break;
        }
    }
}
