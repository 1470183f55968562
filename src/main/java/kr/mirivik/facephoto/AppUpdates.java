/*
 * Checks a distribution server for a newer build of the running app, downloads and verifies it,
 * and offers it for installation. schedule registers a persisted 12-hour job backed by UpdateJob,
 * and check does the blocking network work. check accepts a manifest only if it is signed with the
 * installed app's own certificate. It then downloads the named APK under a size cap and checks its
 * length, SHA-256, package, version code and signer before moving it into verified-updates. The
 * SharedPreferences keys "ready", "version" and "notes" carry the result to ready, notifyReady and
 * offer, which shows the install dialog.
 */
package kr.mirivik.facephoto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * Serves as both the notification channel id and the SharedPreferences file name.
     */
    static final String CHANNEL = "claude_updates";
    private static final String BASE =
            "http://downloads.example/downloads/claude/";
    /**
     * Used as the scheduler job id and also as the notification id, so each new ready notice
     * replaces the previous one.
     */
    private static final int JOB = 3702;
    /**
     * 160 << 20 = 167,772,160 bytes, the largest APK size a manifest may declare.
     */
    private static final int LIMIT = 160 << 20;

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE); }
    /**
     * Automatic updates stay on unless "auto" has been stored as false.
     */
    static boolean enabled(Context c) { return prefs(c).getBoolean("auto", true); }

    static void schedule(Context c) {
        NotificationManager n = c.getSystemService(NotificationManager.class);
        n.createNotificationChannel(new NotificationChannel(CHANNEL,
                "포토-샘플앱 업데이트", NotificationManager.IMPORTANCE_DEFAULT));
        JobScheduler s = c.getSystemService(JobScheduler.class);
        if (!enabled(c)) { s.cancel(JOB); return; }
        // A job is scheduled only when none is pending, so repeated calls keep the existing period
        // instead of restarting it; 12L * 60 * 60 * 1000 = 43,200,000 ms.
        if (s.getPendingJob(JOB) == null)
            s.schedule(new JobInfo.Builder(JOB, new ComponentName(c, UpdateJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(12L * 60 * 60 * 1000).setPersisted(true).build());
    }

    /**
     * Only an exact 200 is accepted, and because redirects are not followed, a 3xx response also
     * fails. On success the caller owns the connection and must disconnect it.
     */
    private static HttpURLConnection open(String name) throws IOException {
        HttpURLConnection c = (HttpURLConnection)
                new URL(BASE + name).openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(20000);
        c.setInstanceFollowRedirects(false); c.setUseCaches(false);
        if (c.getResponseCode() != 200) {
            c.disconnect(); throw new IOException("배포 서버에 연결할 수 없습니다.");
        }
        return c;
    }
    /**
     * The limit is tested before each write, so out never receives more than max bytes. With max
     * 16384 and reads of 10000 then 8000, the second read fails because 8000 > 6384. Writing the
     * test as n > max - total avoids overflowing total + n.
     */
    private static void copy(InputStream in, OutputStream out, int max) throws IOException {
        byte[] b = new byte[65536]; int n, total = 0;
        while ((n = in.read(b)) != -1) {
            // Checking the interrupt flag per 64 KiB chunk lets a cancelled worker stop a long
            // download.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            if (n > max - total) throw new IOException("배포 파일 크기가 올바르지 않습니다.");
            total += n; out.write(b, 0, n);
        }
    }
    private static PackageInfo installed(Context c) throws PackageManager.NameNotFoundException {
        return c.getPackageManager().getPackageInfo(c.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
    }
    /**
     * Rejects missing signing info and any package with more or fewer than one content signer.
     * Returns the encoded certificate bytes, which check uses both as the verification key and for
     * comparison.
     */
    private static byte[] signer(PackageInfo p) throws GeneralSecurityException {
        if (p == null || p.signingInfo == null
                || p.signingInfo.getApkContentsSigners().length != 1)
            throw new GeneralSecurityException("배포 서명을 확인할 수 없습니다.");
        return p.signingInfo.getApkContentsSigners()[0].toByteArray();
    }
    /**
     * Returns the stored APK only while its recorded code is strictly newer than the installed
     * one. Once that version is installed, or if "ready" is still 0 or the lookup fails, the
     * result is null.
     */
    static File ready(Context c) {
        long code = prefs(c).getLong("ready", 0);
        try { if (code <= installed(c).getLongVersionCode()) return null; }
        catch (Exception e) { return null; }
        File f = new File(c.getFilesDir(), "verified-updates/" + code + ".apk");
        return f.isFile() ? f : null;
    }

    /** Blocking network work. Call only on a worker thread. */
    static synchronized boolean check(Context c) throws Exception {
        PackageInfo cur = installed(c);
        // The timestamp makes every manifest URL distinct, so no cached copy is served.
        HttpURLConnection lc = open("latest.json?t=" + System.currentTimeMillis());
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        try (InputStream in = lc.getInputStream()) { copy(in, meta, 16384); }
        finally { lc.disconnect(); }
        JSONObject o = new JSONObject(meta.toString("UTF-8"));
        // The payload is verified as raw bytes before it is parsed, so every field read below
        // comes from signed content.
        byte[] payload = Base64.decode(o.getString("payload"), Base64.DEFAULT);
        Signature sig = Signature.getInstance("SHA256withRSA");
        // The key comes from the installed app's own signing certificate, so only manifests signed
        // with that key pass.
        byte[] cert = signer(cur);
        sig.initVerify(CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert)));
        sig.update(payload);
        if (!sig.verify(Base64.decode(o.getString("signature"), Base64.DEFAULT)))
            throw new GeneralSecurityException("업데이트 안내 서명이 일치하지 않습니다.");
        JSONObject m = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        long code = m.getLong("versionCode");
        if (!c.getPackageName().equals(m.getString("package")))
            throw new GeneralSecurityException();
        if (code <= cur.getLongVersionCode()) return false;
        File current = ready(c);
        // Skips the download when a stored file is at least as new. For example, with "ready" = 42
        // and a manifest code of 42, this returns true with no further network use.
        if (current != null && prefs(c).getLong("ready", 0) >= code) return true;
        String name = m.getString("file");
        // The pattern allows no slash, so BASE + name cannot leave the BASE directory.
        if (!name.matches("Claude-[0-9.]+-[0-9]+\\.apk"))
            throw new IOException("배포 파일 이름 오류");
        // The declared size sets both the copy limit and the exact length required afterwards.
        int bytes = m.getInt("bytes");
        if (bytes <= 0 || bytes > LIMIT) throw new IOException("배포 파일 크기 오류");
        File dir = new File(c.getFilesDir(), "verified-updates");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("저장 공간 오류");
        // The temp file is created in the target directory, so the later move stays within one
        // filesystem.
        File tmp = File.createTempFile("incoming", ".apk", dir);
        try {
            HttpURLConnection hc = open(name);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new DigestInputStream(hc.getInputStream(), digest);
                 OutputStream out = new FileOutputStream(tmp)) {
                copy(in, out, bytes);
            } finally { hc.disconnect(); }
            if (tmp.length() != bytes || !MessageDigest.isEqual(digest.digest(),
                    Base64.decode(m.getString("sha256"), Base64.DEFAULT)))
                throw new IOException("APK 무결성 검사 실패");
            // Reads the downloaded archive's own metadata. It must name the installed package,
            // carry the manifest's version code and have the same single signer certificate as the
            // installed app.
            PackageInfo apk = c.getPackageManager().getPackageArchiveInfo(
                    tmp.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
            if (apk == null || !apk.packageName.equals(cur.packageName)
                    || apk.getLongVersionCode() != code
                    || !Arrays.equals(cert, signer(apk)))
                throw new GeneralSecurityException("APK 서명이 일치하지 않습니다.");
            File dest = new File(dir, code + ".apk");
            Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // commit() writes synchronously, so ready() sees the new code as soon as check
            // returns.
            prefs(c).edit().putLong("ready", code)
                    .putString("version", m.getString("versionName"))
                    .putString("notes", m.optString("notes", "")).commit();
            File[] old = dir.listFiles();
            // Removes every other file in the directory, including older APKs and leftover temp
            // files.
            if (old != null) for (File f : old) if (!f.equals(dest)) f.delete();
            notifyReady(c);
            return true;
        } finally { tmp.delete(); }
    }

    private static void notifyReady(Context c) {
        NotificationManager n = c.getSystemService(NotificationManager.class);
        // Does nothing if notifications are off or, on API 33 and later, the runtime permission
        // has not been granted.
        if (!n.areNotificationsEnabled() || (Build.VERSION.SDK_INT >= 33
                && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)) return;
        Intent i = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent p = PendingIntent.getActivity(c, 124, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String notes = prefs(c).getString("notes", "");
        if (notes.isEmpty()) notes = "업데이트 다운로드 완료 · 눌러서 설치하세요.";
        n.notify(JOB, new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.face_editor)
                .setContentTitle("포토-샘플앱 "
                        + prefs(c).getString("version", "") + " 업데이트")
                .setContentText(notes)
                .setStyle(new Notification.BigTextStyle().bigText(notes))
                .setAutoCancel(true).setContentIntent(p).build());
    }

    /**
     * Does nothing without a ready APK, or if the activity is finishing or destroyed, so the
     * dialog is never attached to a dying window.
     */
    static void offer(Activity activity) {
        File apk = ready(activity);
        if (apk == null || activity.isFinishing() || activity.isDestroyed()) return;
        // "?" is shown when the app's own version lookup fails.
        String cur = "?";
        try { cur = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; }
        catch (Exception ignored) {}
        String notes = prefs(activity).getString("notes", "");
        String msg = "현재 버전 : " + cur + "\n새 버전 : " + prefs(activity).getString("version", "")
                + (notes.isEmpty() ? "" : "\n\n[이번 업데이트]\n" + notes)
                + "\n\n지금 설치할까요?";
        new AlertDialog.Builder(activity)
                .setTitle("포토-샘플앱 업데이트 알림").setMessage(msg)
                .setNegativeButton("나중에", null)
                .setPositiveButton("설치", (d, w) -> {
                    try {
                        // Without install permission, opens this app's unknown-sources settings
                        // page with request code 19 and returns. The dialog is gone by then, so
                        // installing needs a later offer.
                        if (!activity.getPackageManager().canRequestPackageInstalls()) {
                            activity.startActivityForResult(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())), 19);
                            return;
                        }
                        // The authority must match a FileProvider whose paths cover the
                        // verified-updates directory, or getUriForFile rejects the file.
                        Uri uri = FileProvider.getUriForFile(activity,
                                activity.getPackageName() + ".updates", apk);
                        // The read grant lets the system installer open the content URI.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, "설치 화면을 열 수 없습니다.",
                                Toast.LENGTH_LONG).show();
                    }
                }).show();
    }
}
