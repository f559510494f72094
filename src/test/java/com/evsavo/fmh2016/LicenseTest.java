/*
 * Drives FMHMain's licence check with a fixed secure device id and a reset installState. A fresh
 * install asks the licensing service, is refused, and shows a message quoting the id. A missing
 * service gets its own message. Installed data skips the check and opens fmh2016. A cached licence
 * that is too old or fails its signature is deleted, and the service is asked again. Two tests
 * call LicenseResponse.parse and Security.verify directly.
 */
package com.evsavo.fmh2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.evsavo.fmh2016.license.LicenseChecker;
import com.evsavo.fmh2016.license.LicenseResponse;
import com.evsavo.fmh2016.util.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;

import standin.LicensingServiceStandIn;

/**
 * The licence check FMHMain runs before the game, against the licensing service stand-in, which
 * always refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest
{
    /**
     * The secure id the refusal message must quote; setUp writes it before each launch.
     */
    private static final String ANDROID_ID = "1a2b3c4d5e6f7081";
    /**
     * The same sixteen hex digits as ANDROID_ID, read as a long; the cached licence lines carry it
     * in their second field.
     */
    private static final long NONCE = 0x1a2b3c4d5e6f7081L;
    /**
     * One day in milliseconds, 86,400,000; the stale case dates its entry two days back.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private Application app;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // installState is a static singleton; nulling it makes each test's launch decide the
        // install situation anew.
        forgetInstallState();
    }

    @Test
    public void freshInstallIsRefusedWithTheDeviceId()
    {
        LicensingServiceStandIn service = LicensingServiceStandIn.register(app);
        FMHMain activity = launch();

        // The message is translation 36, a space, translation 39 with the device id put in by
        // String.format, then " (1)".
        String expected = Language.get_instance().get_translation(36) + " "
                + String.format(Language.get_instance().get_translation(39), ANDROID_ID) + " (1)";
        assertEquals(expected, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, service.requests());
        // Once refused, FMHMain starts no further screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void missingLicensingServiceIsReported()
    {
        // Robolectric otherwise connects any intent, handing over a null binder; on a device
        // without the service bindService answers false.
        shadowOf(app).declareActionUnbindable(LicenseChecker.getServiceName());
        launch();

        // When the service cannot be bound, the message is translation 41 alone.
        assertEquals(Language.get_instance().get_translation(41),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void installedDataSkipsTheCheck() throws Exception
    {
        // The install folder is <files dir>/<package name>; with its .nomedia and update marker
        // present, FMHMain goes straight to fmh2016 and never calls the service.
        File installed = new File(app.getFilesDir(), app.getPackageName());
        assertTrue(installed.mkdirs());
        assertTrue(new File(installed, ".nomedia").createNewFile());
        assertTrue(new File(installed, installState.UPDATE_MARKER_FILE_NAME).createNewFile());
        LicensingServiceStandIn service = LicensingServiceStandIn.register(app);

        FMHMain activity = launch();

        assertEquals(fmh2016.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, service.requests());
    }

    @Test
    public void staleOrUnverifiedCachedLicenceIsDroppedAndTheServiceAsked() throws Exception
    {
        // Fields are split by "|": response code 0, the nonce, this package, 720, user, then the
        // timestamp in milliseconds appended per case.
        String licensed = "0|" + NONCE + "|" + app.getPackageName() + "|720|user|";
        String[] cached = {
                licensed + (System.currentTimeMillis() - 2 * DAY_MS),   // over a day old
                licensed + System.currentTimeMillis(),                  // current, signature fails
        };
        for (String data : cached)
        {
            // Reset inside the loop too, so the second launch does not reuse the first one's
            // singleton.
            forgetInstallState();
            write("fmh2016j.lic", data);
            // The .cil file sits beside the licence data with text that does not verify against
            // it.
            write("fmh2016j.cil", "AAAA");
            LicensingServiceStandIn service = LicensingServiceStandIn.register(app);

            launch();

            // In both cases the service is asked once, and both cached files are gone afterwards.
            assertEquals(data, 1, service.requests());
            assertFalse(data, new File(app.getFilesDir(), "fmh2016j.lic").exists());
            assertFalse(data, new File(app.getFilesDir(), "fmh2016j.cil").exists());
        }
    }

    @Test
    public void licenceDataParsesOnlyWhenWellFormed()
    {
        assertNull(LicenseResponse.parse(null));
        assertNull(LicenseResponse.parse("not a licence"));
        // Five fields, or a nonce that is not a number, give null.
        assertNull(LicenseResponse.parse("0|12|com.evsavo.fmh2016|720|user"));
        assertNull(LicenseResponse.parse("0|twelve|com.evsavo.fmh2016|720|user|99"));

        // Text after ":" in the last field is dropped, so the timestamp parses as 99; a negative
        // nonce is kept as it stands.
        LicenseResponse response = LicenseResponse.parse("2|-12|com.evsavo.fmh2016|720|user|99:GR=10&VT=5");
        assertEquals(2, response.responseCode);
        assertEquals(-12, response.nonce);
        assertEquals("com.evsavo.fmh2016", response.packageName);
        assertEquals(99, response.timestamp);
    }

    @Test
    public void signatureVerifiesOnlyForTheSignedData() throws Exception
    {
        // A fresh RSA pair each run; the public half goes through base64 and
        // Security.generatePublicKey before use.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        PublicKey key = Security.generatePublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("0|1|p|720|u|2".getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);

        assertTrue(Security.verify(key, "0|1|p|720|u|2", signature));
        // Changing one field, an empty or non-base64 signature, or a null key each make verify
        // return false.
        assertFalse(Security.verify(key, "0|1|q|720|u|2", signature));
        assertFalse(Security.verify(key, "0|1|p|720|u|2", ""));
        assertFalse(Security.verify(key, "0|1|p|720|u|2", "%not base64%"));
        assertFalse(Security.verify(null, "0|1|p|720|u|2", signature));
    }

    /** installState is a singleton kept across the tests of this class; each launch checks afresh. */
    private static void forgetInstallState() throws Exception
    {
        // setAccessible lets the private static field be written; setting it to null drops the
        // kept instance.
        Field instance = installState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private FMHMain launch()
    {
        FMHMain activity = Robolectric.buildActivity(FMHMain.class).setup().get();
        // Idling the main looper runs what the launch posted, so the dialog or the next screen is
        // there to check.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void write(String name, String text) throws Exception
    {
        // Mode 0 is MODE_PRIVATE: the file in getFilesDir() is created or overwritten, in the
        // place the check looks for it.
        try (FileOutputStream out = app.openFileOutput(name, 0))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
