package net.lorvevex.client;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The start (stubs/start), not a test: opens MainActivity as a user opens the app, its data dir
 * kept in the folder named by -Dapp.data, and prints each status line, detail line and button
 * that the screen shows, until the game has drawn its first frame on the engine stand-in or an
 * error shows its button.
 */
public class AppStart extends Harness {
    @Test
    public void run() throws Exception {
        // The app's data dir becomes a link to the folder that lasts from one run to the next.
        Path dir = data().toPath();
        Files.delete(dir);
        Files.createSymbolicLink(dir, Paths.get(System.getProperty("app.data")).toAbsolutePath());
        // The lines are watched from onCreate on, before the main looper runs what the version
        // check and the patch post.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        app = controller.get();
        System.out.println("status: " + status());
        print("status", app.statusText);
        print("detail", app.detailText);
        controller.start().postCreate(null).resume().visible();
        until("the game's first frame or an error", () -> {
            if (!launched()) return action() != null;
            View content = ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
            if (!(content instanceof FrameLayout)) return true;   // the legacy GameView
            BgfxView game = (BgfxView) ((FrameLayout) content).getChildAt(0);
            if (game.getTag() == null) {
                game.setTag("surface");
                surfaceCreated(game);   // the system's part: the game's surface appears
            }
            return game.onFirstFrame == null && ((FrameLayout) content).getChildCount() == 1;
        });
        System.out.println(launched() ? "game: first frame drawn, splash removed" : "button: " + action());
    }

    /** Prints each text that the line shows from now on. */
    private static void print(String what, TextView line) {
        line.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { if (s.length() > 0) System.out.println(what + ": " + s); }
        });
    }
}
