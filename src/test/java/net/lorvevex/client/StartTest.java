/*
 * Checks the first screen shown while the version check is held: the logo, the checking-version
 * status, a visible progress bar and no action yet.
 */
package net.lorvevex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;

public class StartTest extends Harness {
    @Test
    public void startShowsPatchScreenOnVersionCheck() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        host().then("appver.txt", Host.hold(gate));
        start();
        // The content view's first child wraps the column, and the column's first child is the
        // logo.
        ViewGroup column = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        column = (ViewGroup) column.getChildAt(0);
        ImageView logo = (ImageView) column.getChildAt(0);
        assertEquals(R.drawable.mu_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals("Đang kiểm tra phiên bản...", status());
        assertEquals(View.VISIBLE, app.progressBar.getVisibility());
        assertNull(action());
        // Opens the latch so the held appver.txt request can finish.
        gate.countDown();
    }
}
