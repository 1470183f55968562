/*
 * The start: runs the app as a phone does. Robolectric is the device; its MediaStore holds the
 * images of the folder named by -Dphotos, photo and notification permission are granted, and
 * -Ddownloads may name a folder for the stand-in distribution server. MainActivity is started from
 * the launcher intent, the app's background work is let finish, and a PNG of the screen is saved
 * and its path printed. Run it with the README's start command (surefire -Dtest=Phone).
 */
package kr.mirivik.facephoto.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import kr.mirivik.facephoto.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class Phone {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
        Device.boot();
        File folder = new File(System.getProperty("photos", "photos")).getAbsoluteFile();
        File[] files = folder.listFiles(f -> f.isFile() && f.getName().matches("(?i).+\\.(jpe?g|png|webp)"));
        if (files == null) throw new IllegalArgumentException("no photo folder: " + folder);
        Arrays.sort(files);
        for (File f : files) {
            MediaStoreProvider.add(app.getContentResolver(), f.getName(), folder.getName(), f.lastModified(),
                    Files.readAllBytes(f.toPath()));
        }
        if (System.getProperty("signer") != null) {
            byte[] cert = Files.readAllBytes(new File(System.getProperty("signer")).toPath());
            Device.signApp(app, CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)).getEncoded());
        }
        if (System.getProperty("downloads") != null) DistributionServer.serve(new File(System.getProperty("downloads")));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        Device.settle(2000, 60000);
        File png = Device.screenshot(phone.get(), new File("target/screen.png").getAbsoluteFile());
        System.out.println("screen: " + png);
    }
}
