/*
 * A TimerTask that, on each tick, checks request flags held by PISDLIB and passes at most one
 * pending request to the main activity. The order of the checks sets priority: a pending purchase
 * is handled first and a render last. Most branches clear their flag after acting, so the same
 * request is not handled again on the next tick. An exit request cancels the owning timer before
 * it finishes the activity.
 */
package com.evsavo.fmh2016;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/*
 * Checks if any event signals have been triggered. If they were, it calls
 * the appropriate function for the event.
 */

class eventTimer extends TimerTask{
	private static final String APP_TAG = "EvsaVo";
	
	/**
	 * While this is null, run returns at once and handles nothing.
	 */
	main main_activity = null; // Pointer to main activity
	
	boolean display_debug = false; // Flag indicating whether log calls should be executed
	
	/**
	 * Kept so that the exit branch can stop further ticks.
	 */
	Timer parent_timer; // Pointer to parent timer
	
	// Constructor. Save passed in values.
	public eventTimer (Timer _parent_timer,  main _main) {
		main_activity = _main;
		parent_timer = _parent_timer;
	}
	
	// Handles the first pending event signal found, if any
	public void run() {
		
		if( main_activity == null ) {
			if( display_debug == true ) Log.d(APP_TAG,"eventTimer::run() - main_activity is NULL");
			return;
		}
		
		// -1 means no purchase is pending; any other id triggers the purchase UI.
		if( PISDLIB.PISDGetPurchasePendingId() != -1 ) {
			if( display_debug == true ) Log.d(APP_TAG,"eventTimer::run() - attempting to display PurchaseUI");
			main_activity.displayPurchaseUI();
			PISDLIB.PISDClearItemPurchasePending();
		} else if( PISDLIB.PISDIsExitRequested() == 1 ){
			if( display_debug == true ) Log.d(APP_TAG,"eventTimer::run() - attempting to exit game");
			
			// Cancelling first stops later ticks from calling into an activity that is finishing.
			this.parent_timer.cancel();
			
			main_activity.finish();
		} else if( PISDLIB.PISDOpenWebManual() == 1 ){
			if( display_debug == true ) Log.d(APP_TAG,"eventTimer::run() - attempting to display manual");
			main_activity.open_web_manual();
			PISDLIB.PISDClearOpenWebManual();
		} else if( PISDLIB.PISDOpenPrivacyPolicy() == 1 ){
			if( display_debug == true ) Log.d(APP_TAG,"eventTimer::run() - attempting to display privacy policy");
			main_activity.open_privacy_policy();
			PISDLIB.PISDClearOpenPrivacyPolicy();
		} else if( PISDLIB.PISDOpenEULA() == 1 ){
			if( display_debug == true ) Log.d(APP_TAG,"eventTimer::run() - attempting to display EULA");
			main_activity.open_eula();
			PISDLIB.PISDClearOpenEULA();
		} else if( PISDLIB.PISDOpenSIInsider() == 1 ){
			if( display_debug == true ) Log.d(APP_TAG,"eventTimer::run() - attempting to display SI Insider");
			main_activity.open_SIInsider();
			PISDLIB.PISDClearOpenSIInsider();
		} else if( PISDLIB.PISDOpenProductPlayStoreLink() == 1 ){
			if( display_debug == true ) Log.d(APP_TAG,"eventTimer::run() - attempting to display Product Play Store Link");
			main_activity.open_ProductPlayStoreLink();
			PISDLIB.PISDClearProductPlayStoreLink();
		} else if( PISDLIB.PISDNeedsPurchaseRefresh() == 1 ) {
            if( display_debug == true ) Log.d(APP_TAG,"eventTimer::run() - attempting to refresh purchases");
            main_activity.requestTransactionRefresh();
            PISDLIB.PISDClearRefreshPurchases();
        } else if( PISDLIB.PISDIsLogEventPending() == 1 ) {
            if( display_debug == true ) Log.d(APP_TAG,"eventTimer::run() - attempting to log event");
            String id = PISDLIB.PISDGetEventLogPendingId();
            String info = PISDLIB.PISDGetEventLogPendingInfo();

            main_activity.post_log_event(id,info);
		} else if( PISDLIB.PISDIsRenderPending() == 1 ){
			// This runs only on a tick when no other request is pending, because every earlier
			// branch takes precedence.
			main_activity.invalidate_pisd_view();
			if( display_debug == true ) Log.d(APP_TAG,"eventTimer::run() - attempting to render screen");
		}
	} // End eventTimer::run()
} // End eventTimer class
