/*
 * Builds the test photos and provides the helpers both test classes use: face-like bitmaps drawn
 * in fixed colours, PNG encoding and insertion through MediaStoreProvider, a per-channel colour
 * distance, and helpers that pump the main looper until a condition holds, run work on a worker
 * thread, and find or click shown views by text. Faces are ovals of SKIN on BACKGROUND with EYE or
 * LID ovals placed relative to each box, so tests can pick pixels known to lie inside or outside a
 * face.
 */
package kr.mirivik.facephoto;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kr.mirivik.facephoto.device.MediaStoreProvider;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Photos made for the tests, and ways to wait for and find what the app shows. */
final class Fixtures {
    /**
     * LID stands in for closed eyes in place of EYE. SKIN is also the reference that saved pixels
     * are measured against.
     */
    static final int SKIN = Color.rgb(224, 172, 138), LID = Color.rgb(206, 150, 118);
    static final int EYE = Color.rgb(30, 25, 25), BACKGROUND = Color.rgb(40, 60, 90);

    private Fixtures() {}

    /** Skin-toned ovals on a plain background, each with two eyes where the detector looks. */
    static Bitmap faces(int w, int h, boolean open, RectF... boxes) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(BACKGROUND);
        Paint p = new Paint();
        for (RectF box : boxes) {
            p.setColor(SKIN);
            c.drawOval(box, p);
            p.setColor(open ? EYE : LID);
            // Eyes sit 32% and 68% across the box and 40% down it, each 28% of the box wide and
            // 13% tall. For face(): the box is 60..240 by 40..320, so the eyes are centred at x =
            // 117.6 and 182.4, y = 152, and are each 50.4 × 36.4.
            for (float x : new float[] {.32f, .68f}) {
                float cx = box.left + x * box.width(), cy = box.top + .40f * box.height();
                c.drawOval(cx - .14f * box.width(), cy - .065f * box.height(),
                        cx + .14f * box.width(), cy + .065f * box.height(), p);
            }
        }
        return b;
    }

    /**
     * A single 300 × 360 portrait whose face box leaves a margin of background on every side.
     */
    static Bitmap face(boolean open) { return faces(300, 360, open, new RectF(60, 40, 240, 320)); }

    /**
     * Two equal faces side by side in a 400 × 240 frame, for the group-photo path.
     */
    static Bitmap group() { return faces(400, 240, true, new RectF(20, 30, 180, 210), new RectF(220, 30, 380, 210)); }

    /**
     * Background only, with no face to find.
     */
    static Bitmap plain(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(BACKGROUND);
        return b;
    }

    static byte[] png(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect and a decoded photo matches the
        // bitmap exactly.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static Uri add(String name, String album, long taken, Bitmap photo) throws Exception {
        return MediaStoreProvider.add(resolver(), name, album, taken, png(photo));
    }

    /**
     * The largest of the red, green and blue differences; alpha is ignored. SKIN against LID gives
     * max(18, 22, 20) = 22.
     */
    static int distance(int a, int b) {
        return Math.max(Math.abs(Color.red(a) - Color.red(b)), Math.max(Math.abs(Color.green(a) - Color.green(b)),
                Math.abs(Color.blue(a) - Color.blue(b))));
    }

    static ContentResolver resolver() { return RuntimeEnvironment.getApplication().getContentResolver(); }

    /** Runs the main looper, and what the app's threads post to it, until done holds. */
    static void until(String what, BooleanSupplier done) {
        // A 60-second wall-clock limit, because the app's threads run in real time and do not
        // follow the paused looper clock.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Each round moves the main looper's clock on by 100 ms to run delayed posts, then
            // sleeps 10 ms so worker threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Runs job on a worker thread, as the app does, and throws what it threw. */
    static <T> T offMainThread(Callable<T> job) throws Exception {
        // A new single thread per call, shut down in finally whether job returned or threw.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(job).get();
        } catch (ExecutionException e) {
            // Rethrows the job's own exception, so callers see the type it threw rather than
            // ExecutionException.
            throw (Exception) e.getCause();
        } finally {
            worker.shutdown();
        }
    }

    /**
     * Depth-first and in preorder, including root itself. Only views currently shown are
     * collected, though hidden groups are still searched.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && root.isShown()) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The shown TextView (or Button) whose text starts with prefix, or null. */
    static TextView text(View root, String prefix) {
        // The first match in depth-first order wins, so a prefix shared by two visible texts
        // resolves to the one higher in the tree.
        for (TextView t : views(root, TextView.class)) if (t.getText().toString().startsWith(prefix)) return t;
        return null;
    }

    static void click(View root, String prefix) {
        TextView t = text(root, prefix);
        // A missing view fails the test with the prefix named, instead of throwing
        // NullPointerException.
        if (t == null) fail("no view shows " + prefix);
        t.performClick();
    }
}
