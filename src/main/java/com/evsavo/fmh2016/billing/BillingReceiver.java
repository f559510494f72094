/*
 * Routes the billing service's broadcasts to BillingController by their action string. Purchase
 * data goes through signature checks there, notifications become purchase-information requests,
 * and response codes settle earlier requests; any other action is only logged.
 */
package com.evsavo.fmh2016.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the broadcasts of the billing service (declared in the manifest) and hands them to
 * BillingController.
 */
public class BillingReceiver extends BroadcastReceiver {
    private static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    private static final String ACTION_PURCHASE_STATE_CHANGED =
            "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            // Either extra may be null; onPurchaseStateChanged turns null data into an empty
            // string, which fails JSON parsing, so the broadcast is dropped.
            BillingController.onPurchaseStateChanged(context,
                    intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
        } else if (ACTION_NOTIFY.equals(action)) {
            String notificationId = intent.getStringExtra("notification_id");
            // A notification without an id is skipped rather than sent as a request carrying a
            // null id.
            if (notificationId != null) {
                BillingController.onNotify(context, notificationId);
            }
        } else if (ACTION_RESPONSE_CODE.equals(action)) {
            // A missing response_code defaults to RESULT_ERROR's ordinal, which
            // ResponseCode.valueOf maps back to RESULT_ERROR.
            BillingController.onResponseCode(intent.getLongExtra("request_id", -1),
                    intent.getIntExtra("response_code", BillingRequest.ResponseCode.RESULT_ERROR.ordinal()));
        } else {
            Log.w("EvsaVo", "Unexpected billing broadcast " + action);
        }
    }
}
