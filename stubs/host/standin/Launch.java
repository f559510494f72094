/*
 * Runs the program under Robolectric as a user would, starting FMHMain from a launcher intent and
 * then polling in steps of 100 ms of device time. Each poll prints new dialogs and toasts, and it
 * follows any activity the program starts. After 90 quiet polls it plays the next -Dsteps entry.
 * It ends after 160 quiet polls, when no screen is left, or after 4000 polls.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evsavo.fmh2016.FMHMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * The start launcher: runs the program under Robolectric (the Android host here) as a user on a
 * phone would. It readies the device's part (Device), starts FMHMain as the device's launcher
 * does, follows each activity the program starts, lets timers, AsyncTasks and delayed posts run,
 * prints each screen and each dialog and message as they appear, writes a PNG of each screen
 * under target/screens/, and plays the user's part from -Dsteps, in order, separated by ';':
 * a dialog button's text to press, "tap:X,Y" to tap the screen at a point, or "back".
 * It holds no logic of the program.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    private static final int STEP_AFTER_QUIET = 90;   // polls (100 ms of device time each)
    private static final int END_AFTER_QUIET = 160;
    private static final int MAX_POLLS = 4000;

    private final Deque<String> steps = new ArrayDeque<String>();
    private final File pictures = new File(System.getProperty("standin.out", "target"), "screens");
    private ActivityController<? extends Activity> controller;
    private int screen_count;
    private int dialogs_seen;
    private int toasts_seen;

    @Test
    public void start() throws Exception
    {
        for (String step : System.getProperty("steps", "").split(";"))
        {
            if (!step.trim().isEmpty()) steps.add(step.trim());
        }
        Device.prepare();
        show(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), FMHMain.class));

        int quiet = 0;
        for (int poll = 0; poll < MAX_POLLS && controller != null; poll++)
        {
            // A poll counts as quiet only if nothing changed and no progress dialog is showing,
            // and anything else resets the count to zero. So 90 quiet polls means at least 9 s of
            // idle device time before a step is played.
            quiet = poll() || busy() ? 0 : quiet + 1;
            if (quiet >= STEP_AFTER_QUIET && !steps.isEmpty())
            {
                act(steps.poll());
                quiet = 0;
            }
            if (quiet >= END_AFTER_QUIET) break;
        }
        if (controller != null)
        {
            picture("end");
            System.out.println("[waiting] " + controller.get().getClass().getSimpleName() + " waits for the user");
        }
    }

    /** Runs what is due and reports what changed. */
    private boolean poll() throws Exception
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(15);
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = false;

        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogs_seen < dialogs.size(); dialogs_seen++)
        {
            print(dialogs.get(dialogs_seen));
            changed = true;
        }
        if (ShadowToast.shownToastCount() > toasts_seen)
        {
            toasts_seen = ShadowToast.shownToastCount();
            System.out.println("[message] " + ShadowToast.getTextOfLatestToast());
            changed = true;
        }

        Activity screen = controller.get();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An intent with no component, such as a link the program opens, is only printed and not
        // followed.
        if (next != null && next.getComponent() == null)
        {
            System.out.println("[browser] " + next.getAction() + " " + next.getData());
            changed = true;
        }
        else if (next != null)
        {
            close();
            show(next);
            changed = true;
        }
        else if (screen.isFinishing())
        {
            close();
            System.out.println("[closed] the program has no screen left");
            controller = null;
            changed = true;
        }
        return changed;
    }

    /** A progress dialog on screen means work is under way. */
    private boolean busy()
    {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void show(Intent intent) throws Exception
    {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("[screen] " + screen.getSimpleName());
        controller = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        picture(screen.getSimpleName());
    }

    private void close()
    {
        // The old screen is destroyed only when it is finishing; otherwise it is paused and
        // stopped, as if it had gone to the background.
        if (controller.get().isFinishing()) controller.pause().stop().destroy();
        else controller.pause().stop();
    }

    private void print(Dialog dialog)
    {
        StringBuilder line = new StringBuilder("[dialog] ");
        if (dialog instanceof AlertDialog)
        {
            ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
            CharSequence message = shadow.getMessage();
            View view = dialog.findViewById(android.R.id.message);
            if ((message == null || message.length() == 0) && view instanceof TextView) message = ((TextView) view).getText();
            line.append("title: ").append(shadow.getTitle()).append(" | message: ").append(message);
            for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE })
            {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE && button.getText().length() > 0)
                    line.append(" | button: [").append(button.getText()).append("]");
            }
        }
        else
        {
            line.append(shadowOf(dialog).getTitle());
        }
        System.out.println(line);
    }

    /** Plays one user step. */
    private void act(String step) throws Exception
    {
        Activity screen = controller.get();
        if (step.equals("back"))
        {
            System.out.println("> back");
            screen.onBackPressed();
        }
        else if (step.startsWith("tap:"))
        {
            String[] point = step.substring(4).split(",");
            float x = Float.parseFloat(point[0].trim());
            float y = Float.parseFloat(point[1].trim());
            System.out.println("> tap at " + x + "," + y);
            long now = SystemClock.uptimeMillis();
            screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        else
        {
            System.out.println("> press [" + step + "]");
            if (!press(step)) System.out.println("[no button] nothing on screen says [" + step + "]");
        }
    }

    private boolean press(String text)
    {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
        {
            Dialog dialog = dialogs.get(i);
            if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) continue;
            for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE })
            {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && text.contentEquals(button.getText())) return button.performClick();
            }
        }
        return false;
    }

    /** Writes a PNG of what the screen shows. */
    private void picture(String name) throws Exception
    {
        View decor = controller.get().getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        pictures.mkdirs();
        // The counter numbers pictures in the order they are taken, so the third picture of
        // FMHMain is named 03-FMHMain.png.
        File file = new File(pictures, String.format("%02d-%s.png", ++screen_count, name));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[picture] " + file.getPath());
    }
}
