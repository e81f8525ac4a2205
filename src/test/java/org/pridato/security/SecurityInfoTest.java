/*
 * Checks SecurityInfo's signature checks against the debug.cer certificate and its CRC logging
 * against a one-entry APK written for the test.
 */
package org.pridato.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SecurityInfoTest {

    @Test
    public void aDebugSignedPackageIsDebuggableAndNotRelease() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getInternalMutablePackageInfo gives the record the package manager itself returns, so
        // the debug certificate set here is what SecurityInfo reads.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[] { new Signature(getClass().getResourceAsStream("/debug.cer").readAllBytes()) };

        assertTrue(SecurityInfo.isDebuggable(context));
        assertFalse(SecurityInfo.isRelease(context));
        // The expected hash is Signature.hashCode() written in decimal.
        assertEquals(String.valueOf(info.signatures[0].hashCode()), SecurityInfo.getSignatureHash(context));
    }

    @Test
    public void packageCrcLogsEachEntry() throws Exception {
        final File apk = File.createTempFile("package", ".apk");
        apk.deleteOnExit();
        // Closing the stream at the end of the try writes the zip's central directory before the
        // file is read.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex".getBytes("UTF-8"));
        }
        // This is the CRC32 of the same three bytes, the value the zip stores for the entry.
        CRC32 crc = new CRC32();
        crc.update("dex".getBytes("UTF-8"));

        // Only getPackageCodePath is overridden, pointing at the temporary APK; everything else
        // comes from the test application.
        SecurityInfo.getPackageCRC(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageCodePath() {
                return apk.getPath();
            }
        });
        assertEquals("Entry: classes.dex CRC: " + crc.getValue(), ShadowLog.getLogsForTag("SecurityInfo").get(0).msg);
    }
}
