// Stand-in for the analytics SDK (HLSDK), with only the members this project calls.
package com.sega.hlsdk.identification;

import android.util.Log;

public final class Session {
    private Session() {
    }

    public static void start() { Log.i("HLSDK", "session start"); }

    public static void end() { Log.i("HLSDK", "session end"); }
}
