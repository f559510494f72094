/*
 * Opens the game screen main through splashSi and splashLegal and checks what it shows and passes
 * on: the engine's ten colour bands, touches on menu bands, pause, resume, Back, exit and
 * analytics. openGame follows each hand-over after letting it settle, frame draws the window and
 * reads one pixel per band, and tap touches a band's middle. bandY places both from the engine's
 * reported y offset and UI height, so pixel reads and touches land on the same points.
 */
package com.evsavo.fmh2016;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sega.hlsdk.identification.Registration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.Device;
import standin.EngineProbe;

/** The game screen main: the engine's frame, touches, Back, pause and resume, the engine's signals, analytics. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest
{
    /** The engine stand-in's ten bands, top to bottom (stubs/native/pisdlib.c). */
    private static final int[] BANDS = { 0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFF8E24AA, 0xFFFB8C00,
            0xFF00ACC1, 0xFFD81B60, 0xFF6D4C41, 0xFF546E7A, 0xFF212121 };
    /**
     * Band 8 logs an analytics event with the touched point; band 9 exits.
     */
    private static final int LOG_BAND = 8, EXIT_BAND = 9;

    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ActivityController<main> game;

    @Before
    public void setUp() throws Exception
    {
        Host.freshProcess();
        Device.prepare();
    }

    @After
    public void tearDown()
    {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
    }

    @Test
    public void fromTheLegalSplashTheGameShowsTheEngineFrameAndPassesPauseResumeAndBack() throws Exception
    {
        Host.installData();
        main screen = openGame(Robolectric.buildActivity(splashSi.class).setup());
        // Every band's middle pixel matches its colour, top to bottom.
        assertArrayEquals(BANDS, frame(screen));

        game.pause();
        // Pausing and resuming the activity are passed on to the engine, which reports "1" and
        // then "0".
        assertEquals("1", EngineProbe.state("paused"));
        game.resume();
        assertEquals("0", EngineProbe.state("paused"));

        screen.onBackPressed();
        Host.waitFor("Back finishes main", screen::isFinishing);
    }

    @Test
    public void afterAFreshInstallTheGameShowsTheEngineFrame() throws Exception
    {
        // as fmh2016 leaves it: the data zip downloaded into the install folder, to be unpacked
        installState install = installState.getInstance();
        install.checkInstallSituation(RuntimeEnvironment.getApplication());
        File zip = new File(installState.get_install_base_dir_string(), "hvga.zip");
        zip.getParentFile().mkdirs();
        Files.copy(new File(System.getProperty("standin.www"), "fmh2016/720/hvga_data/hvga/hvga.zip").toPath(), zip.toPath());
        installState.download_file_string = zip.getName();
        install.set_unpack_download_required();

        // Reaching the full frame shows the zip was unpacked on the way to the game screen.
        assertArrayEquals(BANDS, frame(openGame(Robolectric.buildActivity(splashSi.class).setup())));
    }

    @Test
    public void eachMenuBandReachesItsHandler() throws Exception
    {
        Host.installData();
        main screen = openGame(Robolectric.buildActivity(splashSi.class).setup());
        // The store link is the second line of the update file the game fetches.
        String storeLink = Files.readAllLines(new File(System.getProperty("standin.www"), "moregames/afmh16/update_all.txt").toPath()).get(1);
        String[] pages = { screen.getString(R.string.url_web_manual), screen.getString(R.string.url_privacy_policy),
                screen.getString(R.string.url_eula), screen.getString(R.string.url_si_insider), storeLink };
        // Band 4 opens that link, so the test waits for the engine to receive it before tapping.
        Host.waitFor("update config", () -> !PISDLIB.PISDGetUpdatePlayStoreLink().isEmpty());

        for (int band = 0; band < pages.length; band++)
        {
            tap(screen, band);
            Intent[] browser = new Intent[1];
            // Each band from 0 to 4 must start a view intent with its page's URL.
            Host.waitFor("browser for band " + band, () -> (browser[0] = Host.nextScreen()) != null);
            assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
            assertEquals(pages[band], browser[0].getDataString());
        }
        // Waits for the redraw to finish so the exit tap is handled as a fresh touch.
        Host.waitFor("redraw done", () -> PISDLIB.PISDIsRenderPending() == 0);

        tap(screen, EXIT_BAND);
        Host.waitFor("exit finishes main", screen::isFinishing);
    }

    @Test
    public void analyticsLogsTheEventAndKeepsOneUniqueIdAcrossStarts() throws Exception
    {
        Host.installData();
        main screen = openGame(Robolectric.buildActivity(splashSi.class).setup());
        String point = tap(screen, LOG_BAND);
        // The wait passes once the engine has no log event pending and the HLSDK tag holds "event
        // tap: x,y" for the touched point.
        Host.waitFor("event logged", () -> PISDLIB.PISDIsLogEventPending() == 0 && ShadowLog.getLogsForTag("HLSDK").stream()
                .anyMatch(log -> log.msg.equals("event tap: " + point)));
        String id = Registration.getRegisteredId();
        assertNotNull(id);
        // The registered id is also saved under HLSDK_AD_ID in preferences named after the package
        // with ".hlsdk" added.
        assertEquals(id, screen.getSharedPreferences(screen.getPackageName() + ".hlsdk", Context.MODE_PRIVATE).getString("HLSDK_AD_ID", null));

        // The game screen is closed and dropped from the list so tearDown does not close it twice.
        game.pause().stop().destroy();
        screens.remove(game);
        // started again: with the engine running, splashSi goes straight to the game
        screens.add(Robolectric.buildActivity(splashSi.class).setup());
        screens.add(Host.follow(main.class));
        // A second start keeps the same registered id.
        assertEquals(id, Registration.getRegisteredId());
    }

    /** From splashSi through splashLegal's hand-over to main. */
    private main openGame(ActivityController<splashSi> splash) throws Exception
    {
        screens.add(splash);
        // Settles 3400 before following splashSi's hand-over, and 7000 more before splashLegal's.
        Host.settle(3400);
        screens.add(Host.follow(splashLegal.class));
        Host.settle(7000);
        screens.add(game = Host.follow(main.class));
        return game.get();
    }

    /** The colour shown at the middle of each band, as the screen draws. */
    private static int[] frame(Activity screen)
    {
        View decor = screen.getWindow().getDecorView();
        // Draws the whole window into a bitmap the size of the decor view.
        Bitmap shown = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shown));
        int[] colours = new int[BANDS.length];
        // One pixel per band, taken halfway across and at the band's middle row.
        for (int band = 0; band < BANDS.length; band++) colours[band] = shown.getPixel(decor.getWidth() / 2, bandY(band));
        return colours;
    }

    private static int bandY(int band)
    {
        int top = Integer.parseInt(EngineProbe.state("y_offset"));
        // Multiplying before dividing keeps the middle exact: with ui_height 470 and offset 0,
        // band 0 gives 1 × 470 / 20 = 23 and band 9 gives 19 × 470 / 20 = 446.
        return top + (2 * band + 1) * Integer.parseInt(EngineProbe.state("ui_height")) / 20;
    }

    /** Taps the middle of a band; returns the point as "x,y". */
    private static String tap(Activity screen, int band)
    {
        int x = screen.getWindow().getDecorView().getWidth() / 2, y = bandY(band);
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Returns the touched point in the same "x,y" form the analytics log uses.
        return x + "," + y;
    }
}
