/*
 * Draws a native bgfx scene on this SurfaceView and forwards touch, key and soft-keyboard input to
 * native code. Surface callbacks decide the render thread's lifecycle: the first surfaceCreated
 * starts a thread that runs init and then the frame loop until running turns false, and later
 * creations only hand the new Surface to native. Each frame the loop polls native for a keyboard
 * request and posts tasks to the UI thread to show or hide the soft keyboard. IME text is
 * NFC-normalized and sent one char at a time, with composing text erased by backspaces (8) before
 * each update.
 */
package net.lorvevex.client;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowInsets;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.text.Normalizer;

/**
 * View render bang bgfx:
 *  - init native truyen them AssetManager.
 *  - bat hoac tat ban phim ao Java theo yeu cau cua native.
 *  - soan phim qua IME, chuan hoa NFC cho go tieng Viet.
 *  - khi mat Surface, bao native roi cho render thread dung (park) toi da 4s.
 */
public class BgfxView extends SurfaceView implements SurfaceHolder.Callback {
  /** Goi 1 lan (tren UI thread) khi frame dau tien da ve xong. */
  public Runnable onFirstFrame;

  /**
   * Passed to nativeBgfxInit together with the Surface.
   */
  private AssetManager assets;
  private Thread renderThread;
  /**
   * Written on the UI thread (surfaceCreated, onDetachedFromWindow) and read by the render loop,
   * so volatile lets a stop request reach the loop.
   */
  private volatile boolean running = false;
  private boolean kbShown = false;
  /**
   * Last nonzero keyboard signature seen by the render loop; 0 means the keyboard is not
   * requested.
   */
  private int lastKbSig = 0;

  public BgfxView(Context ctx) {
    super(ctx);
    CrashLog.installNative();
    assets = ctx.getAssets();
    getHolder().addCallback(this);
    // Focus is needed to receive key events and to be the IME target.
    setFocusable(true);
    setFocusableInTouchMode(true);
  }

  /**
   * QWERTY and 12-key configurations both count as physical keyboards, which turns off the soft
   * keyboard and the InputConnection.
   */
  private boolean hasHardwareKeyboard() {
    int kb = getResources().getConfiguration().keyboard;
    return kb == android.content.res.Configuration.KEYBOARD_QWERTY
        || kb == android.content.res.Configuration.KEYBOARD_12KEY;
  }

  /** Cau noi tinh cho DispatchTask, BgfxViewTask va BgfxKeyboardTask. */
  static void initSurface(BgfxView v, SurfaceHolder holder) { v.initSurface(holder); }
  static void showKeyboard(BgfxView v) { v.showKeyboard(); }
  static void hideKeyboard(BgfxView v) { v.hideKeyboard(); }
  static void restartKeyboardIfShown(BgfxView v, InputMethodManager imm) { v.restartKeyboardIfShown(imm); }
  static void showKeyboardIfShown(BgfxView v, InputMethodManager imm) { v.showKeyboardIfShown(imm); }

  private void showKeyboard() {
    withKeyboard(true);
  }

  private void hideKeyboard() {
    withKeyboard(false);
  }

  /**
   * Runs on the render thread and blocks until running is false; if init fails it returns without
   * calling nativeBgfxShutdown.
   */
  private void initSurface(SurfaceHolder holder) {
    int w = getWidth(), h = getHeight();
    CrashLog.step("bgfx: bat dau init " + w + "x" + h);
    if (!nativeBgfxInit(holder.getSurface(), assets, w, h)) {
      CrashLog.step("bgfx: init THAT BAI -> thoat render thread (man hinh den)");
      Log.e("MuBgfx", "bgfx init FAILED — thoát render thread");
      return;
    }
    CrashLog.step("bgfx: init OK -> vao vong lap frame");
    boolean firstFrame = true;
    while (running) {
      nativeBgfxFrame();
      if (firstFrame) {
        firstFrame = false;
        CrashLog.step("bgfx: frame dau tien XONG");
        // The callback is read and cleared so it is posted to the UI thread only once.
        Runnable cb = onFirstFrame;
        onFirstFrame = null;
        if (cb != null) post(cb);
      }
      // Native tra ve mot "chu ky" khac 0 khi can ban phim; chu ky moi -> hien lai ban phim.
      int kbSig = nativeBgfxWantKeyboard();
      // Example: signature goes 0→5 posts kind 0 once, staying 5 posts nothing, 5→7 posts kind 0
      // again, and 7→0 posts kind 1 once.
      if (kbSig != 0) {
        if (kbSig != lastKbSig) {
          lastKbSig = kbSig;
          kbShown = true;
          post(new BgfxViewTask(this, 0));
        }
      } else {
        if (lastKbSig != 0) {
          lastKbSig = 0;
          kbShown = false;
          post(new BgfxViewTask(this, 1));
        }
      }
    }
    // Reached only after running goes false, so shutdown happens on the render thread.
    nativeBgfxShutdown();
  }

