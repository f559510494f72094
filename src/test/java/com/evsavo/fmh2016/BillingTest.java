/*
 * Runs the default build's game screen against the billing service and checks that restores, buys,
 * refunds and signed purchase broadcasts reach the stored transactions and the engine. startGame
 * marks the engine running, opens fmh2016, follows it to the game screen, waits for purchasing to
 * be reported available and drains the main looper. trustedKeys installs a verifier for a fresh
 * RSA key pair, and sign and deliver let a test send PURCHASE_STATE_CHANGED itself. Assertions
 * follow idle because billing replies are handled as main-thread messages.
 */
package com.evsavo.fmh2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.evsavo.fmh2016.billing.BillingController;
import com.evsavo.fmh2016.billing.model.Transaction;
import com.evsavo.fmh2016.billing.model.TransactionManager;
import com.evsavo.fmh2016.util.Security;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import standin.Device;
import standin.EngineProbe;

/**
 * Google Play purchases (job 9) on the default build, from the game screen, against the billing
 * service stand-in (unpaid unless the test marks an item paid and signs its orders).
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    private static final String SKU0 = "com.evsavo.fmh2016.product0";
    /**
     * The broadcast action that carries signed purchase data, both as the service sends it and as
     * deliver resends it.
     */
    private static final String PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    private static final int BUY0 = 5, REFRESH = 7;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // Process state is reset before the device is prepared, so each test starts with no stored
        // transactions.
        Host.freshProcess();
        Device.prepare();
    }

    @After
    public void tearDown()
    {
        // Closes every activity started by the test, in start order.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
    }

    @Test
    public void gameScreenHearsBillingAndRestoresOnlyOnce() throws Exception
    {
        startGame();
        // The first game screen's restore shows text 29.
        assertTrue(ShadowToast.showedToast(Host.text(29)));

        // A later game screen finds the transactions restored and does not restore again.
        int shown = ShadowToast.shownToastCount();
        // Closes only the newest screen, the game screen, so the next startGame builds a new one.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        // Clearing the flag makes startGame's wait for "1" depend on the new screen's billing
        // check instead of passing on the old value.
        PISDLIB.PISDSetPurchasingAvailable(0);
        startGame();
        // An unchanged toast count means the second screen showed no restore toast.
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void unpaidBuyFailsAndRefreshFindsNothingOwned() throws Exception
    {
        main game = startGame();

        tap(game, BUY0);
        Host.waitFor("failure shown", () -> Host.text(31).equals(ShadowToast.getTextOfLatestToast()));
        // The failed buy leaves no transaction stored and the engine's purchased list empty.
        assertTrue(TransactionManager.getTransactions(app).isEmpty());
        assertEquals("", EngineProbe.state("purchased"));

        // The restore's end tells the engine what is owned, replacing what it believed.
        PISDLIB.PISDAddPurchasedItem(0);
        tap(game, REFRESH);
        Host.waitFor("engine told nothing owned", () -> EngineProbe.state("purchased").isEmpty());
        // The restore reports text 29 again and still stores nothing.
        assertEquals(Host.text(29), ShadowToast.getTextOfLatestToast());
        assertTrue(TransactionManager.getTransactions(app).isEmpty());
    }

    @Test
    public void paidBuyIsStoredAndToldUntilRefunded() throws Exception
    {
        main game = startGame();
        KeyPair keys = trustedKeys();
        // Orders for SKU0 are now paid and signed with the trusted private key.
        Device.billing.markPaid(SKU0, keys.getPrivate());

        tap(game, BUY0);
        Host.waitFor("completion shown", () -> Host.text(32).equals(ShadowToast.getTextOfLatestToast()));
        List<Transaction> stored = TransactionManager.getTransactions(app);
        // Exactly one transaction, PURCHASED for SKU0, is stored, and the engine is told "0".
        assertEquals(1, stored.size());
        assertEquals(SKU0, stored.get(0).productId);
        assertEquals(Transaction.PurchaseState.PURCHASED, stored.get(0).purchaseState);
        assertTrue(TransactionManager.isPurchased(app, SKU0));
        assertEquals("0", EngineProbe.state("purchased"));
        // The buy band's middle pixel turns to the asserted colour once the item is owned.
        assertEquals(0xFFFFC107, bandColour(game, BUY0));

        Device.billing.refund(SKU0);
        // The refund arrives as a broadcast, so the looper is drained before checking.
        idle();
        assertFalse(TransactionManager.isPurchased(app, SKU0));
        // The refunded transaction stays stored but changes state, and the engine is told nothing
        // is owned.
        assertEquals(Transaction.PurchaseState.REFUNDED, TransactionManager.getTransactions(app).get(0).purchaseState);
        assertEquals("", EngineProbe.state("purchased"));
    }

    @Test
    public void purchaseDataWithABadSignatureOrAnUnknownNonceIsNotStored() throws Exception
    {
        main game = startGame();
        KeyPair keys = trustedKeys();
        // The service signs this order with a key the app does not trust.
        Device.billing.markPaid(SKU0, KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());

        tap(game, BUY0);
        // A one-slot array lets the wait's lambda hand the captured intent out.
        Intent[] sent = new Intent[1];
        Host.waitFor("purchase data sent", () -> (sent[0] = sentPurchaseData()) != null);
        // Drains the looper so the app has handled the badly signed broadcast before the check.
        idle();
        assertTrue(TransactionManager.getTransactions(app).isEmpty());

        String data = sent[0].getStringExtra("inapp_signed_data");
        JSONObject otherNonce = new JSONObject(data);
        // Changing the nonce by one and signing it with the trusted key gives a valid signature
        // over a nonce the app never issued.
        otherNonce.put("nonce", otherNonce.getLong("nonce") + 1);
        deliver(otherNonce.toString(), sign(keys.getPrivate(), otherNonce.toString()));
        assertTrue(TransactionManager.getTransactions(app).isEmpty());
        assertEquals("", EngineProbe.state("purchased"));

        // The same data rightly signed is taken: neither rejection spent its nonce.
        deliver(data, sign(keys.getPrivate(), data));
        // The original data now passes both checks, proving neither rejected broadcast consumed
        // its nonce.
        assertTrue(TransactionManager.isPurchased(app, SKU0));
    }

    /**
     * The engine already running, fmh2016 goes straight to the game screen, which checks billing.
     */
    private main startGame() throws Exception
    {
        // With the engine already running under the game folder, fmh2016 skips install and goes to
        // the game screen.
        Host.engineRunning(new File(app.getFilesDir(), "game"));

        screens.add(Robolectric.buildActivity(fmh2016.class).setup());
        ActivityController<main> game = Host.follow(main.class);
        screens.add(game);
        // Waits for the game screen to report purchasing available, then drains the looper so
        // pending billing replies such as the restore are handled.
        Host.waitFor("purchasing available", () -> "1".equals(EngineProbe.state("purchasing_available")));
        idle();
        return game.get();
    }

    /** A key pair whose public key the app's billing now trusts, as main trusts its own. */
    private static KeyPair trustedKeys() throws Exception
    {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The validator is set statically on BillingController, so it stays in force for every
        // later broadcast the app verifies.
        BillingController.setSignatureValidator((data, signature) -> Security.verify(keys.getPublic(), data, signature));
        return keys;
    }

    private static String sign(PrivateKey key, String data) throws Exception
    {
        // Same algorithm and UTF-8 bytes as Security.verify, so a signature made with the trusted
        // private key verifies.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        // Standard Base64 encoding, which the Android decoder's default mode reads back.
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /** Sends PURCHASE_STATE_CHANGED to the app, as the service would. */
    private void deliver(String signedData, String signature)
    {
        // Limiting the broadcast to the app's package sends it only to the app's own receivers.
        app.sendBroadcast(new Intent(PURCHASE_STATE_CHANGED).setPackage(app.getPackageName())
                .putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", signature));
        // Delivery runs on the main looper; draining it first lets callers assert right after.
        idle();
    }

    private Intent sentPurchaseData()
    {
        // Returns the first recorded broadcast with the purchase-state action, or null while none
        // has been sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
        {
            if (PURCHASE_STATE_CHANGED.equals(intent.getAction())) return intent;
        }
        return null;
    }

    private static void idle()
    {
        // Runs every task queued on the main looper, which is where the billing callbacks and
        // broadcast receivers run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the middle of one of the engine's ten 47 px bands. */
    private static void tap(main game, int band)
    {
        // Band 5 gives 5 × 47 + 23 = 258, the middle of its 47 px band; x 160 is halfway across
        // 320.
        float y = band * 47 + 23;
        long now = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, y, 0));
        game.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 160, y, 0));
    }

    /** The colour the game screen shows in the middle of a band. */
    private static int bandColour(main game, int band)
    {
        // Draws the engine view into an ARGB bitmap of its own size and reads the pixel at the
        // same point tap touches.
        Bitmap frame = Bitmap.createBitmap(game.pisd_view.getWidth(), game.pisd_view.getHeight(), Bitmap.Config.ARGB_8888);
        game.pisd_view.draw(new Canvas(frame));
        return frame.getPixel(160, band * 47 + 23);
    }
}
