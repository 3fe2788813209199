package stubs.devices;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric shadow standing in for the device package manager's reading of an APK file's
 * signatures, which the host cannot do (the framework's verifier needs native zip code): asked for
 * GET_SIGNATURES, it gives the signer certificates of the file's v1 (JAR) signature, verified entry by
 * entry; an unsigned, partly signed or altered file gives null, as the device does.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowApkSignatures extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        if ((flags & PackageManager.GET_SIGNATURES) == 0) {
            return super.getPackageArchiveInfo(path, flags);
        }
        Signature[] signatures = signers(path);
        PackageInfo info = signatures == null ? null
                : super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info != null) {
            info.signatures = signatures;
        }
        return info;
    }

    /** The certificates that signed every entry outside META-INF/, each entry read in full; else null. */
    private static Signature[] signers(String path) {
        Signature[] signers = null;
        byte[] buffer = new byte[8192];
        // Only the v1 JAR signature is read, so a file signed by APK Signature Scheme v2 or v3
        // alone gives null here, while Android accepts it.
        try (JarFile jar = new JarFile(path, true)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // the digest is checked at the end of the entry
                    }
                }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) {
                    return null;
                }
                Signature[] these = new Signature[codeSigners.length];
                for (int i = 0; i < these.length; i++) {
                    these[i] = new Signature(codeSigners[i].getSignerCertPath().getCertificates().get(0).getEncoded());
                }
                if (signers != null && !Arrays.equals(signers, these)) {
                    return null;
                }
                signers = these;
            }
        } catch (IOException | SecurityException | CertificateEncodingException e) {
            return null;
        }
        return signers;
    }
}
