/*
 * Drives the Amazon build through its launcher and game screen and checks how purchases reach the
 * engine and the per-user preferences. setUp resets process state and the purchasing manager and
 * fixes the user before any screen starts. startGame installs data, initialises the engine at 320
 * by 470 and follows the launcher to the game screen, and tap turns a band number into a touch at
 * that size. Each test then taps bands and waits on toasts, preferences or engine state, because
 * purchase results arrive after the tap returns.
 */
package com.evsavo.fmh2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.amazon.inapp.purchasing.PurchasingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.EngineProbe;

/**
 * Amazon purchases (job 10) on the Amazon build (-Dstore=amazon), from the game screen, against
 * the in-app purchasing stand-in; and the launcher's Amazon branch (job 1).
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseTest
{
    /**
     * The user id doubles as the preferences file name, so every stored purchase and offset in
     * these tests is read from this user's file.
     */
    private static final String USER = "amazon-user-7";
    private static final String SKU0 = "com.evsavo.fmh2016.product0";
    private static final String SKU1 = "com.evsavo.fmh2016.product1";
    /**
     * Band numbers count down from the top of the 470 px screen; tap maps each to the middle of
     * its 47 px band.
     */
    private static final int BUY0 = 5, BUY1 = 6, REFRESH = 7;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity a test starts is kept here so tearDown can close it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp()
    {
        // The user is set before any screen starts, so getCurrentUser reports it as soon as the
        // game screen has asked.
        Host.freshProcess();
        PurchasingManager.resetForTest();
        PurchasingManager.setUserIdForTest(USER);
    }

    @After
    public void tearDown()
    {
        // Closes each screen in start order, so no activity outlives its test.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
    }

    /** With data still to install, the Amazon build binds no licensing service and opens the game. */
    @Test
    public void launchSkipsTheLicenceCheckAndOpensTheGame()
    {
        screens.add(Robolectric.buildActivity(FMHMain.class).setup());

        assertTrue(FMGlobals.is_amazon_device);
        assertTrue("data still to install", installState.get_needs_install());
        // No bound connection means the launcher never reached a licensing service before handing
        // on.
        assertTrue("no licensing service bound", shadowOf(app).getBoundServiceConnections().isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The launcher hands straight to fmh2016, with no dialog shown first.
        assertEquals(fmh2016.class.getName(), Host.nextScreen().getComponent().getClassName());
    }

    @Test
    public void gameScreenGetsTheUserAndRegistersEachPriceWithItsProduct() throws Exception
    {
        main game = startGame();

        assertEquals("purchasing available", "1", EngineProbe.state("purchasing_available"));
        assertEquals(USER, game.getCurrentUser());
        // Both prices are asserted once the second has arrived.
        Host.waitFor("prices registered", () -> !EngineProbe.state("sale_price:" + SKU1).isEmpty());
        assertEquals("$1.99", EngineProbe.state("sale_price:" + SKU0));
        assertEquals("$2.99", EngineProbe.state("sale_price:" + SKU1));
    }

    @Test
    public void unpaidBuyFailsWithNothingOwned() throws Exception
    {
        main game = startGame();

        tap(game, BUY1);
        Host.waitFor("failure shown", () -> Host.text(31).equals(ShadowToast.getTextOfLatestToast()));
        // The engine's purchased list stays empty and no key "1" exists in the user's preferences.
        assertEquals("", EngineProbe.state("purchased"));
        assertFalse(prefs(USER).contains("1"));
    }

    @Test
    public void paidBuyIsKeptForTheUserUntilRevoked() throws Exception
    {
        main game = startGame();
        // Only an item marked paid before the tap completes its purchase.
        PurchasingManager.setPaidForTest(SKU0);

        tap(game, BUY0);
        Host.waitFor("success shown", () -> Host.text(32).equals(ShadowToast.getTextOfLatestToast()));
        // Item 0's success is stored under key "0" in the user's file, and the engine's purchased
        // list becomes "0".
        assertTrue(prefs(USER).getBoolean("0", false));
        assertEquals("0", EngineProbe.state("purchased"));

        PurchasingManager.revokeForTest(SKU0);
        tap(game, REFRESH);
        // The stored offset reaching "2" marks the refresh as stored, so the item flag is checked
        // only after it.
        Host.waitFor("updates stored", () -> "2".equals(prefs(USER).getString("offset", null)));
        assertFalse(prefs(USER).getBoolean("0", true));
        Host.waitFor("engine told", () -> EngineProbe.state("purchased").isEmpty());
    }

    /** History: [revoke 0 | [stored offset] revoke 1]; only what lies past the stored offset applies. */
    @Test
    public void updatesRunFromTheStoredOffsetAndStoreTheNewOne() throws Exception
    {
        // Item 0's revoke is recorded before the stored offset of "1" is written, so it falls
        // before that offset.
        PurchasingManager.revokeForTest(SKU0);
        prefs(USER).edit().putBoolean("0", true).putBoolean("1", true).putString("offset", "1").commit();
        main game = startGame();
        // At start-up the revoke of item 0 lies before offset 1 and is skipped, so the engine is
        // told both stored items, "0,1".
        Host.waitFor("start-up updates", () -> "0,1".equals(EngineProbe.state("purchased")));

        // This revoke lands after offset 1; the refresh applies it, leaving item 0 kept and item 1
        // cleared, and stores offset "2".
        PurchasingManager.revokeForTest(SKU1);
        tap(game, REFRESH);
        Host.waitFor("new offset stored", () -> "2".equals(prefs(USER).getString("offset", null)));
        assertTrue(prefs(USER).getBoolean("0", false));
        assertFalse(prefs(USER).getBoolean("1", true));
        Host.waitFor("engine told", () -> "0".equals(EngineProbe.state("purchased")));
    }

    @Test
    public void updatesForAnotherUserAreNotApplied() throws Exception
    {
        prefs(USER).edit().putBoolean("0", true).commit();
        main game = startGame();
        Host.waitFor("start-up updates", () -> "0".equals(prefs(USER).getString("offset", null)));

        // The manager now answers for another user while the game screen keeps its first user.
        PurchasingManager.setUserIdForTest("someone-else");
        PurchasingManager.revokeForTest(SKU0);
        tap(game, REFRESH);
        // The refusal shows only as a log line under tag EvsaVo, so the test waits for that before
        // checking nothing changed.
        Host.waitFor("updates refused", () -> ShadowLog.getLogsForTag("EvsaVo").stream()
                .anyMatch(log -> log.msg.contains("purchase updates failed")));
        assertTrue(prefs(USER).getBoolean("0", false));
        // The offset stays at the "0" stored at start-up and the engine still has item 0.
        assertEquals("0", prefs(USER).getString("offset", null));
        assertEquals("0", EngineProbe.state("purchased"));
    }

    /** FMHMain, then fmh2016 with the engine running, then the game screen once it has the user. */
    private main startGame() throws Exception
    {
        // The engine takes the installed data folder as both of its setup paths.
        File base = Host.installData();
        PISDLIB.PISDSetupDir(base.getPath(), base.getPath());
        // 320 by 470 makes ten 47 px bands with x 160 at their middle, which tap relies on.
        PISDLIB.PISDInitialise(320, 470);

        screens.add(Robolectric.buildActivity(FMHMain.class).setup());
        screens.add(Host.follow(fmh2016.class));
        ActivityController<main> game = Host.follow(main.class);
        screens.add(game);
        // Returns only once the game screen knows its user, so later waits and preference reads
        // concern USER.
        Host.waitFor("user id", () -> game.get().getCurrentUser() != null);
        return game.get();
    }

    /** Taps the middle of one of the engine's ten 47 px bands. */
    private void tap(main game, int band)
    {
        // Band 5 gives 5 × 47 + 23 = 258, the middle of rows 235 to 281.
        float y = band * 47 + 23;
        long now = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, y, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 160, y, 0));
    }

    private SharedPreferences prefs(String user)
    {
        // Each user gets a separate private preferences file named by the user id.
        return app.getSharedPreferences(user, Context.MODE_PRIVATE);
    }
}
