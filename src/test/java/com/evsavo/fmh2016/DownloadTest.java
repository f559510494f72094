/*
 * Checks fmh2016's install decision and data download: which offer its first dialog shows for the
 * screen size, free space and network, which zip it requests, and that the file saved matches the
 * served one before splashSi starts. Each test prepares the device, starts fmh2016 with start,
 * presses dialog buttons by their text and waits for splashSi or a failure dialog. setUp clears
 * the server's request log and tearDown stops the server, so each request assertion sees only that
 * test's traffic.
 */
package com.evsavo.fmh2016;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Device;
import standin.StandInServer;

/** fmh2016's install decision and download, started behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    private static final String PICS = "/fmh2016/720/hvga_data/hvga_pics/hvga_pics.zip";
    /**
     * Root folder of the served files, read from a system property so saved downloads can be
     * compared byte for byte.
     */
    private static final File WWW = new File(System.getProperty("standin.www"));

    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        Host.freshProcess();
        Device.prepare();
        // Request lists persist across tests unless cleared here.
        StandInServer.requests.clear();
    }

    @After
    public void tearDown()
    {
        StandInServer.stop();
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
    }

    @Test
    public void downloadsThePicturesZipForTheScreenAndGoesToSplashSi() throws Exception
    {
        // Notes whether a "null" entry already exists in the working folder, so the final check
        // flags only one this run creates.
        File stray = new File(System.getProperty("user.dir"), "null");
        boolean strayBefore = stray.exists();
        start();
        assertEquals(Host.text(33), Host.dialogMessage());

        Host.press(Host.text(34));
        waitForSplashSi();

        // The range starting at 0 shows a full download, with no partial file to resume.
        assertTrue(StandInServer.requests.toString(), StandInServer.requests.contains("GET " + PICS + " bytes=0-"));
        assertDownloaded(PICS);
        ProgressDialog progress = progressDialog();
        // The progress dialog reached 100 and was dismissed.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        // no stored licence: the URL is not signed, the code 5 is shown and the download goes on
        assertTrue(Host.dialogMessage(), Host.dialogMessage().startsWith(Host.text(38)) && Host.dialogMessage().endsWith(" *5"));
        // With no licence stored, the signing endpoint was never posted to.
        assertFalse(StandInServer.requests.contains("POST /sign.php"));
        assertFalse("stray null/ folder", !strayBefore && stray.exists());
    }

    @Test
    public void freeSpaceDecidesTheOffer() throws Exception
    {
        Device.setFreeSpaceMB(150);   // over 110, not over 180: basic data only
        start();
        assertEquals(Host.text(3), Host.dialogMessage());
        Host.press(Host.text(15));
        waitForSplashSi();
        // With 150 MB, pressing text 15 downloads the HVGA base zip, not the pictures zip.
        assertDownloaded("/fmh2016/720/hvga_data/hvga/hvga.zip");

        // Process state is reset so the second start decides again with 100 MB.
        Host.freshProcess();
        Device.setFreeSpaceMB(100);
        start();
        assertTrue(Host.dialogMessage(), Host.dialogMessage().startsWith(Host.text(0)));
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp")
    public void wideScreenGetsItsOwnZipAndPictureSpaceRule() throws Exception
    {
        Device.setFreeSpaceMB(200);   // enough pictures for HVGA, not for WVGA (over 260)
        start();
        assertEquals(Host.text(3), Host.dialogMessage());
        Host.press(Host.text(15));
        // The test only waits for failure dialog 7 and then checks that the WVGA zip, not the HVGA
        // one, was requested from byte 0.
        Host.waitFor("failure dialog", () -> Host.dialogMessage().equals(Host.text(7)));
        assertTrue(StandInServer.requests.toString(),
                StandInServer.requests.contains("GET /fmh2016/720/wvga_data/wvga/wvga.zip bytes=0-"));
    }

    @Test
    public void mobileDataAsksFirstAndNoNetworkIsReported() throws Exception
    {
        // With the network set to (false, true), pressing text 34 shows dialog 19 and no request
        // goes out until text 20 is pressed.
        Device.setNetwork(false, true);
        start();
        Host.press(Host.text(34));
        assertEquals(Host.text(19), Host.dialogMessage());
        assertTrue(StandInServer.requests.isEmpty());
        Host.press(Host.text(20));
        waitForSplashSi();
        assertDownloaded(PICS);

        Host.freshProcess();
        // With both flags false, the press shows dialog 5 instead.
        Device.setNetwork(false, false);
        start();
        Host.press(Host.text(34));
        assertEquals(Host.text(5), Host.dialogMessage());
    }

    @Test
    public void partialDownloadIsResumed() throws Exception
    {
        start();
        byte[] whole = Files.readAllBytes(new File(WWW, PICS).toPath());
        // The partial file sits in the install folder under the name the download resumes from.
        File part = new File(installState.get_install_base_dir_string(), "data.part");
        part.getParentFile().mkdirs();
        // The first 300 bytes of the real zip, so resuming from byte 300 yields the whole file.
        Files.write(part.toPath(), Arrays.copyOf(whole, 300));

        Host.press(Host.text(34));
        waitForSplashSi();

        // A range of 300- shows the download continued from the existing part instead of starting
        // over.
        assertTrue(StandInServer.requests.toString(), StandInServer.requests.contains("GET " + PICS + " bytes=300-"));
        assertDownloaded(PICS);
    }

    @Test
    public void failedDownloadRetriesOnceTheServerIsUp() throws Exception
    {
        start();
        // With the server stopped, the download fails and no next screen is started.
        StandInServer.stop();
        Host.press(Host.text(34));
        Host.waitFor("failure dialog", () -> Host.dialogMessage().equals(Host.text(7)));
        assertNull(Host.nextScreen());

        StandInServer.start(WWW);
        // Text 21 retries once the server is running again, and the second attempt completes.
        Host.press(Host.text(21));
        waitForSplashSi();
        assertDownloaded(PICS);
    }

    @Test
    public void signingRefusalShowsItsCodeAndTheDownloadGoesOn() throws Exception
    {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // A stored licence, pipe-separated with the current time in milliseconds last, and a
        // companion file make the app ask the server to sign its URL.
        Files.writeString(new File(files, "fmh2016j.lic").toPath(), "0|1|com.evsavo.fmh2016|720|u|" + System.currentTimeMillis());
        Files.writeString(new File(files, "fmh2016j.cil").toPath(), "c2ln");
        start();
        Host.press(Host.text(34));
        waitForSplashSi();

        assertTrue(StandInServer.requests.toString(), StandInServer.requests.contains("POST /sign.php"));
        // The refusal ends the message with code 2, yet the zip is still downloaded.
        assertTrue(Host.dialogMessage(), Host.dialogMessage().startsWith(Host.text(38)) && Host.dialogMessage().endsWith(" *2"));
        assertDownloaded(PICS);
    }

    @Test
    @Config(qualifiers = "w300dp-h300dp")
    public void tooSmallScreenGetsItsError() throws Exception
    {
        start();
        // A 300 by 300 dp screen gets dialog 26 and never moves on.
        assertEquals(Host.text(26), Host.dialogMessage());
        assertNull(Host.nextScreen());
    }

    @Test
    public void runningGameGoesStraightToMain() throws Exception
    {
        Host.engineRunning(temp.newFolder("game"));

        start();
        // Following main is the whole check: with the engine running, fmh2016 starts the game
        // screen directly.
        screens.add(Host.follow(main.class));
    }

    private void start()
    {
        screens.add(Robolectric.buildActivity(fmh2016.class).setup());
    }

    private static void waitForSplashSi() throws InterruptedException
    {
        String[] next = new String[1];
        // The slot keeps the first class name found, so once set the condition stays true without
        // asking for another started screen.
        Host.waitFor("splashSi started", () -> next[0] != null || (next[0] = started()) != null);
        assertEquals(splashSi.class.getName(), next[0]);
    }

    private static String started()
    {
        android.content.Intent next = Host.nextScreen();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void assertDownloaded(String path) throws Exception
    {
        // The saved zip is at the install folder plus the download file name that the install
        // state chose.
        File zip = new File(installState.get_install_base_dir_string(), installState.get_download_file_string());
        assertArrayEquals(Files.readAllBytes(new File(WWW, path).toPath()), Files.readAllBytes(zip.toPath()));
    }

    private static ProgressDialog progressDialog()
    {
        // Returns the first progress dialog among those shown; the test fails if there is none.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog instanceof ProgressDialog) return (ProgressDialog) dialog;
        }
        throw new AssertionError("no progress dialog");
    }
}
