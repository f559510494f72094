package com.evsavo.fmh2016;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evsavo.fmh2016.billing.BillingController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.EngineProbe;

/** Test plumbing: runs the host's looper and threads, and follows the screens the program opens. */
final class Host
{
    private Host()
    {
    }

    /** Clears the program's static state and the engine's, as a new process would have it. */
    static void freshProcess()
    {
        ReflectionHelpers.setStaticField(installState.class, "instance", null);
        ReflectionHelpers.setStaticField(installState.class, "needs_install", false);
        ReflectionHelpers.setStaticField(installState.class, "skin_check_file_string", "sd_installed.txt");
        // The billing binding of the application before: a new process starts unbound.
        ReflectionHelpers.setStaticField(BillingController.class, "service", null);
        ReflectionHelpers.setStaticField(BillingController.class, "binding", false);
        ReflectionHelpers.<List<?>>getStaticField(BillingController.class, "pendingRequests").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(BillingController.class, "sentRequests").clear();
        new NativeLibLoader().loadNativeLibs(RuntimeEnvironment.getApplication(), null);
        EngineProbe.reset();
    }

    /** The data as an earlier install left it: the install folder on internal storage with its
     *  markers and data folder. Returns the install folder. */
    static File installData() throws IOException
    {
        Application app = RuntimeEnvironment.getApplication();
        File base = new File(app.getFilesDir(), app.getPackageName());
        new File(base, "data").mkdirs();
        new File(base, ".nomedia").createNewFile();
        new File(base, installState.UPDATE_MARKER_FILE_NAME).createNewFile();
        return base;
    }

    /** The engine already running on the data in base, and the launcher's install check done in
     *  this process, as when fmh2016 opens again while the game runs. */
    static void engineRunning(File base)
    {
        new File(base, "data").mkdirs();
        PISDLIB.PISDSetupDir(base.getPath(), base.getPath());
        PISDLIB.PISDInitialise(320, 470);
        installState.getInstance().checkInstallSituation(RuntimeEnvironment.getApplication());
    }

    /** Lets device time pass (delayed posts) while background threads run. */
    static void settle(long millis) throws InterruptedException
    {
        for (long t = 0; t < millis; t += 100)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the looper and background threads until the condition holds (10 s at most). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        boolean met = condition.getAsBoolean();   // asked once per round: follow's condition consumes
        for (int i = 0; i < 500 && !met; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            met = condition.getAsBoolean();
        }
        assertTrue("waited for " + what, met);
    }

    /** The next screen the program started, or null. */
    static Intent nextScreen()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the program to start the screen of the given class and opens it. */
    static <T extends Activity> ActivityController<T> follow(Class<T> screen) throws InterruptedException
    {
        Intent[] next = new Intent[1];
        waitFor(screen.getSimpleName() + " started", () -> (next[0] = nextScreen()) != null);
        assertTrue("started " + next[0], next[0].getComponent().getClassName().equals(screen.getName()));
        return Robolectric.buildActivity(screen, next[0]).setup();
    }

    /** The message of the latest dialog, "" when none. */
    static String dialogMessage()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Presses the latest dialog's button showing the given text, as a user would. */
    static void press(String button)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL })
        {
            android.widget.Button shown = dialog == null ? null : dialog.getButton(which);
            if (shown != null && button.contentEquals(shown.getText()))
            {
                shown.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button '" + button + "' on the dialog '" + dialogMessage() + "'");
    }

    static String text(int number)
    {
        return Language.get_instance().get_translation(number);
    }
}
