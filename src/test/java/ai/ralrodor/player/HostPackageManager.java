package ai.ralrodor.player;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's package manager, for an archive's signers: Android's APK signature
 * verifier cannot run on the JVM, so the signers come from the archive's JAR (v1) signature,
 * which the JDK verifies. The rest of the archive is read by Android's own parser.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archivePath, int flags) {
        // The signing flag is masked off before the parent parses, so Android's parser never tries
        // to verify a signature. Signers are filled in below only when the caller asked for them.
        PackageInfo info = super.getPackageArchiveInfo(archivePath,
                flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
        if (info != null && (flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
            info.signingInfo = signers(archivePath);
            if (info.signingInfo == null) {
                return null; // unsigned or tampered, which Android refuses to parse
            }
        }
        return info;
    }

    /** The one set of certificates that signs every entry, or null. */
    private static SigningInfo signers(String archivePath) {
        // Passing true turns on JAR verification, so each entry is checked against the signature
        // as it is read.
        try (JarFile jar = new JarFile(archivePath, true)) {
            Certificate[] signers = null;
            for (JarEntry entry : Collections.list(jar.entries())) {
                // Directories and META-INF entries (the manifest and signature files) carry no
                // signers of their own.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // Reading an entry to its end checks it against the signature.
                try (InputStream in = jar.getInputStream(entry)) {
                    in.transferTo(OutputStream.nullOutputStream());
                }
                Certificate[] certificates = entry.getCertificates();
                // Every entry must carry the same certificates in the same order. An unsigned
                // entry, or a second set of signers, rejects the whole archive.
                if (certificates == null || (signers != null && !Arrays.equals(signers, certificates))) {
                    return null;
                }
                signers = certificates;
            }
            // An archive with no content entries has no signers.
            if (signers == null) {
                return null;
            }
            Signature[] signatures = new Signature[signers.length];
            for (int i = 0; i < signers.length; i++) {
                signatures[i] = new Signature(signers[i].getEncoded());
            }
            SigningInfo info = new SigningInfo();
            shadowOf(info).setSignatures(signatures);
            return info;
        } catch (Exception unreadable) {
            return null;
        }
    }
}
