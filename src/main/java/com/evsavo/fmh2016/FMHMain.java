/*
 * Launch activity that decides whether the game may start. onCreate sets the store flags and
 * install state first. On Amazon, or when no install is needed, it starts the game activity at
 * once. Otherwise it binds the licensing service, and the connection callback runs checkLicense,
 * which launches the game only when validate returns 0. Every failure path ends in a
 * non-cancelable dialog that leaves this activity open, and onDestroy releases any binding made.
 */
package com.evsavo.fmh2016;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.evsavo.fmh2016.license.LicenseChecker;

import java.math.BigInteger;

public class FMHMain extends Activity
{
    private static final String APP_TAG = "EvsaVo";

    /**
     * True only after bindService succeeded, so onDestroy unbinds only a connection that actually
     * exists.
     */
    boolean service_bound = false;
    Context application_context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        application_context = getApplicationContext();
        // Must run before the is_amazon_device test below and before checkLicense reads
        // check_license.
        FMGlobals.initialise(application_context);
        installState install_state = installState.getInstance();
        // checkInstallSituation is called only while the instance reports it is not set up, so
        // later onCreate calls reuse the earlier result.
        if ( !install_state.isSetup())
        {
            install_state.checkInstallSituation(getApplicationContext());
        }



        if (FMGlobals.is_amazon_device || !installState.get_needs_install()) { // Skip the licensing check

            launchGameActivity();
        }
        else
        {
            // Bind to the licensing service; the check runs once it is connected
            Intent service_intent = new Intent(LicenseChecker.getServiceName());

            // The intent is made explicit to the licensing package, and the comparison after it
            // chooses between binding and the not-bound error path.
            service_intent.setPackage(LicenseChecker.getServicePackage());
            if (!service_intent.getPackage().equals(LicenseChecker.getServicePackage())) {
                service_bound = false;
            } else {
                // BIND_AUTO_CREATE starts the service if needed. The game is not launched here;
                // that waits for onServiceConnected.
                service_bound = bindService(service_intent, license_service, Context.BIND_AUTO_CREATE);
            }

            // When binding fails, the only outcome is the error dialog, with no route on to the
            // game.
            if (!service_bound) {
                // Licensing service not available
                String title_string = Language.get_instance().get_translation(11);
                String message_string = Language.get_instance().get_translation(41);
                Log.i(APP_TAG, message_string);
                display_critical_error(title_string, message_string);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (service_bound) {
            // Guarded by service_bound because unbindService throws IllegalArgumentException for a
            // connection that was never bound.
            this.unbindService(license_service);
            service_bound = false;
        }

    }

    public void display_critical_error(final String title, final String message) {
        // Going through runOnUiThread lets this be called from any thread while the dialog is
        // still built and shown on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(FMHMain.this);
                builder.setTitle(title);
                builder.setMessage(message);
                // Not cancelable and given no buttons, so the dialog stays until the activity is
                // gone.
                builder.setCancelable(false);

                // Do error output to console
                Log.i(APP_TAG, message);

                AlertDialog error_alert = builder.create();

                error_alert.show();
            }
        });
    }

    // Service is bound, we can now do the licensing check
    private ServiceConnection license_service = new ServiceConnection() {
        // On a false result the game is not started and the error dialog from checkLicense stays
        // up.
        public void onServiceConnected(ComponentName name, IBinder service_binder) {
            if ( checkLicense( service_binder ) )
                launchGameActivity();
        }

        public void onServiceDisconnected(ComponentName name) {
            // We have been disconnected. No more calls/callbacks
        }
    };

    /**
     * Returns true without using the service when check_license is false. Otherwise it passes the
     * binder, the app context and the ANDROID_ID as a long to LicenseChecker.validate, and returns
     * true only for result 0, showing an error dialog for any other code.
     */
    private boolean checkLicense(IBinder service_binder) {
        boolean allow_execution;

        if (!FMGlobals.check_license) {
            // Skip the licensing check
            allow_execution = true;
        }
        else {


            LicenseChecker lc = new LicenseChecker();

            String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            if (android_id == null) {
                // Substituted when the secure setting has no ANDROID_ID, so neither the hex parse
                // nor the message format below sees null.
                android_id = "0";
            }

            // Stays zero if the id does not parse as hex. A valid id parses base 16, so "1f"
            // becomes 31, and longValue keeps only the low 64 bits of longer ids.
            BigInteger android_id_long = BigInteger.ZERO;
            try {
                android_id_long = new BigInteger(android_id, 16);
            } catch ( NumberFormatException e) {
                // Can't do much here
            } catch ( Exception e) {
                // Can't do much here
            }

            int license_check_result = lc.validate(service_binder, application_context, android_id_long.longValue());

            // 0 allows execution; 257 and 4 get their own message, any other code is reported with the device id
            if (license_check_result == 257 || license_check_result == 4 ) {
                String title_string = Language.get_instance().get_translation(11);
                String message_string = Language.get_instance().get_translation(40);
                display_critical_error(title_string, message_string);
            }
            else if (license_check_result != 0 )
            {
                String title_string = Language.get_instance().get_translation(11);
                String message_string = Language.get_instance().get_translation(36);
                // Translation 39 is a format string filled with the raw id text. The dialog shows
                // message, space, that text and then the result code in parentheses, for example
                // "... (3)".
                String language_id_string = String.format(Language.get_instance().get_translation(39), android_id);
                display_critical_error(title_string, message_string + " " + language_id_string + " (" + license_check_result + ")");
            }

            allow_execution = license_check_result == 0;
        }

        return allow_execution;
    }

    private void launchGameActivity() {
        // finish takes this launcher off the back stack, so pressing Back in the game does not
        // return here.
        Intent next_intent = new Intent(this, fmh2016.class);
        startActivity(next_intent);
        finish();
    }

}
