/*
 * Static wrapper around the hlsdk registration and metrics calls for one game activity. Initialize
 * loads a per-install random id from a package-named preferences file, creating and saving one
 * when none is stored, then registers it and starts metrics. Events and purchases are sent only
 * while metrics are started and a session is open between StartSession and EndSession; calls
 * outside that window are dropped.
 */
package com.evsavo.fmh2016;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.sega.hlsdk.identification.Keys;
import com.sega.hlsdk.identification.Platform;
import com.sega.hlsdk.identification.Registration;
import com.sega.hlsdk.identification.Session;
import com.sega.hlsdk.metrics.Metrics;

import java.util.Calendar;
import java.util.Random;

public class HLAnalytics {

    /**
     * Set only by StartupMetrics when an id exists. Every Session and Metrics call checks it
     * first.
     */
    private static boolean metricsInit = false;
    /**
     * Set and cleared by StartSession and EndSession even when metrics are off. LogEvent and
     * logPurchase also require it.
     */
    private static boolean sessionActive = false;
    /**
     * Because this is true, every HLLog call below is skipped.
     */
    private static final boolean PRODUCTION_VERSION = true;

    private static final String HLSDK_PREFS_KEY = "HLSDK_AD_ID";
    private static final String HLSDK_GAME_ID = "0000000004";

    /**
     * Must be set before GetHLSDKPrefs runs, which is why Initialize assigns it before restoring
     * the id.
     */
    private static Activity gameActivity = null;
    private static String uniqueID = "";

    public static void Initialize(Activity activity, boolean is_amazon) {
        gameActivity = activity;

        HLAnalytics.RestoreUniqueID();
        if(HLAnalytics.uniqueID.isEmpty()) {
            Random rand = new Random();
            // Seeded with the current time in milliseconds. Long.toHexString never returns an
            // empty string (255 gives "ff", a negative value gives 16 digits), so the first run
            // always reaches StartupMetrics with an id.
            rand.setSeed(Calendar.getInstance().getTimeInMillis());
            HLAnalytics.uniqueID = Long.toHexString(rand.nextLong());
            HLAnalytics.StoreUniqueID(HLAnalytics.uniqueID);
        }
        HLAnalytics.StartupMetrics(is_amazon);
    }

    public static void StartSession() {
        HLAnalytics.sessionActive = true;
        // If metrics never started, only the flag changes.
        if (HLAnalytics.metricsInit) {
            Session.start();
            if (!HLAnalytics.PRODUCTION_VERSION) HLLog("Starting Metrics session.");
        }
    }

    public static void EndSession() {
        HLAnalytics.sessionActive = false;
        if (HLAnalytics.metricsInit)
        {
            Session.end();
            if (!HLAnalytics.PRODUCTION_VERSION) HLLog("Ending Metrics session.");
        }
    }

    public static void LogEvent(String name, String data) {
        if (HLAnalytics.metricsInit && HLAnalytics.sessionActive) {
            if (!HLAnalytics.PRODUCTION_VERSION) HLLog("Logged metrics event - " + name);
            Metrics.logEvent(name, data);
        }
        else {
            if (!HLAnalytics.PRODUCTION_VERSION) HLLog("Unable to log event - " + name);
        }
    }

    public static void logPurchase(String packageId, String transactionId) {
        if (HLAnalytics.metricsInit && HLAnalytics.sessionActive) {
            Metrics.logPurchase(packageId, transactionId, null);
        }
        else {
            if (!HLAnalytics.PRODUCTION_VERSION) HLLog("Unable to log purchase");
        }
    }

    private static void StartupMetrics(boolean is_amazon)
    {
        if (!HLAnalytics.uniqueID.isEmpty()) {
            HLAnalytics.metricsInit = true;
            Platform.Type type;
            if (is_amazon)
            {
                type = Platform.Type.AMAZON;
            } else {
                type = Platform.Type.GOOGLE;
            }
            // The Keys callback reads uniqueID when the library calls generateKeyIdentifiers, not
            // at the moment of registration.
            Registration.register(HLAnalytics.gameActivity, HLAnalytics.HLSDK_GAME_ID, type, new Keys() {
                @Override
                public void generateKeyIdentifiers() {
                    registerIdentifiers(HLAnalytics.uniqueID, false);
                }
            });
            int metrics_behaviour = 1;
            Metrics.init(metrics_behaviour);
            if (!HLAnalytics.PRODUCTION_VERSION) HLLog("Successfully started metrics.");
        }
        else {
            if (!HLAnalytics.PRODUCTION_VERSION) HLLog("Unable to start Metrics, no ID found.");
        }
    }


    private static SharedPreferences GetHLSDKPrefs()
    {
        // File name is the package name plus ".hlsdk", kept apart from the app's other
        // preferences.
        return HLAnalytics.gameActivity.getSharedPreferences(HLAnalytics.gameActivity.getApplicationContext().getPackageName() + ".hlsdk", Context.MODE_PRIVATE);
    }


    private static void StoreUniqueID(String id) {
        HLAnalytics.uniqueID = id;
        // An empty id replaces the field but is not written to preferences.
        if (!HLAnalytics.uniqueID.isEmpty()) {
            SharedPreferences hlsdk_prefs = GetHLSDKPrefs();
            SharedPreferences.Editor pref_edit = hlsdk_prefs.edit();
            pref_edit.putString(HLSDK_PREFS_KEY, HLAnalytics.uniqueID);
            pref_edit.commit();
        }
        if (!HLAnalytics.PRODUCTION_VERSION) HLLog("Stored unique ID - " + HLAnalytics.uniqueID);
    }

    private static void RestoreUniqueID() {
        SharedPreferences hlsdk_prefs = GetHLSDKPrefs();
        // Empty when nothing is stored, which Initialize takes to mean a new id is needed.
        HLAnalytics.uniqueID = hlsdk_prefs.getString(HLSDK_PREFS_KEY, "");
        if (!HLAnalytics.uniqueID.isEmpty()) {
            if (!HLAnalytics.PRODUCTION_VERSION) HLLog("Restoring unique ID - " + HLAnalytics.uniqueID);
        }
    }



    private static void HLLog(String str) {
    }

}