  private void restartKeyboardIfShown(InputMethodManager imm) {
    // Acts only while the render loop still marks the keyboard as wanted and the view has focus.
    if (kbShown && isFocused()) {
      imm.restartInput(this);
      imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  private void showKeyboardIfShown(InputMethodManager imm) {
    if (kbShown && isFocused()) {
      imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  private void withKeyboard(boolean show) {
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm == null) return;
    if (!show) {
      imm.hideSoftInputFromWindow(getWindowToken(), 0);
      return;
    }
    // Focus is taken first so the IME binds to this view before the show request.
    requestFocus();
    if (!hasHardwareKeyboard()) {
      imm.restartInput(this);
      imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
      // Repeats the show at 150 ms and 400 ms after the first try.
      postDelayed(new BgfxKeyboardTask(this, imm, 0), 150);
      postDelayed(new BgfxKeyboardTask(this, imm, 1), 400);
    }
  }

  /**
   * Touch phase codes passed as the first argument of nativeBgfxTouch.
   */
  private static final int PI_DOWN = 0, PI_MOVE = 1, PI_UP = 2;

  @Override
  public WindowInsets onApplyWindowInsets(WindowInsets insets) {
    int imeH = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Insets ime = insets.getInsets(WindowInsets.Type.ime());
      imeH = ime.bottom;
    } else {
      // Before API 30 the keyboard height is estimated: root height 2000 with visible bottom 1300
      // gives 700, above 2000/5 = 400, so imeH is 700; a gap of 100 counts as no keyboard.
      Rect r = new Rect();
      getWindowVisibleDisplayFrame(r);
      int sh = getRootView().getHeight();
      int kh = sh - r.bottom;
      if (kh > sh / 5) imeH = kh;
    }
    nativeBgfxImeHeight(imeH);
    return super.onApplyWindowInsets(insets);
  }

  /** Dang nhan ban phim mem qua InputConnection khi khong co ban phim phan cung. */
  @Override
  public boolean onCheckIsTextEditor() {
    return !hasHardwareKeyboard();
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    // With a physical keyboard no InputConnection is made, so input arrives through onKeyDown and
    // onKeyUp.
    if (hasHardwareKeyboard()) return null;
    outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT
        | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
    outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
        | EditorInfo.IME_FLAG_NO_FULLSCREEN
        | EditorInfo.IME_ACTION_DONE;
    return new BaseInputConnection(this, false) {
      // Number of chars already sent for the current composition, erased with backspaces on the
      // next update.
      private int composingLen = 0;

      private int sendNFC(CharSequence text) {
        // NFC merges a base letter and combining marks into one char where a composed form exists,
        // so native gets precomposed letters; the returned count is what was actually sent.
        String nfc = Normalizer.normalize(text, Normalizer.Form.NFC);
        for (int i = 0; i < nfc.length(); i++) nativeBgfxKey(nfc.charAt(i));
        return nfc.length();
      }

      @Override
      public boolean commitText(CharSequence text, int newCursorPosition) {
        for (int i = 0; i < composingLen; i++) nativeBgfxKey(8);
        composingLen = 0;
        sendNFC(text);
        return true;
      }

      @Override
      public boolean setComposingText(CharSequence text, int newCursorPosition) {
        // Example: composing "vie" sent 3 chars; an update to "viê" sends 3 backspaces, then 3
        // chars, leaving composingLen at 3.
        for (int i = 0; i < composingLen; i++) nativeBgfxKey(8);
        composingLen = sendNFC(text);
        return true;
      }

      @Override
      public boolean finishComposingText() {
        // Keeps the chars already sent and only forgets their count, so they are not erased later.
        composingLen = 0;
        return true;
      }

      @Override
      public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // Only beforeLength is sent, as backspaces; afterLength has no effect.
        for (int i = 0; i < beforeLength; i++) nativeBgfxKey(8);
        return true;
      }

      @Override
      public boolean performEditorAction(int actionCode) {
        // Every editor action is sent as Enter (13).
        nativeBgfxKey(13);
        return true;
      }

      @Override
      public boolean sendKeyEvent(KeyEvent ev) {
        // Only key-down events produce input; key-up events are consumed with no effect.
        if (ev.getAction() == KeyEvent.ACTION_DOWN) {
          if (ev.getKeyCode() == KeyEvent.KEYCODE_DEL) nativeBgfxKey(8);
          else if (ev.getKeyCode() == KeyEvent.KEYCODE_ENTER) nativeBgfxKey(13);
          else {
            int u = ev.getUnicodeChar();
            if (u != 0) nativeBgfxKey(u);
          }
        }
        return true;
      }
    };
  }

  @Override
  public void onDetachedFromWindow() {
    // Stops the frame loop and waits up to 3 s for the render thread to finish.
    running = false;
    if (renderThread != null) {
      try { renderThread.join(3000); } catch (InterruptedException ignored) {}
      renderThread = null;
    }
    super.onDetachedFromWindow();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is reported as Escape and consumed, so the system does not handle Back.
    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
      nativeBgfxKeyState(KeyEvent.KEYCODE_ESCAPE, 1);
      return true;
    }
    // Key state goes first, then a char if the key has one: 8 for delete, 13 for enter, else its
    // Unicode value.
    nativeBgfxKeyState(keyCode, 1);
    int ch = 0;
    if (keyCode == KeyEvent.KEYCODE_DEL) ch = 8;
    else if (keyCode == KeyEvent.KEYCODE_ENTER) ch = 13;
    else ch = event.getUnicodeChar();
    if (ch != 0) nativeBgfxKey(ch);
    return true;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
      nativeBgfxKeyState(KeyEvent.KEYCODE_ESCAPE, 0);
      return true;
    }
    nativeBgfxKeyState(keyCode, 0);
    return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN: {
        int i = event.getActionIndex();
        // Touching takes focus so later keyboard requests target this view.
        if (!isFocused()) requestFocus();
        nativeBgfxTouch(PI_DOWN, event.getPointerId(i), event.getX(i), event.getY(i));
        break;
      }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP: {
        int i = event.getActionIndex();
        nativeBgfxTouch(PI_UP, event.getPointerId(i), event.getX(i), event.getY(i));
        break;
      }
      case MotionEvent.ACTION_MOVE:
        // A move event carries every active pointer, so each one is reported.
        for (int i = 0; i < event.getPointerCount(); i++) {
          nativeBgfxTouch(PI_MOVE, event.getPointerId(i), event.getX(i), event.getY(i));
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        // Cancel reports every pointer as up so native keeps no stuck touches.
        for (int i = 0; i < event.getPointerCount(); i++) {
          nativeBgfxTouch(PI_UP, event.getPointerId(i), event.getX(i), event.getY(i));
        }
        break;
    }
    return true;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    nativeBgfxResize(width, height);
  }

  /** Render thread con chay: khong tao lai context, chi dua Surface moi cho native. */
  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // A live render thread keeps its context and only gets the new Surface.
    if (renderThread != null && renderThread.isAlive()) {
      nativeBgfxSurfaceChanged(holder.getSurface(), getWidth(), getHeight());
      return;
    }
    running = true;
    renderThread = new Thread(new DispatchTask(this, holder, 2), "bgfx-render");
    renderThread.start();
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // Blocks the UI thread, polling every 2 ms, until native reports the render thread parked,
    // because the Surface is not valid once this returns; it gives up after 4 s.
    nativeBgfxSurfaceLost();
    long t0 = System.currentTimeMillis();
    while (!nativeBgfxIsParked()) {
      if (System.currentTimeMillis() - t0 > 4000) {
        android.util.Log.e("MuBgfx", "render-thread KHONG park kip 4s — van tra ve (nguy co crash)");
        break;
      }
      try { Thread.sleep(2); } catch (InterruptedException ignored) {}
    }
  }

  private native static boolean nativeBgfxInit(Object surface, Object assetManager, int w, int h);
  private native static void nativeBgfxShutdown();
  private native static void nativeBgfxFrame();
  private native static void nativeBgfxResize(int w, int h);
  private native static void nativeBgfxSurfaceLost();
  public  native static void nativeSetDeviceId(String id);
  public  native static void nativeSetAppCert(String sha256);
  private native static boolean nativeBgfxIsParked();
  private native static void nativeBgfxTouch(int type, int pointerId, float x, float y);
  private native static void nativeBgfxKey(int ch);
  private native static void nativeBgfxKeyState(int keyCode, int isDown);
  private native static void nativeBgfxSurfaceChanged(Object surface, int w, int h);
  private native static void nativeBgfxImeHeight(int px);
  /**
   * Returns 0 when no keyboard is wanted, otherwise a signature whose change asks for the keyboard
   * again.
   */
  private native static int  nativeBgfxWantKeyboard();
  static { System.loadLibrary("mukteam"); }
}
