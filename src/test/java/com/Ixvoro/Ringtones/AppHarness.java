/*
 * Gives each Robolectric test its own stub server on a free port, started before and stopped after
 * the test, with the app's base URL pointed at it, so startApp builds a MainActivity that talks to
 * that server. Network answers arrive on other threads while Robolectric's main looper is paused,
 * so tests call waitUntil or idle to advance the looper until the UI reflects them. The static
 * helpers read visible texts, force a RecyclerView row to exist and save a screen image.
 */
package com.Ixvoro.Ringtones;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Ixvoro.Ringtones.activities.MainActivity;
import com.Ixvoro.Ringtones.manager.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the stub backend on a free port, points the app at it and drives the main looper while
 * the app's network calls come back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppHarness {

    protected StubServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the server take any free port; the real port is known only from getPort
        // after start returns, so the URL is built afterwards and before any test calls startApp.
        server = new StubServer(new File("stubs/server/data")).start(0);
        Constant.setBaseUrl("http://127.0.0.1:" + server.getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Runs the main looper, 50 ms of its clock at a time, until condition holds (10 s at most).
     */
    protected static void waitUntil(BooleanSupplier condition) {
        // The timeout uses the wall clock, not the looper's clock, so ten real seconds bound the
        // wait however far the looper is advanced; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each round advances the paused looper 50 ms so posted callbacks and timers run, then
            // sleeps 10 ms of real time so background threads, such as network calls, can deliver
            // their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more step after the condition holds lets work posted in reaction to it run before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    protected static void idle() {
        // Advances the looper a fixed 500 ms with no condition, for UI work that needs no
        // background thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * The texts of the visible TextViews under view, in layout order.
     */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden or gone view drops its whole subtree, even children marked visible, and
        // TextViews with empty text are skipped, so the result holds only shown, non-empty strings
        // in depth-first order.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Lays the list out again so rows for its current data exist, then returns the row at position.
     */
    protected static View row(RecyclerView list, int position) {
        // RecyclerView only creates holders for laid-out positions and scrolling only requests a
        // layout, so measuring and laying out at the current size binds the row at position right
        // away.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // fail throws, so holder is never dereferenced when null.
        if (holder == null) {
            fail("no row at " + position);
        }
        return holder.itemView;
    }

    protected static void screenshot(View root, String name) throws IOException {
        // root must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        // mkdirs creates the screenshots folder on first use; PNG is lossless, so the quality of
        // 100 has no effect.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
