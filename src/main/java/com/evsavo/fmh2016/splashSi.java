/*
 * Runs the app's startup screen: it decides whether PISDLIB is already running, must first be
 * installed, or can be started, and then moves on to the next activity. onCreate sets a device id
 * and the language, asks the installState singleton about storage and install needs, and then
 * takes one of three paths: a warning dialog, an install task, or an initialise task. Both tasks
 * call PISDLIB.PISDInitialise off the UI thread and then open splashLegal. PISDLIB's display width
 * and startup-error flag are read, both at entry and after initialising, to judge whether the
 * engine started correctly.
 */
package com.evsavo.fmh2016;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.Locale;

public class splashSi
    extends Activity
{
    /**
     * Delay in milliseconds between the end of initialisation and the success check in
     * displaySplashPageUntilLaunchCompleted.onPostExecute.
     */
    private final int SPLASH_DISPLAY_LENGTH = 3500;
    private final int INSTALL_EXPECTATION_LENGTH = 30000;

    /**
     * Both debug flags start false and nothing here sets them, so the Log.i calls they guard do
     * not run unless they are edited.
     */
    private boolean display_debug = false;
    private boolean display_install_debug = false;

    private static final String APP_TAG = "EvsaVo";

    private boolean unable_to_install = false;
    private boolean install_local = false;
    private installState install_state;

    private Language language;

    /**
     * Passes PISDLIB a numeric id: ANDROID_ID read as a long, or a digit string built from Build
     * fields when that read gives the default 0.
     */
    public void set_secure_id()
    {
        long s_id_hash = 0;

        if (display_debug)
        {
            Log.i(APP_TAG, "splashSi::set_secure_id() - About to create SecureID");
        }

        s_id_hash = Settings.Secure.getLong(getContentResolver(), Settings.Secure.ANDROID_ID, 0);

        if (s_id_hash == 0)
        {
            // create some kind of id from the build properties
            String randomID;

            // ONLY FOR 2.3 and OVER
            if (Build.VERSION.SDK_INT >= 9)
            {
                // The leading "41" makes the left operand a String, so each "length % 10" is
                // appended as one digit rather than summed. For example, a BOARD of length 12 adds
                // "2". This gives 14 digits here, or 13 in the else branch, which always fits in a
                // long.
                randomID = "41" + Build.BOARD.length() % 10 +
                Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 + Build.TYPE.length() % 10 +
                Build.SERIAL.length() % 10 + Build.USER.length() % 10;
            }
            else
            {
                    randomID = "41" + Build.BOARD.length() % 10 +
Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
Build.DISPLAY.length() % 10 + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 +
Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 + Build.TYPE.length() % 10 +
Build.USER.length() % 10;
            }

            if (display_debug)
            {
                Log.i(APP_TAG, "splashSi::set_secure_id() - Backup SecureId (string format / " + ((Build.VERSION.SDK_INT >= 9)?"using SERIAL":"No SERIAL") + "): " + randomID);
            }

            // The string contains only decimal digits and is at most 14 long, so parseLong cannot
            // throw here.
            s_id_hash = Long.parseLong(randomID);
        }

        PISDLIB.PISDSetSecureId(s_id_hash);

        if (display_debug)
        {
            Log.i(APP_TAG, "splashSi::set_secure_id() - SecureId: " + s_id_hash);
        }
    }

    /**
     * The ProgressDialog is created once and reused; it is shown by unzipFilesAsync and closed by
     * dismissProgressDialog.
     */
    public ProgressDialog dialog = null;
    public boolean install_completed = false;

    /**
     * Builds the install progress dialog on the first call and reshows the same instance later.
     * The title and text come from translation indexes 9 and 10.
     */
    public void showDialog()
    {
        String title_string, description_string;

        if (display_debug)
        {
            Log.i(APP_TAG, "showDialog() - Called");
        }

        if (dialog == null)
        {
            title_string = Language.get_instance().get_translation(9);
            description_string = Language.get_instance().get_translation(10);

            // show() is called as indeterminate and is then switched to the horizontal style. It
            // is also made non-cancelable, so back cannot dismiss it during the install.
            dialog = ProgressDialog.show(this, title_string, description_string, true);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL );
            dialog.setCancelable(false);
        }
        else
        {
            dialog.show();
        }
    }

    public void dismissProgressDialog()
    {
        // The isShowing check lets this be called from both onPostExecute and onDestroy without
        // dismissing twice.
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
    }

	/**
	 * The id and language are set before super.onCreate, so translations are ready before any
	 * dialog is built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        if (display_debug)
        {
            Log.i(APP_TAG, "splashSi::onCreate() - Entered");
        }

        set_secure_id();

        String language_name = Locale.getDefault().getDisplayLanguage();
        language = Language.get_instance();
        language.set_language(language_name);

        if (display_debug)
        {
            Log.i(APP_TAG, "splashSi::onCreate() - set language completed");
        }

		super.onCreate(savedInstanceState);

        // A width other than -1 together with no startup error means PISDLIB is already
        // initialised in this process. The splash is then skipped and main is opened directly.
        if (( PISDLIB.PISDGetDisplayWidth() != -1 ) && (PISDLIB.PISDHasStartupErrorOccurred() == 0) )
        {
            if (display_debug)
            {
                Log.i(APP_TAG, "splashSi::OnCreate() - Program already running, jumping to main class instance");
            }

            PISDLIB.PISDForceBlit();
            Intent next_intent = new Intent(this, main.class);
            startActivity(next_intent);
            finish();
            PISDLIB.PISDForceBlit();
        }
        else
        {
            // Keeps the screen on while an install or initialisation may run for a long time.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (display_debug)
            {
                Log.i(APP_TAG, "splashSi::OnCreate() - About to check install state");
            }
            installState install_state;

            install_state = installState.getInstance();
            install_state.checkInstallSituation(getApplicationContext());

            // get_needs_install is called on the class, while the disk-space flag is read from the
            // instance.
            boolean needs_install = installState.get_needs_install();
            boolean unable_to_find_disk_space = install_state.get_unable_to_find_disk_space();

            if (display_debug)
            {
                Log.i(APP_TAG, "splashSi::Storage Location used = " + installState.get_install_dir_string());
            }

            PISDLIB.PISDRegisterCurrentActivity(this);
            // PISDLIB is given the install directories before either task runs, so both the
            // install and the initialise paths see them.
            PISDLIB.PISDSetupDir(installState.get_install_dir_string(), installState.get_install_base_dir_string() );

            if (display_debug)
            {
                Log.i(APP_TAG, "splashSi::OnCreate() - After check install state");
            }

            if (display_debug)
            {
                Log.i(APP_TAG, "splashSi::OnCreate() - initial install state: needs_install (" + needs_install + "), unable_to_find_disk_space (" + unable_to_find_disk_space + ")");
            }

            // If the base install is present but more data must be unpacked, an install is still
            // forced. If an install is needed and unpacking is also required, the situation is
            // checked once more and both flags are refreshed from the second check.
            if (needs_install == false)
            {
                if ( install_state.get_unpack_download_required() == true)
                {
                    // the base install exists, but it needs more data installed
                    needs_install = true;
                }
            }
            else
            {
                if ((needs_install == true) && (install_state.get_unpack_download_required() == true))
                {
                    // re-check the install situation
                    install_state.checkInstallSituation(getApplicationContext());

                    needs_install = installState.get_needs_install();
                    unable_to_find_disk_space = install_state.get_unable_to_find_disk_space();

                    if (display_debug)
                    {
                        Log.i(APP_TAG, "splashSi::OnCreate() - secondary install state: needs_install (" + needs_install + "), unable_to_find_disk_space (" + unable_to_find_disk_space + ")");
                    }
                }
            }

            // Lack of storage takes priority over a needed install: the warning is shown and no
            // task is started.
            if (unable_to_find_disk_space == true)
            {
                setContentView(R.layout.splashscreen);

                // Unable to install the game, either due to no storage being found or due to insufficent storage space
                displayStartupWarning();
            }
            else
            if ( needs_install == true )
            {
                setContentView(R.layout.splashscreen);

                // install needs to be performed: unzip needed data to device
                // on a separate thread, so we can track its progress
                new unzipFilesAsync().execute();
            }
            else
            {
                setContentView(R.layout.splashscreen);

                if (display_debug)
                {
                    Log.i(APP_TAG, "splashSi::OnCreate() - Install Present starting game");
                }

                // get android base version / API version
                PISDLIB.PISDSetAndroidVersion(Build.VERSION.SDK_INT);

                // add all the heavy libray loading / initialisation code into
                // a separate thread so we can start the splash screen and displaying
                // it asap

                new displaySplashPageUntilLaunchCompleted().execute();
            }
        }
    }

    /**
     * Only forwards to the base class; no state in this activity is rebuilt on a configuration
     * change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    };

    @Override
    public void onDestroy()
    {
        // Dismissing the dialog before destruction stops it from outliving its activity window.
        dismissProgressDialog();
        super.onDestroy();
    };

    /**
     * Shows a dialog from translations 11 and 12 whose OK button (translation 16) finishes the
     * activity and ends the process. It is called from onCreate and from the delayed check, both
     * on the UI thread.
     */
    public void displayStartupWarning()
    {
        String title_string;
        String message_string;
        final AlertDialog alertDialog;

        alertDialog = new AlertDialog.Builder(splashSi.this).create();

        title_string = Language.get_instance().get_translation(11);
        message_string = Language.get_instance().get_translation(12);

        alertDialog.setTitle(title_string);
        alertDialog.setMessage(message_string);

        final String ok_string = Language.get_instance().get_translation(16);

        runOnUiThread(new Runnable(){
            public void run() {
                alertDialog.setButton(ok_string, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        System.exit(0);
                    }
                });

                alertDialog.show();
            }
        });

    }

    /**
     * Same behaviour as displayStartupWarning, with text from translations 13 and 14, but safe to
     * call from a background thread.
     */
    public void displayInstallFailureWarning()
    {
        final String title_string = Language.get_instance().get_translation(13);
        final String message_string = Language.get_instance().get_translation(14);

        final String ok_string = Language.get_instance().get_translation(16);

        // The install failure path calls this from doInBackground through attemptInstall, hence
        // runOnUiThread; the dialog is built there too, as a dialog needs the UI thread's looper.
        runOnUiThread(new Runnable(){
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(splashSi.this).create();
                alertDialog.setTitle(title_string);
                alertDialog.setMessage(message_string);
                alertDialog.setButton(ok_string, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        // finish followed by System.exit ends the whole process, so no later
                        // screen opens after an install failure.
                        finish();
                        System.exit(0);
                    }
                });

                alertDialog.show();
            }
        });

    }

    // class to start the loading and initialising of PISD
    // in a separate thread, then check the result after a delay
    class displaySplashPageUntilLaunchCompleted extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected String doInBackground(String... aurl)
        {
            // get screen width and height and initialise
            int width, height;

            // get size info
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            // getRealSize is reached only on KitKat and later. NoSuchMethodError falls back to the
            // DisplayMetrics size, which was fetched beforehand for exactly this case.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            {
                Point size = new Point();
                try
                {
                    getWindowManager().getDefaultDisplay().getRealSize(size);
                    width = size.x;
                    height = size.y;
                }
                catch (NoSuchMethodError e)
                {
                    width = dm.widthPixels;
                    height = dm.heightPixels;
                    Log.i(APP_TAG, "fmh2016::onCreate() - can't find getRealSize() method, use defaults");
                }

            }
            else
            {
                width = dm.widthPixels;
                height = dm.heightPixels;
            }

            if (display_debug)
            {
                Log.i(APP_TAG, "splashSi::displaySplashPageUntilLaunchCompleted - doInBackground() - Real Width: " + width + ", Real Height: " + height);
            }

            // PISDInitialise runs on the background thread; its outcome is checked later through
            // PISDGetDisplayWidth and PISDHasStartupErrorOccurred.
            PISDLIB.PISDInitialise(width, height);

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress)
        {
        }

        @Override
        protected void onPostExecute(String unused)
        {
            // The Handler is created in onPostExecute on the UI thread, so the check and the
            // activity switch run there after SPLASH_DISPLAY_LENGTH (3500 ms).
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // do nothing for SPLASH_DISPLAY_LENGTH milliseconds
                    // then check status of initialisation and if ok move to next screen,
                    // or display problem screen
                    if (( PISDLIB.PISDGetDisplayWidth() != -1 ) && (PISDLIB.PISDHasStartupErrorOccurred() == 0) )
                    {
                        if (display_debug)
                        {
                            Log.i(APP_TAG, "splashSi::completeLaunchAfterInstall() - No problems initialising app?");
                        }

                        Intent next_intent = new Intent(splashSi.this, splashLegal.class);
                        startActivity(next_intent);
                        finish();

                        if (display_debug)
                        {
                            Log.i(APP_TAG, "splashSi::completeLaunchAfterInstall() - Moving to next Intent (splashLegal)");
                        }

                    }
                    else
                    {
                        if (display_debug)
                        {
                            Log.i(APP_TAG, "splashSi::completeLaunchAfterInstall() - Big Problems, unable to initialise main game data");
                        }

                        displayStartupWarning();
                    }
                }
            }, SPLASH_DISPLAY_LENGTH );
        }
    }

    /**
     * Runs on unzipFilesAsync's background thread through attemptInstall. Unlike the splash task,
     * it takes the size straight from DisplayMetrics without calling getRealSize.
     */
    public void completeLaunchAfterInstall()
    {
        if (display_debug)
        {
            Log.i(APP_TAG, "splashSi::completeLaunchAfterInstall() - active");
        }

        // get android base version / API version
        // The install path skips the else branch of onCreate, so the Android version is passed to
        // PISD here instead.
        PISDLIB.PISDSetAndroidVersion(Build.VERSION.SDK_INT);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        if (display_debug)
        {
            Log.i(APP_TAG, "splashSi::completeLaunchAfterInstall() - Real Width: " + width + ", Real Height: " + height);
        }

        PISDLIB.PISDInitialise(width, height);
    }

    /**
     * Installs through installState. On success it initialises PISDLIB at once; on failure it
     * queues the failure dialog. The returned flag becomes unzipFilesAsync's install_completed.
     */
    public boolean attemptInstall()
    {
        boolean result = false;

        if (display_debug)
        {
            Log.i(APP_TAG, "splashSi::attemptInstall() - Started");
        }

        installState install_state = installState.getInstance();
        result = install_state.attemptInstall();

        if (result == true)
        {
            if (display_debug)
            {
                Log.i(APP_TAG, "splashSi::attemptInstall() - Install Completed");
            }

            completeLaunchAfterInstall();
        }
        else
        {
            if (display_debug)
            {
                Log.i(APP_TAG, "splashSi::attemptInstall() - Install Failed");
            }
            displayInstallFailureWarning();
        }

        return result;
    }

    /**
     * Runs the install with a progress dialog and opens splashLegal if the install succeeds.
     */
    class unzipFilesAsync extends AsyncTask<String, String, String>
    {
        /**
         * This field shadows the activity's own install_completed; onPostExecute reads this one.
         */
        boolean install_completed = false;

        @Override
        protected void onPreExecute()
        {
            // Shows the progress dialog before doInBackground starts.
            runOnUiThread(new Runnable(){
                public void run() {
                    showDialog();
                }
            });

        }

        @Override
        protected String doInBackground(String... aurl)
        {
            try
            {
                // This runs on the background thread. A false result has already queued the
                // failure dialog inside attemptInstall; an exception queues it below.
                install_completed = attemptInstall();
            }
            catch (NullPointerException e)
            {
                if (display_debug)
                {
                    Log.i(APP_TAG, "doInBackground() - NULL POINTER Exception occurred -");
                    if (e.getMessage() != null)
                    {
                        Log.i(APP_TAG, e.getMessage());
                    }
                }

                install_completed = false;
                displayInstallFailureWarning();
            }
            catch (Exception e)
            {
                if (display_debug)
                {
                    Log.i(APP_TAG, "doInBackground() - Exception occurred -");
                    if (e.getMessage() != null)
                    {
                        Log.i(APP_TAG, e.getMessage());
                    }
                }

                install_completed = false;
                displayInstallFailureWarning();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String unused)
        {
            runOnUiThread(new Runnable(){
                public void run() {
                    // Skips the dismiss if the activity is already finishing, for example after
                    // the failure dialog's OK called finish.
                    if (!isFinishing())
                    {
                        dismissProgressDialog();
                    }
                }
            });

            // On success this opens splashLegal at once, with no splash delay and no recheck of
            // PISDLIB's startup-error flag. On failure it only logs, because the failure dialog
            // already ends the app.
            if (install_completed == true)
            {
                if (display_debug)
                {
                    Log.i(APP_TAG, "SplashSi::Thread::run() - install completed");
                }

                Intent next_intent = new Intent(splashSi.this, splashLegal.class);
                startActivity(next_intent);
                finish();

                if (display_debug)
                {
                    Log.i(APP_TAG, "SplashSi::Thread::run() - Moved to next Intent (splashLegal)");
                }
            }
            else
            {
                Log.i(APP_TAG, "SplashSi::Thread::run() - Problem with install, aborting");
            }
        }
    }
};
