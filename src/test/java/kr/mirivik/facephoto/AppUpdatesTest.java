/*
 * Tests the app's self-update flow: a Publisher releases a signed build, AppUpdates.check
 * downloads and verifies it into verified-updates/2.apk, and MainActivity offers it in a dialog
 * and starts the installer. Before each test the Device is booted, photo and notification
 * permissions are granted, the app is signed with the publisher's certificate, and a fresh
 * Publisher is made. After each test DistributionServer.serve is given null. The UpdateJob tests
 * call the service's callbacks directly and wait on its private worker before asserting. The
 * refusal tests tamper with one manifest field or with the APK itself and expect the check to
 * throw and leave nothing ready.
 */
package kr.mirivik.facephoto;

import static kr.mirivik.facephoto.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;

import kr.mirivik.facephoto.device.Device;
import kr.mirivik.facephoto.device.DistributionServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    /**
     * The Robolectric application that every AppUpdates call, preference and system service in
     * these tests is read through.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Publisher publisher;

    @Before public void device() throws Exception {
        Device.boot();
        // Notification permission is granted so the update notification checked under id 3702 can
        // be posted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
        // The app is signed with the same key the publisher signs releases with; the refusal test
        // expects GeneralSecurityException whenever OTHER_KEY or no key is used instead.
        Device.signApp(app, Publisher.KEY.getCertificate().getEncoded());
        publisher = new Publisher();
    }

    @After public void unpublish() throws Exception { DistributionServer.serve(null); }

    /**
     * AppUpdates.check runs on a worker thread. Its exceptions arrive unwrapped through
     * offMainThread, which lets refused() test their type directly.
     */
    private boolean check() throws Exception {
        return offMainThread(() -> AppUpdates.check(app));
    }

    /**
     * Where a verified build is expected to land: it is named by its version code, so release(2)
     * should produce 2.apk.
     */
    private File ready() { return new File(app.getFilesDir(), "verified-updates/2.apk"); }

    private AlertDialog offer() {
        // Waits until a dialog is both created and showing, because the offer appears only after
        // the background check posts back to the main thread.
        until("update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The title is checked so that some other dialog is never taken for the update offer.
        assertEquals("포토-샘플앱 업데이트 알림", shadowOf(d).getTitle().toString());
        return d;
    }

    @Test public void startDownloadsVerifiesNotifiesAndOffersTheUpdate() throws Exception {
        publisher.release(2);
        // Starting from the launcher intent is enough to run the check, the download, the
        // notification and the offer, with no call to check() first.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        String message = shadowOf(offer()).getMessage().toString();
        // The message gives the installed version 1.0, the new version 1.2, and then the release
        // notes.
        assertTrue(message, message.startsWith("현재 버전 : 1.0\n새 버전 : 1.2\n\n[이번 업데이트]\n보정이 더 자연스러워졌습니다."));
        assertTrue(ready().isFile());
        // Exactly one entry in verified-updates, so no temporary or partial download is left
        // beside 2.apk.
        assertEquals(1, ready().getParentFile().list().length);
        // The preferences record the ready version code (2) and its version name ("1.2") that the
        // offer is built from.
        assertEquals(2, AppUpdates.prefs(app).getLong("ready", 0));
        assertEquals("1.2", AppUpdates.prefs(app).getString("version", ""));
        // The notification uses id 3702, the same number as the scheduled job id, on
        // AppUpdates.CHANNEL, with the release notes as its text.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3702);
        assertEquals(AppUpdates.CHANNEL, n.getChannelId());
        assertEquals("보정이 더 자연스러워졌습니다.", shadowOf(n).getContentText().toString());
        c.pause();
    }

    private void install() {
        // After the positive button is clicked, the main looper is idled so that whatever activity
        // it starts is recorded before the caller inspects it.
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void offerInstallsThroughTheUnknownSourcesScreenAndFileProvider() throws Exception {
        publisher.release(2);
        assertTrue(check());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = c.get();
        install();
        // Without permission to install packages, the first click opens the unknown-sources
        // settings for this package with request code 19, instead of the installer.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + Publisher.PACKAGE), settings.intent.getData());
        assertEquals(19, settings.requestCode);
        // The old dialog is cleared so that the next offer() waits for a new one, not the one
        // already dismissed.
        ShadowAlertDialog.reset();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The result is RESULT_CANCELED, yet the offer comes back because the permission is now
        // granted, so the activity has to recheck the permission rather than trust the result
        // code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        install();
        // The second click launches the package installer through ACTION_VIEW on a content URI
        // under the updates authority, with read permission granted, rather than a file path.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.parse("content://kr.mirivik.facephoto.updates/updates/2.apk"), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ShadowAlertDialog.reset();
        // A new MAIN intent shows the offer again while the build is still ready.
        c.newIntent(new Intent(Intent.ACTION_MAIN));
        offer();
    }

    private JobParameters params() {
        // JobParameters has no public constructor, so it is built by reflection with job id 3702
        // and null, zero or false for everything else. The argument list has to match the hidden
        // constructor of the Android level Robolectric runs.
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ReflectionHelpers.ClassParameter.from(IBinder.class, null),
                ReflectionHelpers.ClassParameter.from(String.class, null),
                ReflectionHelpers.ClassParameter.from(int.class, 3702),
                ReflectionHelpers.ClassParameter.from(PersistableBundle.class, null),
                ReflectionHelpers.ClassParameter.from(Bundle.class, null),
                ReflectionHelpers.ClassParameter.from(ClipData.class, null),
                ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(Uri[].class, null),
                ReflectionHelpers.ClassParameter.from(String[].class, null),
                ReflectionHelpers.ClassParameter.from(Network.class, null));
    }

    private static void drain(UpdateJob job) throws InterruptedException {
        // UpdateJob's private executor. Shutdown lets queued work finish, and the 30-second wait
        // makes sure jobFinished has been called before the test asserts.
        ExecutorService worker = ReflectionHelpers.getField(job, "worker");
        worker.shutdown();
        assertTrue(worker.awaitTermination(30, TimeUnit.SECONDS));
    }

    @Test public void updateJobIsScheduledOnceAndRunsTheCheck() throws Exception {
        // Scheduling twice must still leave only one pending job.
        AppUpdates.schedule(app);
        AppUpdates.schedule(app);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertEquals(1, scheduler.getAllPendingJobs().size());
        JobInfo job = scheduler.getPendingJob(3702);
        assertTrue(job.isPersisted() && job.isPeriodic());
        // The job repeats every 12 hours, which is 12 × 60 × 60 × 1000 = 43,200,000 ms, needs any
        // network, and survives reboots.
        assertEquals(12 * 60 * 60 * 1000L, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertEquals(UpdateJob.class.getName(), job.getService().getClassName());

        publisher.release(2);
        UpdateJob ok = Robolectric.buildService(UpdateJob.class).create().get();
        // True means the work continues on the worker. Finished without a reschedule means the
        // check succeeded, and the build is then ready.
        assertTrue(ok.onStartJob(params()));
        drain(ok);
        assertTrue(shadowOf(ok).getIsJobFinished());
        assertFalse(shadowOf(ok).getIsRescheduleNeeded());
        assertTrue(ready().isFile());
    }

    @Test public void updateJobRetriesAFailedCheckAndStopCancelsIt() throws Exception {
        // With latest.json gone the check fails, so the job finishes and asks to be rescheduled.
        new File(publisher.dir, "latest.json").delete();
        UpdateJob failing = Robolectric.buildService(UpdateJob.class).create().get();
        assertTrue(failing.onStartJob(params()));
        drain(failing);
        assertTrue(shadowOf(failing).getIsJobFinished());
        assertTrue(shadowOf(failing).getIsRescheduleNeeded());

        UpdateJob stopped = Robolectric.buildService(UpdateJob.class).create().get();
        synchronized (AppUpdates.class) {         // holds the check until the system has stopped the job
            assertTrue(stopped.onStartJob(params()));
            // onStopJob returns true, asking for a retry. The still-pending check has to be
            // cancelled and no jobFinished sent.
            assertTrue(stopped.onStopJob(params()));
        }
        drain(stopped);
        assertTrue(((Future<?>) ReflectionHelpers.getField(stopped, "pending")).isCancelled());
        assertFalse(shadowOf(stopped).getIsJobFinished());
    }

    /**
     * Releases apk with the manifest altered by edit and signed with signedWith. The check must
     * throw the expected type and leave neither the file nor a ready entry.
     */
    private void refused(Class<? extends Exception> expected, byte[] apk, Consumer<JSONObject> edit,
            KeyStore.PrivateKeyEntry signedWith) throws Exception {
        publisher.release(apk, 2, edit, signedWith);
        try {
            check();
            fail("accepted");
        } catch (Exception e) {
            assertTrue(e.toString(), expected.isInstance(e));
        }
        assertFalse(ready().exists());
        assertNull(AppUpdates.ready(app));
    }

    @Test public void refusesWhatIsNotSignedAndDeclaredRightly() throws Exception {
        byte[] good = Publisher.apk(Publisher.PACKAGE, 2, Publisher.KEY);
        // The manifest is signed with the wrong key, and then its declared package is changed.
        refused(GeneralSecurityException.class, good, p -> { }, Publisher.OTHER_KEY);
        refused(GeneralSecurityException.class, good, p -> put(p, "package", "kr.other.app"), Publisher.KEY);
        // A file name that climbs out with ../ must be refused before anything is written.
        refused(IOException.class, good, p -> put(p, "file", "../Claude-1.2-2.apk"), Publisher.KEY);
        // One byte over 160 MiB (160 << 20 = 167,772,160 bytes) is refused on the declared size
        // alone. One byte more or less than the real APK is refused after the download, and so is
        // a wrong SHA-256.
        refused(IOException.class, good, p -> put(p, "bytes", (160 << 20) + 1), Publisher.KEY);
        refused(IOException.class, good, p -> put(p, "bytes", good.length + 1), Publisher.KEY);
        refused(IOException.class, good, p -> put(p, "bytes", good.length - 1), Publisher.KEY);
        refused(IOException.class, good, p -> put(p, "sha256", "AAAA"), Publisher.KEY);
        // The APK itself is checked as well: its package, its version code (3 against the declared
        // 2), its signer, and that it is signed at all.
        refused(GeneralSecurityException.class, Publisher.apk("kr.other.app", 2, Publisher.KEY), p -> { }, Publisher.KEY);
        refused(GeneralSecurityException.class, Publisher.apk(Publisher.PACKAGE, 3, Publisher.KEY), p -> { }, Publisher.KEY);
        refused(GeneralSecurityException.class, Publisher.apk(Publisher.PACKAGE, 2, Publisher.OTHER_KEY), p -> { }, Publisher.KEY);
        refused(GeneralSecurityException.class, Publisher.apk(Publisher.PACKAGE, 2, null), p -> { }, Publisher.KEY);
        // A release at version code 1, the version already installed, is not an update, so check
        // returns false rather than throwing.
        publisher.release(good, 1, p -> { }, Publisher.KEY);
        assertFalse(check());
        assertNull(AppUpdates.ready(app));
    }

    private static void put(JSONObject o, String key, Object value) {
        // Wraps the checked JSONException so that put can be used inside the Consumer lambdas.
        try { o.put(key, value); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    @Test public void aReadyUpdateIsNotFetchedAgainAndLapsesOnceInstalled() throws Exception {
        publisher.release(2);
        assertTrue(check());
        // The served APK is deleted, so a second successful check proves the ready build is
        // reused, not downloaded again.
        new File(publisher.dir, "Claude-1.2-2.apk").delete();
        assertTrue(check());
        assertEquals(ready(), AppUpdates.ready(app));
        // Once the installed version code reaches 2, ready() returns null because the ready build
        // is no longer newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(Publisher.PACKAGE).setLongVersionCode(2);
        assertNull(AppUpdates.ready(app));
    }
}
