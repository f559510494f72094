/*
 * Runs fmh2016 without the native library loadable, so it must repair itself. It reads the APK
 * named by applicationInfo.sourceDir, unpacks the libpisdlib.so entry for Build.CPU_ABI into
 * <dataDir>/natives, and starts again through return_server, which reopens fmh2016. When the APK
 * can't be read, fmh2016 only closes.
 */
package com.evsavo.fmh2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs in its own surefire execution, without libpisdlib on the library path, so fmh2016 has to
 * repair its install from the APK.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeRepairTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /** Points the package's APK at a zip holding the given entries, each the stand-in engine. */
    private void apk(String... entries) throws Exception
    {
        File apk = new File(app.getCacheDir(), "base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
        {
            for (String entry : entries)
            {
                zip.putNextEntry(new ZipEntry(entry));
                // Only armeabi-v7a entries get the real library, read from the file the pisdlib.so
                // system property names; every other entry holds just three bytes.
                zip.write(entry.contains("armeabi-v7a") ? Files.readAllBytes(new File(System.getProperty("pisdlib.so")).toPath()) : new byte[] { 1, 2, 3 });
            }
        }
        // The repair reads the APK from sourceDir, so this swaps in the zip just written.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = apk.getPath();
    }

    @Test
    public void unpacksTheLibraryForTheDeviceAbiAndStartsAgain() throws Exception
    {
        // With CPU_ABI set to armeabi-v7a, both lib/armeabi and lib/armeabi-v7a entries exist, and
        // only the exact match holds the library.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
        apk("lib/armeabi/libpisdlib.so", "lib/armeabi-v7a/libpisdlib.so");
        standin.Device.prepare();

        ActivityController<fmh2016> first = Robolectric.buildActivity(fmh2016.class).setup();
        assertEquals("Installing required NDK component", shadowOf(first.get().ndk_alert).getTitle());

        ActivityController<return_server> splash = Host.follow(return_server.class);
        assertTrue(first.get().isFinishing());
        assertTrue(new File(app.getApplicationInfo().dataDir, "natives/libpisdlib.so").isFile());

        // return_server reopens fmh2016, which now loads the library and reaches the dialog titled
        // with translation 2.
        Host.follow(fmh2016.class);
        assertTrue(splash.get().isFinishing());
        assertEquals(Host.text(2), String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void failedRepairJustCloses() throws Exception
    {
        // No file exists at this path, so the unpack fails.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = "/nonexistent/base.apk";

        ActivityController<fmh2016> first = Robolectric.buildActivity(fmh2016.class).setup();
        Host.waitFor("fmh2016 closes", () -> first.get().isFinishing());
        assertNull(Host.nextScreen());
    }
}
