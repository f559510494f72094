// Stand-in for the analytics SDK (HLSDK), with only the members this project calls.
package com.sega.hlsdk.identification;

import android.app.Activity;
import android.util.Log;

public final class Registration {
    private static String registeredId;

    private Registration() {
    }

    public static synchronized void register(final Activity activity, final String game, final Platform.Type type,
            final Keys keys) {
        Log.i("HLSDK", "register game " + game + " on " + type);
        keys.generateKeyIdentifiers();
    }

    static synchronized void identifierRegistered(final String id, final boolean isAdvertisingId) {
        registeredId = id;
        Log.i("HLSDK", "registered id " + id + (isAdvertisingId ? " (advertising id)" : ""));
    }

    /** The id the last registration's Keys registered, or null. */
    public static synchronized String getRegisteredId() { return registeredId; }
}
