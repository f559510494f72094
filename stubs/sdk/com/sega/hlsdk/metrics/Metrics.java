// Stand-in for the analytics SDK (HLSDK), with only the members this project calls.
package com.sega.hlsdk.metrics;

import android.util.Log;

public final class Metrics {
    private Metrics() {
    }

    public static void init(final int behaviour) { Log.i("HLSDK", "metrics init " + behaviour); }

    public static void logEvent(final String name, final String data) { Log.i("HLSDK", "event " + name + ": " + data); }

    public static void logPurchase(final String packageId, final String transactionId, final Object extra) {
        Log.i("HLSDK", "purchase " + packageId + " transaction " + transactionId);
    }
}
