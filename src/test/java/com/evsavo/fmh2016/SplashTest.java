/*
 * Starts each test from cleared process state, a prepared device and install data on internal
 * storage, then opens splashSi. splashSi starts the engine with the display's real size; after its
 * splash time it starts splashLegal and finishes. splashLegal shows a layout chosen by language
 * and stores the served update config and icon in data/update_data, then starts main. Every screen
 * opened is kept in a list and taken down after the test.
 */
package com.evsavo.fmh2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Device;
import standin.EngineProbe;
import standin.StandInServer;

/** splashSi's engine start and splashLegal's legal splash and update config, from installed data. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest
{
    private static final String SERVED = System.getProperty("standin.www") + "/moregames/afmh16/";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * <install folder>/data/update_data, where splashLegal stores what it fetches; installData
     * does not create it.
     */
    private File updates;

    @Before
    public void setUp() throws Exception
    {
        Host.freshProcess();
        Device.prepare();
        updates = new File(Host.installData(), "data/update_data");
    }

    @After
    public void tearDown()
    {
        // Each opened screen is taken through the rest of its lifecycle so it does not outlive the
        // test.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-hdpi")
    public void engineStartsWithTheRealScreenSizeThenTheLegalSplashFollowsAfterTheSplashTime() throws Exception
    {
        splashSi splash = open(Robolectric.buildActivity(splashSi.class).setup()).get();
        Host.waitFor("engine started", () -> !"-1".equals(EngineProbe.state("display_width")));
        Point real = new Point();
        splash.getWindowManager().getDefaultDisplay().getRealSize(real);
        assertEquals("720x1200", real.x + "x" + real.y);
        // The engine receives the real size, the same numbers getRealSize reports.
        assertEquals("720x1200", EngineProbe.state("display_width") + "x" + EngineProbe.state("display_height"));

        // 3 s of device time is not yet the splash time; follow then keeps running the looper
        // until splashLegal starts.
        Host.settle(3000);
        assertNull("before the splash time", Host.nextScreen());
        assertTrue("English layout", shows(open(Host.follow(splashLegal.class)).get(), R.layout.splashlegal));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void engineStartUpErrorShowsTheStartUpWarning() throws Exception
    {
        // delete() only succeeds on an empty folder, so this also proves update_data did not exist
        // yet.
        assertTrue(updates.getParentFile().delete());   // the engine needs <base>/data
        open(Robolectric.buildActivity(splashSi.class).setup());
        Host.settle(3400);
        // The engine's start-up failure shows translation 12, and no next screen is started.
        Host.waitFor("start-up warning", () -> Host.dialogMessage().equals(Host.text(12)));
        assertNull(Host.nextScreen());
    }

    @Test
    @Config(qualifiers = "fr")
    public void frenchLegalSplashFetchesTheUpdateConfigAndIconThenOpensTheGame() throws Exception
    {
        splashLegal legal = toLegalSplash();
        assertTrue("French layout", shows(legal, R.layout.fra_splashlegal));
        Host.settle(6800);
        assertNull("before the splash time", Host.nextScreen());
        // Waits until both stored files hold the served bytes: update_all.txt as new_update.txt,
        // and the icon under its own name.
        Host.waitFor("update config and icon", () -> same("update_all.txt", "new_update.txt") && same("update_icon.png", "update_icon.png"));
        open(Host.follow(main.class));
        assertTrue(legal.isFinishing());
    }

    @Test
    public void onMobileDataOnlyTheUpdateConfigIsFetched() throws Exception
    {
        Device.setNetwork(false, true);
        StandInServer.requests.clear();
        toLegalSplash();
        Host.waitFor("icon asked for", () -> StandInServer.requests.contains("GET /moregames/afmh16/update_icon.png"));
        // The icon was asked for; 500 ms more gives any late write time to appear before its
        // absence is checked.
        Host.settle(500);
        assertTrue(same("update_all.txt", "new_update.txt"));
        assertFalse("icon fetched on mobile data", new File(updates, "update_icon.png").exists());
    }

    @Test
    public void iconTheServerFailsToSendIsNotKeptForLaterRuns() throws Exception
    {
        File www = temp.newFolder("www");
        File config = new File(www, "moregames/afmh16/update_all.txt");
        config.getParentFile().mkdirs();
        Files.copy(new File(SERVED + "update_all.txt").toPath(), config.toPath());
        // The served tree holds only the config, so the icon request gets a 404.
        StandInServer.start(www);   // the config without its icon: the icon gets 404
        StandInServer.requests.clear();
        toLegalSplash();
        Host.waitFor("icon asked for", () -> StandInServer.requests.contains("GET /moregames/afmh16/update_icon.png"));
        Host.settle(500);
        assertTrue(same("update_all.txt", "new_update.txt"));
        // A failed icon download leaves no update_icon.png behind.
        assertFalse("failed icon kept", new File(updates, "update_icon.png").exists());
    }

    private splashLegal toLegalSplash() throws Exception
    {
        open(Robolectric.buildActivity(splashSi.class).setup());
        Host.settle(3400);
        return open(Host.follow(splashLegal.class)).get();
    }

    private <T extends Activity> ActivityController<T> open(ActivityController<T> screen)
    {
        screens.add(screen);
        return screen;
    }

    /** Whether the screen shows the given layout (each layout is one solid colour). */
    private static boolean shows(Activity screen, int layout)
    {
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Inflates the layout fresh to read its background colour; the cast throws if either
        // background is not a plain colour.
        int expected = ((ColorDrawable) LayoutInflater.from(screen).inflate(layout, null).getBackground()).getColor();
        return ((ColorDrawable) content.getChildAt(0).getBackground()).getColor() == expected;
    }

    /** Whether the stored update file holds what the server serves. */
    private boolean same(String served, String stored)
    {
        // Any read failure, such as the stored file not being written yet, counts as not the same,
        // so waitFor keeps polling.
        try
        {
            return Arrays.equals(Files.readAllBytes(new File(SERVED + served).toPath()),
                    Files.readAllBytes(new File(updates, stored).toPath()));
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
