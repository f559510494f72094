/*
 * Takes a new process from fmh2016 through the data download. It presses the dialog's
 * translation-34 button, follows splashSi, and waits until splashSi either starts its next screen
 * or shows the install failure, translation 14. The tests then check the unpacked files and
 * markers in the install folder, the progress dialog and what the engine received. They also check
 * that a zip entry pointing above the folder is skipped, and that a cut-off zip fails without
 * writing .nomedia.
 */
package com.evsavo.fmh2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Device;
import standin.EngineProbe;
import standin.StandInServer;

/** splashSi's unpack of the data fmh2016 downloaded, then the engine's start. */
@RunWith(RobolectricTestRunner.class)
public class UnpackTest
{
    /**
     * Holds the www folder that serve() builds; each test gets its own.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The intent splashSi started, assigned inside downloadAndUnpack's wait condition; it stays
     * null after a failure.
     */
    private Intent next;

    @Before
    public void setUp() throws Exception
    {
        Host.freshProcess();
        Device.prepare();
    }

    @After
    public void tearDown()
    {
        // Stops the server that serve() may have started.
        StandInServer.stop();
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
    }

    @Test
    public void unpacksTheDownloadWithItsMarkersAndStartsTheEngine() throws Exception
    {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "1234567");
        File base = downloadAndUnpack();

        assertEquals(splashLegal.class.getName(), next.getComponent().getClassName());
        // The download's two data files, plus the three markers the unpack writes.
        for (String name : new String[] { "data/config.txt", "data/pics/players.txt", ".nomedia", "sd_installed.txt", installState.UPDATE_MARKER_FILE_NAME })
        {
            assertTrue(name, new File(base, name).isFile());
        }
        // The last ProgressDialog shown is the unpack's; its title is translation 9, and it is
        // closed by the time the next screen starts.
        ProgressDialog progress = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog instanceof ProgressDialog) progress = (ProgressDialog) dialog;
        }
        assertEquals(Host.text(9), String.valueOf(shadowOf(progress).getTitle()));
        assertFalse(progress.isShowing());
        // The engine got the secure id set above, English as the language, and a width of 320.
        assertEquals("1234567", EngineProbe.state("secure_id"));
        assertEquals("English", EngineProbe.state("language"));
        assertEquals("320", EngineProbe.state("display_width"));
    }

    @Test
    public void entryThatWouldLandOutsideTheFolderIsSkipped() throws Exception
    {
        serve(zip("data/inside.txt", "../outside.txt"));
        File base = downloadAndUnpack();

        assertEquals(splashLegal.class.getName(), next.getComponent().getClassName());
        assertTrue(new File(base, "data/inside.txt").isFile());
        // "../outside.txt" resolves to the install folder's parent; it is skipped while the rest
        // still unpacks and the next screen starts.
        assertFalse(new File(base.getParentFile(), "outside.txt").exists());
    }

    @Test
    public void brokenZipShowsTheInstallFailure() throws Exception
    {
        byte[] whole = zip("data/config.txt");
        // Keeping only half the bytes leaves the zip unreadable.
        serve(Arrays.copyOf(whole, whole.length / 2));
        File base = downloadAndUnpack();

        assertEquals(Host.text(14), Host.dialogMessage());
        Host.settle(500);
        assertNull(Host.nextScreen());
        // No .nomedia marker is written after a failed unpack.
        assertFalse(new File(base, ".nomedia").exists());
    }

    /** From fmh2016: the pictures download on Wi-Fi, then splashSi's unpack until it ends. */
    private File downloadAndUnpack() throws Exception
    {
        screens.add(Robolectric.buildActivity(fmh2016.class).setup());
        Host.press(Host.text(34));
        screens.add(Host.follow(splashSi.class));
        // Either outcome ends the wait; a failure leaves next null.
        Host.waitFor("unpack ended", () -> (next = Host.nextScreen()) != null || Host.dialogMessage().equals(Host.text(14)));
        return new File(installState.get_install_base_dir_string());
    }

    private void serve(byte[] zip) throws Exception
    {
        File www = temp.newFolder("www");
        File file = new File(www, "fmh2016/720/hvga_data/hvga_pics/hvga_pics.zip");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), zip);
        StandInServer.start(www);
    }

    private static byte[] zip(String... names) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes))
        {
            for (String name : names)
            {
                out.putNextEntry(new ZipEntry(name));
                // 200 text lines per entry, each naming its entry.
                for (int i = 0; i < 200; i++) out.write(("line " + i + " of " + name + "\n").getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
