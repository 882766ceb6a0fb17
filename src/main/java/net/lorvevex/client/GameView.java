/*
 * A GL view that hands rendering, touch and key input to a native library and opens or closes the
 * soft keyboard when native asks. The Renderer calls nativeInit, nativeResize and nativeFrame on
 * the render thread, and after each frame it polls nativeWantKeyboard. When that value changes, it
 * posts a RendererKeyboardTask to the UI thread, which runs toggleKeyboard. Typed text reaches
 * native through the InputConnection when the soft IME is used, or through onKeyDown/onKeyUp when
 * a physical keyboard is used. kbShown and lastKbSig are written on the render thread and read by
 * the delayed show tasks on the UI thread.
 */
package net.lorvevex.client;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameView extends GLSurfaceView {

    static { System.loadLibrary("mukteam"); }

    /**
     * Taken from the context once and passed to nativeInit each time a GL surface is created.
     */
    private final AssetManager assets;

    private static native void nativeInit(AssetManager assetManager);
    private static native void nativeResize(int w, int h);
    private static native void nativeFrame();
    /**
     * phase is one of PI_DOWN, PI_MOVE or PI_UP; id is the MotionEvent pointer id, so several
     * fingers can be tracked.
     */
    private static native void nativeTouch(int phase, int id, float x, float y);
    /** @return 0 when no keyboard is wanted, otherwise a value identifying the current request */
    private static native int nativeWantKeyboard();
    /**
     * nativeKey takes a character code, while nativeKeyState takes an Android keycode with down
     * set to 1 for press and 0 for release.
     */
    private static native void nativeKey(int unicode);
    private static native void nativeKeyState(int vk, int down);
    private static native void nativePause();
    private static native void nativeResume();

    private static final int PI_DOWN = 0, PI_MOVE = 1, PI_UP = 2;
    /**
     * True from a new native keyboard request until native stops asking; the delayed show retries
     * check it so they do nothing after a close.
     */
    private boolean kbShown = false;
    /**
     * The last nonzero value from nativeWantKeyboard. A repeated value, such as 5 then 5, opens
     * the keyboard once; a new value, such as 5 then 6, opens it again; 0 after any nonzero value
     * closes it.
     */
    private int lastKbSig = 0;

    public GameView(Context context) {
        super(context);
        CrashLog.installNative();
        assets = context.getAssets();
        // Requests an OpenGL ES 3 context with 8-bit RGB, no alpha, a 24-bit depth buffer and no
        // stencil.
        setEGLContextClientVersion(3);
        setEGLConfigChooser(8, 8, 8, 0, 24, 0);
        // Asks to keep the EGL context across pause; if it is lost anyway, onSurfaceCreated runs
        // nativeInit again.
        setPreserveEGLContextOnPause(true);
        setRenderer(new Renderer());
        // Renders every frame, so the keyboard poll in onDrawFrame runs continuously.
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        // The view has to be focusable, including in touch mode, for requestFocus to succeed and
        // for the IME to target it.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * These are static so LifecycleTask can call them; GameView runs them on the render thread
     * through queueEvent.
     */
    public static void pauseNative() { nativePause(); }
    public static void resumeNative() { nativeResume(); }

    /** True when a physical keyboard is attached. */
    private boolean hasHardwareKeyboard() {
        Configuration cfg = getResources().getConfiguration();
        // Only QWERTY and 12-key configurations count as a physical keyboard; NOKEYS or UNDEFINED
        // lead to the soft IME.
        return cfg.keyboard == Configuration.KEYBOARD_QWERTY
                || cfg.keyboard == Configuration.KEYBOARD_12KEY;
    }

    /**
     * Runs on the UI thread, posted by the Renderer through RendererKeyboardTask.
     */
    private void toggleKeyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        if (!show) {
            // Hiding runs whether or not a physical keyboard is present.
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            return;
        }
        // Focus is taken first so the IME binds to this view.
        requestFocus();
        boolean hw = hasHardwareKeyboard();
        android.util.Log.i("MuKey", "toggleKeyboard: hardwareKeyboard=" + hw
                + " -> " + (hw ? "skip soft IME (type on host keyboard)" : "show soft IME"));
        if (hw) {
            // A physical keyboard handles input; no soft IME.
            return;
        }
        // No physical keyboard: show the soft IME, retrying after short delays while it is still wanted.
        imm.restartInput(this);
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        // Retries after 150 ms (restart input and show) and 400 ms (show only); each retry does
        // nothing if kbShown has become false or the view lost focus.
        postDelayed(new ShowKeyboardTask(this, imm, 0), 150);
        postDelayed(new ShowKeyboardTask(this, imm, 1), 400);
    }

    /**
     * Called by ShowKeyboardTask kind 1.
     */
    public static void showKeyboardIfFocused(GameView v, InputMethodManager imm) {
        if (v.kbShown && v.isFocused())
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Called by ShowKeyboardTask kind 0.
     */
    public static void restartAndShowKeyboard(GameView v, InputMethodManager imm) {
        if (v.kbShown && v.isFocused()) {
            imm.restartInput(v);
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // With a physical keyboard the view is no text editor, so typing arrives as key events.
        return !hasHardwareKeyboard();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int kc = event.getKeyCode();
        // Only Enter, Back and Escape are logged; every event still reaches super.
        if (kc == KeyEvent.KEYCODE_ENTER || kc == KeyEvent.KEYCODE_BACK
                || kc == KeyEvent.KEYCODE_ESCAPE) {
            android.util.Log.i("MuKey", "dispatchKeyEvent kc=" + kc
                    + " action=" + event.getAction()
                    + " isTextEditor=" + onCheckIsTextEditor());
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (hasHardwareKeyboard()) return null; // physical keyboard: no IME connection
        // Asks for plain text with no extract UI and no fullscreen mode, so the IME does not cover
        // the game with its own edit box.
        outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT
                | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_DONE;
        // With fullEditor set to false, no editable text buffer is kept; each edit is turned
        // straight into native key calls.
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                // Each UTF-16 unit goes to native on its own; for example, committing "ab" calls
                // nativeKey('a') and then nativeKey('b').
                for (int i = 0; i < text.length(); i++)
                    GameView.nativeKey(text.charAt(i));
                return true;
            }
            @Override
            public boolean deleteSurroundingText(int before, int after) {
                // Sends one backspace (8) for each character before the cursor; the after count is
                // ignored.
                for (int i = 0; i < before; i++)
                    GameView.nativeKey(8);   // backspace
                return true;
            }
            @Override
            public boolean performEditorAction(int actionCode) {
                // Every editor action, whatever its code, becomes a carriage return (13).
                GameView.nativeKey('\r');
                return true;
            }
            // Forward key-downs to native: Backspace, Enter, or the key's character.
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // Key-ups are consumed and dropped, so each press reaches native once.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                int kc = event.getKeyCode();
                if (kc == KeyEvent.KEYCODE_DEL) {
                    GameView.nativeKey('\b');
                } else if (kc == KeyEvent.KEYCODE_ENTER) {
                    GameView.nativeKey('\r');
                } else {
                    int u = event.getUnicodeChar();
                    // getUnicodeChar returns 0 for keys with no character, such as arrows, so
                    // those send nothing here.
                    if (u != 0) GameView.nativeKey(u);
                }
                return true;
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK and ESC both press the native escape key.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            android.util.Log.i("MuKey", "BACK/ESC kc=" + keyCode + " -> VK_ESCAPE (toggle window, no background)");
            // BACK and ESC reach native as the same key. Returning true keeps BACK from reaching
            // the activity.
            GameView.nativeKeyState(KeyEvent.KEYCODE_ESCAPE, 1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER)
            android.util.Log.i("MuKey", "onKeyDown ENTER -> nativeKeyState(66)+nativeKey(13)");
        // Raw key state, then the character (Backspace and Enter mapped to 8 and 13).
        GameView.nativeKeyState(keyCode, 1);
        int ch;
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            ch = 8;
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            ch = 13;
        } else {
            ch = event.getUnicodeChar();
        }
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            android.util.Log.i("MuKey", "letter kc=" + keyCode + " u=" + ch + " '" + (char) ch
                    + "' shift=" + event.isShiftPressed() + " meta=" + event.getMetaState());
        }
        if (ch != 0) GameView.nativeKey(ch);
        // Every key-down is consumed here; super.onKeyDown is never called.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // BACK releases the native escape key pressed in onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // ESC needs no case here, since its keyCode is already KEYCODE_ESCAPE and the generic
            // release below sends it.
            GameView.nativeKeyState(KeyEvent.KEYCODE_ESCAPE, 0);
            return true;
        }
        // Every other release is passed with its own keycode and consumed.
        GameView.nativeKeyState(keyCode, 0);
        return true;
    }

    @Override public void onPause() {
        // Pause the native side on the render thread.
        queueEvent(new LifecycleTask(1));
        // The pause is queued before super.onPause, so the request is on the render thread's queue
        // before the GL thread is paused.
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        // The resume is queued only after super.onResume has restarted the render thread.
        queueEvent(new LifecycleTask(0));
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The action index selects the pointer that went down; its pointer id stays the
                // same for later moves and the final up.
                int di = ev.getActionIndex();
                // Taking focus on touch keeps the isFocused checks in the delayed keyboard tasks
                // passing.
                if (!isFocused()) requestFocus();
                nativeTouch(PI_DOWN, ev.getPointerId(di), ev.getX(di), ev.getY(di));
                break;
            case MotionEvent.ACTION_MOVE:
                // A MOVE event carries every active pointer, so each one is sent.
                for (int i = 0; i < ev.getPointerCount(); i++)
                    nativeTouch(PI_MOVE, ev.getPointerId(i), ev.getX(i), ev.getY(i));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                int ui = ev.getActionIndex();
                nativeTouch(PI_UP, ev.getPointerId(ui), ev.getX(ui), ev.getY(ui));
                break;
            // CANCEL ends every pointer still down as an UP so native does not keep a stuck touch.
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < ev.getPointerCount(); i++)
                    nativeTouch(PI_UP, ev.getPointerId(i), ev.getX(i), ev.getY(i));
                break;
        }
        // Every touch event is consumed, including actions not handled above.
        return true;
    }

    /**
     * Private constructor; RendererKeyboardTask reaches the keyboard methods through the two
     * static helpers.
     */
    public final class Renderer implements GLSurfaceView.Renderer {
        private Renderer() {}
        public static void showKeyboardFromRenderer(Renderer r) { r.showKeyboardOnDraw(); }
        public static void hideKeyboardFromRenderer(Renderer r) { r.hideKeyboardOnDraw(); }
        private void showKeyboardOnDraw() {
            toggleKeyboard(true);
        }
        private void hideKeyboardOnDraw() {
            toggleKeyboard(false);
        }
        /**
         * Runs on each surface creation, including after the GL context is recreated.
         */
        @Override public void onSurfaceCreated(GL10 gl, EGLConfig c) { nativeInit(assets); }
        @Override public void onSurfaceChanged(GL10 gl, int w, int h) { nativeResize(w, h); }
        @Override public void onDrawFrame(GL10 gl) {
            nativeFrame();
            // Polled after every frame; a return of 0 means no keyboard is wanted.
            int sig = nativeWantKeyboard();
            if (sig != 0) {
                // Only a change of value counts, so a request that stays the same does not re-post
                // an open every frame.
                if (sig != lastKbSig) {
                    // A new keyboard request: open the keyboard on the UI thread.
                    lastKbSig = sig;
                    kbShown = true;
                    post(new RendererKeyboardTask(this, 0)); // OPEN now
                }
            } else if (lastKbSig != 0) {
                lastKbSig = 0;
                kbShown = false;
                post(new RendererKeyboardTask(this, 1)); // CLOSE now
            }
        }
    }
}
