/*
 * The stand-in device's own steps for the start and the tests: booting it with its MediaStore,
 * letting the main looper run what the app's background threads post until they go quiet, a PNG
 * of the screen with its dialogs, and the installed app's signing certificate, as a phone holds
 * the app's signature.
 */
package kr.mirivik.facephoto.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

public final class Device {
    private Device() {}

    /**
     * Boots the device: registers its MediaStore and decodes a picture from a file on the main
     * thread, so that the native graphics runtime makes its JNI class references there. Left to a
     * worker thread of the app, that first step can abort the JVM ("JniConstants: Class not found").
     */
    public static void boot() throws IOException {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File png = File.createTempFile("boot", ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(png)).recycle();
        png.delete();
    }

    /** The device reports the installed app as signed with this DER-encoded certificate. */
    public static void signApp(Context c, byte[] certificate) {
        PackageInfo app = shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName());
        app.signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(app.signingInfo)).setSignatures(new Signature[] {new Signature(certificate)});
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
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);            // the dim behind a dialog, which sits in the middle
            canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
