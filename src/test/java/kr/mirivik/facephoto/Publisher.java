/*
 * Builds what a release server holds for update tests: two RSA keys made once per class load,
 * small APKs packaged by aapt and optionally JAR-signed, and a latest.json whose signed payload
 * describes one APK. A Publisher makes a temporary root, keeps its downloads/claude folder in dir,
 * and points DistributionServer at that root, so files written by release are what the server
 * answers with. Tests choose the key that signs latest.json and may edit the payload before it is
 * signed.
 */
package kr.mirivik.facephoto;

import kr.mirivik.facephoto.device.DistributionServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

/** The publisher's side: keys, small real APKs signed with them, and latest.json on the stand-in server. */
final class Publisher {
    static final String PACKAGE = "kr.mirivik.facephoto";
    /**
     * key wraps any failure in an IllegalStateException, so a missing or failing keytool breaks
     * loading of this class.
     */
    static final KeyStore.PrivateKeyEntry KEY = key("publisher"), OTHER_KEY = key("other");
    final File dir;

    Publisher() throws Exception {
        File root = Files.createTempDirectory("downloads").toFile();
        dir = new File(root, "downloads/claude");
        dir.mkdirs();
        // serve replaces the root it answers from on every call, so the most recently built
        // Publisher is the one served.
        DistributionServer.serve(root);
    }

    private static KeyStore.PrivateKeyEntry key(String name) {
        try {
            File store = File.createTempFile(name, ".p12");
            // createTempFile leaves an empty file behind; deleting it lets keytool create a new
            // PKCS12 store instead of trying to load an empty one.
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name, "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret123")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) { ks.load(in, "secret123".toCharArray()); }
            // The alias equals name, so the entry read back is the pair keytool just generated;
            // the store and the entry share the one password.
            return (KeyStore.PrivateKeyEntry) ks.getEntry(name, new KeyStore.PasswordProtection("secret123".toCharArray()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An aapt-built APK, JAR-signed with signer unless it is null. */
    static byte[] apk(String pkg, long code, KeyStore.PrivateKeyEntry signer) throws Exception {
        File work = Files.createTempDirectory("apk").toFile();
        File manifest = new File(work, "AndroidManifest.xml"), raw = new File(work, "raw.apk"), signed = new File(work, "signed.apk");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"" + code + "\" android:versionName=\"1." + code + "\"/>");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", raw.getPath()).inheritIO().start();
        // aapt must be on the PATH and the framework resource APK must exist at that path;
        // otherwise packaging fails and this throws.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        if (signer == null) return Files.readAllBytes(raw.toPath());
        // The certificate path holds only the signer's own certificate.
        JarSigner jarSigner = new JarSigner.Builder(signer.getPrivateKey(), CertificateFactory.getInstance("X.509")
                .generateCertPath(List.of(signer.getCertificate()))).build();
        try (ZipFile in = new ZipFile(raw); OutputStream out = new FileOutputStream(signed)) { jarSigner.sign(in, out); }
        return Files.readAllBytes(signed.toPath());
    }

    /** Publishes apk as version 1.<code>; edit may change the payload, signedWith signs it. */
    void release(byte[] apk, long code, Consumer<JSONObject> edit, KeyStore.PrivateKeyEntry signedWith) throws Exception {
        String file = "Claude-1." + code + "-" + code + ".apk";
        // For example, code 7 gives versionName 1.7 and a file name ending in -1.7-7.apk. The
        // bytes and sha256 fields describe the APK as given; edit runs afterwards, so it can make
        // the payload disagree with the file written below.
        JSONObject payload = new JSONObject().put("package", PACKAGE).put("versionCode", code)
                .put("versionName", "1." + code).put("file", file).put("bytes", apk.length)
                .put("sha256", Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(apk)))
                .put("notes", "보정이 더 자연스러워졌습니다.");
        edit.accept(payload);
        Files.write(new File(dir, file).toPath(), apk);
        // The signature covers exactly these UTF-8 bytes, and latest.json carries them
        // Base64-encoded beside it, so re-serialising the outer JSON cannot change what was
        // signed.
        byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(signedWith.getPrivateKey());
        rsa.update(bytes);
        Files.writeString(new File(dir, "latest.json").toPath(), new JSONObject()
                .put("payload", Base64.getEncoder().encodeToString(bytes))
                .put("signature", Base64.getEncoder().encodeToString(rsa.sign())).toString());
    }

    /**
     * The plain release: an APK signed with KEY, an unedited payload, and latest.json signed with
     * KEY as well.
     */
    void release(long code) throws Exception { release(apk(PACKAGE, code, KEY), code, p -> { }, KEY); }
}
