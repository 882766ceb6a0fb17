/*
 * Checks the game side of MainActivity once the data patch is skipped. It covers what the engine
 * receives at launch, and how the two views pass lifecycle, touch, keys and IME text to the
 * engine: BgfxView sits in a FrameLayout with the splash, while GameView is used when
 * gles_legacy.txt is present. It also checks when the soft keyboard is shown. Each test opens the
 * app with launch() and then reads back the engine calls logged since that start through calls().
 * The test drives surfaces and the legacy renderer itself, playing the system's and the GL
 * thread's part.
 */
package net.lorvevex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Insets;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameTest extends Harness {
    /** Opens the app with the data patch skipped (nopatch.txt), so the game launches at once. */
    View launch() throws Exception {
        // host() starts a loopback host with no files, so start() writes its URL as the test
        // update URL. nopatch.txt skips the patch, and mu.main gives the game a main file.
        host();
        put("nopatch.txt", "");
        put("mu.main", "main");
        start();
        until("launch", this::launched);
        // The content's first child is either the FrameLayout stacking BgfxView and the splash, or
        // the GameView itself when gles_legacy.txt is present.
        return ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Child 0 of the stack is the game view; child 1 is the splash until the first frame removes
     * it.
     */
    BgfxView bgfx(View content) { return (BgfxView) ((FrameLayout) content).getChildAt(0); }

    /** The engine calls named name, each as its argument list, in order. */
    List<String> calls(String name) {
        List<String> out = new ArrayList<>();
        // The name must be followed by a space or the line end, so "nativeBgfxKey" does not also
        // match "nativeBgfxKeyState" lines. Arguments are trimmed, and a call with none gives "".
        // For example, "mukteam: nativeResize 800 480" yields "800 480".
        Matcher m = Pattern.compile("mukteam: " + name + "( [^\n]*)?\n").matcher(engine());
        while (m.find()) out.add(m.group(1) == null ? "" : m.group(1).trim());
        return out;
    }

    static MotionEvent touch(int action, float x, float y) {
        // Down time and meta state are 0; only the action and the position matter to the views.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    boolean keyboardShown() {
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This reads Robolectric's record of show and hide requests made to InputMethodManager.
        return shadowOf(imm).isSoftInputVisible();
    }

    @Test
    public void launchHandsIdAndCertToEngineThenFirstFrameRemovesSplash() throws Exception {
        // deriveClientId turns this ANDROID_ID into a non-empty id, which the launch must hand to
        // the engine once.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "3f1c2a9b7d6e5f40");
        byte[] cert = bytes("signing certificate");
        SigningInfo si = new SigningInfo();
        shadowOf(si).setSignatures(new Signature[]{new Signature(cert)});
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("net.lorvevex.client").signingInfo = si;
        StringBuilder hex = new StringBuilder();
        // The expected certificate value is the lowercase hex of the SHA-256 of the signature
        // bytes: 32 bytes give 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert)) hex.append(String.format("%02x", b));

        FrameLayout stack = (FrameLayout) launch();
        // With nopatch.txt the status says the update was skipped, and filelist.txt is never
        // requested.
        assertEquals("TEST: bỏ qua cập nhật (nopatch.txt)", status());
        assertEquals(0, host.count("filelist.txt"));
        List<String> ids = calls("nativeSetDeviceId");
        assertEquals(1, ids.size());
        // The id has 35 alphanumeric characters, the same length as the emulator form (32 plus
        // EMU) in the next test.
        assertTrue(ids.get(0), ids.get(0).matches("[0-9a-zA-Z]{35}"));
        assertEquals(List.of(hex.toString()), calls("nativeSetAppCert"));
        // Before the first frame, the splash built from boot_splash sits above the game view as
        // child 1.
        assertEquals(R.drawable.boot_splash, shadowOf(((android.widget.ImageView) stack.getChildAt(1)).getDrawable()).getCreatedFromResId());

        BgfxView v = bgfx(stack);
        surfaceCreated(v);
        // The first frame removes the splash, leaving only the game view, and clears onFirstFrame.
        until("first frame", () -> stack.getChildCount() == 1);
        assertNull(v.onFirstFrame);
        assertTrue(calls("nativeBgfxInit").size() == 1 && !calls("nativeBgfxFrame").isEmpty());

        app.launchGame(); // a second launch in the same session does nothing
        // The same stack object and a single nativeSetDeviceId call show that the second
        // launchGame changed nothing.
        assertSame(stack, ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(1, calls("nativeSetDeviceId").size());
    }

    @Test
    public void clientIdIsEmptyForMissingShortOrSharedIdAndMarksEmulators() {
        // Each of these inputs (null, a 7-character id and this fixed id) must give an empty
        // client id.
        for (String id : new String[]{null, "1234567", "9774d56d682e549c"}) {
            assertEquals("", ReflectionHelpers.callStaticMethod(MainActivity.class, "deriveClientId",
                    ClassParameter.from(String.class, id)));
        }
        // With x86_64 as the only ABI, the derived id is 32 alphanumeric characters followed by
        // EMU.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"x86_64"});
        String emu = ReflectionHelpers.callStaticMethod(MainActivity.class, "deriveClientId",
                ClassParameter.from(String.class, "3f1c2a9b7d6e5f40"));
        assertTrue(emu, emu.matches("[0-9a-zA-Z]{32}EMU"));
    }

    @Test
    public void legacyViewRunsLifecycleAndRendererThroughEngine() throws Exception {
        put("gles_legacy.txt", "");
        GameView v = (GameView) launch();
        // One pause and one resume of the activity should each reach the engine once; until waits
        // for the resume to show in the log.
        controller.pause();
        controller.resume();
        until("pause and resume", () -> calls("nativeResume").size() == 1);
        assertEquals(1, calls("nativePause").size());

        // Android's GL thread cannot draw here: the test drives the renderer as that thread would.
        GLSurfaceView.Renderer r = ReflectionHelpers.getField(v, "mRenderer");
        r.onSurfaceCreated(null, null);
        // Width and height pass straight through as "800 480".
        r.onSurfaceChanged(null, 800, 480);
        r.onDrawFrame(null);
        assertEquals(1, calls("nativeInit").size());
        assertEquals(List.of("800 480"), calls("nativeResize"));
        assertEquals(1, calls("nativeFrame").size());
    }

    @Test
    public void bgfxInputReachesEngine() throws Exception {
        BgfxView v = bgfx(launch());
        MotionEvent down = touch(MotionEvent.ACTION_DOWN, 120, 80);
        // The engine gets its own action codes: down 0, move 1, up 2, and cancel also as 2. Each
        // comes with pointer id 0 and the float x and y.
        v.onTouchEvent(down);
        v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 90));
        v.onTouchEvent(touch(MotionEvent.ACTION_UP, 130, 90));
        v.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 5, 6));
        assertEquals(List.of("0 0 120.0 80.0", "1 0 130.0 90.0", "2 0 130.0 90.0", "2 0 5.0 6.0"), calls("nativeBgfxTouch"));

        // Each key is sent as "code state", with 1 for down and 0 for up. BACK and ESCAPE both
        // arrive as 111, the ESCAPE code.
        v.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        v.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        v.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        v.onKeyUp(KeyEvent.KEYCODE_ESCAPE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
        assertEquals(List.of("29 1", "29 0", "111 1", "111 0"), calls("nativeBgfxKeyState"));

        // Expected: the composing steps give 97, 97, 8, 225; the decomposed ê arrives as one code
        // point, 234; deleting two characters before gives two 8s; and Done gives 13.
        InputConnection ic = v.onCreateInputConnection(new EditorInfo());
        ic.setComposingText("a", 1);
        ic.setComposingText("a\u0301", 1);   // decomposed á replaces the composing a
        ic.finishComposingText();
        ic.commitText("e\u0302", 1);         // decomposed ê
        ic.deleteSurroundingText(2, 0);
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("97", "97", "8", "225", "234", "8", "8", "13"), calls("nativeBgfxKey"));

        // An IME inset of 300 px at the bottom must reach the engine as an IME height of 300.
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build();
        v.onApplyWindowInsets(insets);
        assertTrue(calls("nativeBgfxImeHeight").contains("300"));
    }

    @Test
    public void gameViewInputReachesEngine() throws Exception {
        put("gles_legacy.txt", "");
        GameView v = (GameView) launch();
        // A second finger with pointer id 4 goes down at index 1. GameView reports it under id 4
        // with action 0.
        MotionEvent two = MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
                new int[]{0, 4}, new MotionEvent.PointerCoords[]{coords(1, 2), coords(30, 40)}, 0, 1, 1, 0, 0, 0, 0);
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 2,
                new int[]{0, 4}, new MotionEvent.PointerCoords[]{coords(1, 2), coords(30, 40)}, 0, 1, 1, 0, 0, 0, 0);
        v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 2));
        v.onTouchEvent(two);
        v.onTouchEvent(cancel);   // both fingers down when the gesture is cancelled
        // Cancel is reported as an up (2) for each pointer still down, in pointer order.
        assertEquals(List.of("0 0 1.0 2.0", "0 4 30.0 40.0", "2 0 1.0 2.0", "2 4 30.0 40.0"), calls("nativeTouch"));

        // ENTER sends both key state "66 1" and text key 13; that 13 is the first entry of the
        // nativeKey list below.
        v.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        v.onKeyDown(KeyEvent.KEYCODE_ESCAPE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        v.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("66 1", "111 1", "111 0"), calls("nativeKeyState"));

        InputConnection ic = v.onCreateInputConnection(new EditorInfo());
        ic.commitText("hi", 1);
        // Only the one character before the cursor gives an 8; the five after it send nothing.
        ic.deleteSurroundingText(1, 5);
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("13", "104", "105", "8", "13"), calls("nativeKey"));
    }

    static MotionEvent.PointerCoords coords(float x, float y) {
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        return c;
    }

    @Test
    public void softKeyboardFollowsEngineRequest() throws Exception {
        BgfxView v = bgfx(launch());
        surfaceCreated(v);
        v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));   // the engine asks for the keyboard
        until("keyboard shown", this::keyboardShown);
        // Done from the IME closes the keyboard that the engine asked for.
        v.onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_DONE);
        until("keyboard hidden", () -> !keyboardShown());
    }

    @Test
    public void legacyViewShowsKeyboardFromRenderer() throws Exception {
        put("gles_legacy.txt", "");
        GameView v = (GameView) launch();
        GLSurfaceView.Renderer r = ReflectionHelpers.getField(v, "mRenderer");
        // The test draws a frame after each input; the keyboard change is expected to follow that
        // frame.
        v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        r.onDrawFrame(null);
        until("keyboard shown", this::keyboardShown);
        // BACK pressed while the keyboard is open hides it after the next frame.
        v.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        r.onDrawFrame(null);
        until("keyboard hidden", () -> !keyboardShown());
    }

    @Test
    @Config(qualifiers = "qwerty")
    public void hardwareKeyboardSkipsSoftInput() throws Exception {
        BgfxView v = bgfx(launch());
        surfaceCreated(v);
        v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // A second frame with the request open: the render loop has acted on the first.
        until("keyboard request", () -> calls("nativeBgfxWantKeyboard").stream().filter(s -> !s.equals("0")).count() >= 2);
        // Half a second of looper time lets any delayed show request run before the test checks
        // that none came.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertFalse(keyboardShown());
        // With a hardware keyboard, no InputConnection is given to the IME.
        assertNull(v.onCreateInputConnection(new EditorInfo()));
    }

    @Test
    public void surfaceLossParksEngineAndDetachStopsRenderThread() throws Exception {
        View stack = launch();
        BgfxView v = bgfx(stack);
        surfaceCreated(v);
        until("first frame", () -> v.onFirstFrame == null);
        // Losing the surface parks the engine rather than shutting it down.
        v.surfaceDestroyed(v.getHolder());
        assertEquals(List.of("1"), calls("nativeBgfxIsParked"));
        surfaceCreated(v);   // the surface comes back while the render thread still runs
        // The render thread survived, so a returning surface only reports a change: one
        // SurfaceChanged and no second Init.
        assertEquals(1, calls("nativeBgfxSurfaceChanged").size());
        assertEquals(1, calls("nativeBgfxInit").size());

        Thread render = ReflectionHelpers.getField(v, "renderThread");
        ((ViewGroup) stack).removeView(v);
        assertFalse(render.isAlive());
        assertEquals(1, calls("nativeBgfxShutdown").size());
    }
}
