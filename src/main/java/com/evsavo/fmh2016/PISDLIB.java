/*
 * Declares the Java entry points of the native pisdlib library as static native methods, with no
 * state or logic on the Java side. This class does not load the library itself, so it must already
 * be loaded (for example by NativeLibLoader); otherwise any call throws UnsatisfiedLinkError. In
 * the shown code PISDVIEW uses the sizing, offset, stretch and drawing calls. Many of the others
 * come as int query and clear pairs, such as PISDIsExitRequested with PISDClearExitRequested.
 */
package com.evsavo.fmh2016;

import android.app.Activity;
import android.graphics.Bitmap;

public class PISDLIB {
    /**
     * Takes the UI size in pixels, which PISDVIEW later reads back through PISDGetUIWidth and
     * PISDGetUIHeight.
     */
    public static native void PISDInitialise(int java_ui_width, int java_ui_height);
    public static native void PISDSetHeapSize(int heap_size_MB);
    public static native String PISDGetUpdateConfigIconName();
    /**
     * A non-zero result makes PISDVIEW scale its bitmap over the whole view instead of drawing it
     * at the offsets.
     */
    public static native int PISDStretchBitmap();
    public static native int PISDSetAsTablet();
    /**
     * Called by PISDVIEW when either view dimension is below 320 pixels; no clearing counterpart
     * is declared.
     */
    public static native void PISDSSettretchBitmap();
    public static native int isCakeTasty(String installer_name, String key_code);

    /**
     * PISDVIEW takes a zero width or height from these getters to mean the library is not
     * initialised, and then allocates no bitmap.
     */
    public static native int PISDGetUIWidth();
    public static native int PISDGetUIHeight();
    public static native int PISDGetDisplayWidth();
    public static native int PISDGetDisplayHeight();
    /**
     * Positions at which PISDVIEW draws the unscaled frame; it re-reads them after each
     * PISDResetOffsets.
     */
    public static native int PISDGetXOffset();
    public static native int PISDGetYOffset();
    public static native int PISDIsBorderVisible();
    /**
     * PISDVIEW passes its new view size here before reading offsets, UI size and border state, so
     * those getters see the latest size.
     */
    public static native void PISDResetOffsets(int device_width, int device_height);
    public static native void PISDForceBlit();

    public static native int PISDGetBitmapStride(Bitmap bitmap);
    /**
     * Used for ARGB_8888 bitmaps; PISDVIEW blits the bitmap only when this returns non-zero.
     */
    public static native int PISDDrawFrame(Bitmap bitmap);
    /**
     * Used by PISDVIEW instead of PISDDrawFrame for RGB_565 bitmaps, with the UI width and height
     * passed explicitly.
     */
    public static native int PISDDrawLowResFrame(Bitmap bitmap, int width, int height);

    public static native void PISDTouchDown(int x, int y);
    public static native void PISDTouchMove(int x, int y);
    public static native void PISDTouchUp(int x, int y);
    public static native void PISDAndroidBackButtonPressed();
    public static native void PISDPause();
    public static native void PISDResume();
    public static native void PISDSetAndroidVersion(int android_version);
    public static native void PISDSetAndroidLanguage(String display_language);
    public static native void PISDSetupDir(String java_internal_storage_path, String java_external_storage_path);
    public static native void PISDRegisterMainActivity(Activity main_activity);
    public static native void PISDRegisterCurrentActivity(Activity main_activity);
    public static native void PISDSetBatteryLevel(int battery_level);
    public static native void PISDSetNetworkAvailable();
    public static native void PISDClearNetworkAvailable();

    public static native int PISDOpenWebManual();
    public static native int PISDOpenSIInsider();
    public static native int PISDOpenEULA();
    public static native int PISDOpenPrivacyPolicy();

    public static native int PISDOpenProductPlayStoreLink();
    public static native String PISDGetUpdatePlayStoreLink();
    public static native void PISDClearProductPlayStoreLink();


    public static native void PISDOnFacebookLoginCompleted();
    public static native void PISDOnFacebookOnLogout();
    public static native void PISDOnFacebookLoginFailed();

    public static native void PISDOnTwitterLoginCompleted();
    public static native void PISDOnTwitterLoginFailed();
    public static native void PISDOnTwitterUpdateStatusSuccess();
    public static native void PISDOnTwitterUpdateStatusFailed();
    public static native void PISDClearRenderPending();
    public static native int  PISDIsRenderPending();
    public static native int PISDIsExitRequested();
    public static native void PISDClearExitRequested();

    public static native void PISDClearOpenEULA();
    public static native void PISDClearOpenPrivacyPolicy();
    public static native void PISDClearOpenSIInsider();
    public static native void PISDClearOpenWebManual();

    public static native int  PISDIsSoundEnabled();

    public static native int  PISDIsLogEventPending();
    public static native void PISDClearTopLogEventPending();
    public static native String PISDGetEventLogPendingId();
    public static native String PISDGetEventLogPendingInfo();

    public static native void PISDSetDeviceIsSlow();
    public static native void PISDSetDeviceIsMilestone();

    public static native int  PISDIsAttemptItemPurchasePending();
    public static native void PISDClearItemPurchasePending();
    public static native void PISDClearFreshInstall();
    public static native void PISDSetFreshInstall();
    public static native int  PISDGetPurchasePendingId();
    public static native int PISDHasStartupErrorOccurred();
    public static native void PISDAddPurchasedItem(int item_id);
    /**
     * Takes a long, unlike the int arguments used elsewhere.
     */
    public static native void PISDSetPurchasingAvailable(long purchasing_available);
    public static native void PISDSetSecureId(long secure_id);
    public static native int PISDNeedsPurchaseRefresh();
    public static native void PISDClearRefreshPurchases();
    public static native void PISDClearPurchaseList();
    public static native void PISDRegisterSaleProduct(String product_id, String price);
}
