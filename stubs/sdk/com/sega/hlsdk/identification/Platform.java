// Stand-in for the analytics SDK (HLSDK), with only the members this project calls.
package com.sega.hlsdk.identification;

public final class Platform {
    public enum Type { GOOGLE, AMAZON }

    private Platform() {
    }
}
