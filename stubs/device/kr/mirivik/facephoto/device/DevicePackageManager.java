/*
 * Stand-in for the device's APK signature reader. Robolectric's package manager parses a
 * downloaded APK's package and version code but gives no signers, so this shadow completes
 * getPackageArchiveInfo(path, GET_SIGNING_CERTIFICATES): the signers are the certificates of the
 * APK's JAR (v1) signature as the JDK verifies them, and an unsigned, partly signed or tampered
 * APK gets none. Registered in robolectric.properties for the tests and the start, never in the app.
 */
package kr.mirivik.facephoto.device;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
        Set<Certificate> signers = signers(path);
        if (signers.isEmpty()) return info;
        Signature[] signatures = new Signature[signers.size()];
        int i = 0;
        try {
            for (Certificate c : signers) signatures[i++] = new Signature(c.getEncoded());
        } catch (Exception e) {
            return info;
        }
        info.signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(signatures);
        return info;
    }

    /** Each entry must be read whole for the JDK to check it against the signature. */
    private static Set<Certificate> signers(String path) {
        Set<Certificate> all = null;
        try (JarFile jar = new JarFile(path, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) { }
                }
                CodeSigner[] code = entry.getCodeSigners();
                Set<Certificate> these = new LinkedHashSet<>();
                if (code != null) for (CodeSigner s : code) these.add(s.getSignerCertPath().getCertificates().get(0));
                if (these.isEmpty() || (all != null && !all.equals(these))) return new LinkedHashSet<>();
                all = these;
            }
        } catch (Exception e) {
            return new LinkedHashSet<>();
        }
        return all == null ? new LinkedHashSet<>() : all;
    }
}
