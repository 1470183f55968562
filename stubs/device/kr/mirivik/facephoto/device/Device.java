/*
 * The stand-in device's own steps for the start and the tests: registering its MediaStore, letting
 * the main looper run what the app's background threads post until they go quiet, and a PNG of
 * the screen.
 */
package kr.mirivik.facephoto.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

public final class Device {
    private Device() {}

    public static void registerMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Runs the main looper until nothing new has arrived for quietMillis, or maxMillis pass. */
    public static void settle(long quietMillis, long maxMillis) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + maxMillis, quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietMillis) {
            if (!main.isIdle() || main.getNextScheduledTaskTime().toMillis() > 0) {
                main.idleFor(Duration.ofMillis(100));
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    public static File screenshot(Activity activity, File png) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
