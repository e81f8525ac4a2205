/*
 * Inspects the signing certificates of the running app's own package. Each signature check asks
 * the package manager for the package's signatures, parses each one as an X.509 certificate, and
 * compares its subject name with one of two fixed distinguished names: one for the debug key and
 * one for the release key. Lookup and parse failures are swallowed or logged, so callers receive
 * false or null instead of an exception. getPackageCRC works differently: it opens the installed
 * package file as a zip archive and logs the name and CRC of every entry.
 */
package org.pridato.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.security.auth.x500.X500Principal;

import org.pridato.util.Log;

public class SecurityInfo {

    /**
     * Subject of the certificate that the Android build tools generate for debug signing.
     * X500Principal equality compares canonical forms, so spacing or case differences in a
     * certificate's name do not prevent a match.
     */
    private static final X500Principal DEBUG_DN =
        new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * Subject expected on the release signing certificate. isRelease and getSignatureHash both
     * compare against it.
     */
    private static final X500Principal RELEASE_DN =
    		new X500Principal("CN=Jane Doe, OU=Example Unit, O=Example Org, L=Springfield, ST=Springfield, C=ES");


    //================================================================================
    // Methods
    //================================================================================

    public static boolean isDebuggable(final Context context) {
        // Stays false unless a certificate matches, so an empty signature array, a missing package
        // or an unparsable certificate all yield false.
        boolean debuggable = false;

        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES);
            Signature[] signatures = pinfo.signatures;

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // Each pass overwrites debuggable, so the break on the first match is what keeps a
            // true result. Without it, a later non-matching signature would reset the flag to
            // false.
            for ( Signature signature : signatures ) {
                ByteArrayInputStream stream = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate cert  = (X509Certificate) cf.generateCertificate(stream);
                debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                if ( debuggable )
                    break;
            }
        } catch ( PackageManager.NameNotFoundException e ) {
        	// If our package is not found we returns no debuggable
        } catch ( CertificateException e ) {
            // We don't return the exception...
        }

        return debuggable;
    }

    public static boolean isRelease(final Context context) {
        // Same flow as isDebuggable, but compared against RELEASE_DN. The break after a match
        // likewise protects the true value from being overwritten.
        boolean release = false;

        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES);
            Signature[] signatures = pinfo.signatures;

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            for ( Signature signature : signatures ) {
                ByteArrayInputStream stream = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate cert  = (X509Certificate) cf.generateCertificate(stream);
                release = cert.getSubjectX500Principal().equals(RELEASE_DN);
                if ( release )
                    break;
            }

	        
        } catch ( PackageManager.NameNotFoundException e ) {
        	// If our package is not found we returns no-release
        } catch ( CertificateException e ) {
            // We don't return the exception...
        }

        return release;
    }

    /**
     * Walks the signatures in order and returns on the first one whose certificate subject is
     * either the debug or the release name. It returns null when none matches or when the lookup
     * fails, and the failures are logged.
     */
    public static String getSignatureHash(final Context context) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            for (Signature signature : packageInfo.signatures) {
                ByteArrayInputStream stream = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                if (cert.getSubjectX500Principal().equals(DEBUG_DN)
                        || cert.getSubjectX500Principal().equals(RELEASE_DN)) {
                    // The decimal text of the signature's hashCode, so a hash of -12345 is
                    // returned as "-12345".
                    return String.valueOf(signature.hashCode());
                }
            }
        } catch(PackageManager.NameNotFoundException exception) {
            Log.e(SecurityInfo.class.getSimpleName(), exception.getLocalizedMessage());
        } catch(CertificateException exception) {
            Log.e(SecurityInfo.class.getSimpleName(), exception.getLocalizedMessage());
        }

        return null;
    }

    public static String getPackageCRC(final Context context) {

        try {
            // getPackageCodePath gives the path of the installed package archive, which ZipFile
            // reads to enumerate its entries.
            ZipFile zipFile = new ZipFile(context.getPackageCodePath());

            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Nothing is computed from the entries; each is only logged. ZipEntry.getCrc gives
                // -1 for an entry whose CRC is not known.
                Log.d(SecurityInfo.class, "Entry: " + entry.getName() + " CRC: " + entry.getCrc());
            }

            zipFile.close();
        } catch (IOException exception) {
            // Failures opening or reading the archive are logged under the class's simple name.
            Log.e(SecurityInfo.class.getSimpleName(), exception.getLocalizedMessage());
        }

        return null;
    }
}
