package com.evsavo.fmh2016.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.evsavo.fmh2016.billing.BillingRequest.ResponseCode;
import com.evsavo.fmh2016.billing.model.Transaction;
import com.evsavo.fmh2016.billing.model.TransactionManager;
import com.evsavo.fmh2016.billing.security.ISignatureValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The static entry point of in-app billing. It binds the Google Play billing service, sends it
 * requests, and turns the service's answers and broadcasts (through BillingReceiver) into calls
 * on the registered observers. All of the work, observer calls included, runs on the main thread.
 */
public class BillingController {
    private static final String TAG = "EvsaVo";
    private static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";

    private static final Set<IBillingObserver> observers = new CopyOnWriteArraySet<IBillingObserver>();
    private static ISignatureValidator validator;
    private static final SecureRandom random = new SecureRandom();
    /** The nonces of GET_PURCHASE_INFORMATION and RESTORE_TRANSACTIONS requests not answered yet. */
    private static final Set<Long> sentNonces = Collections.synchronizedSet(new HashSet<Long>());
    /** Requests waiting for the service connection. */
    private static final LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();
    /** Purchase and restore requests by their REQUEST_ID, to match the RESPONSE_CODE broadcasts. */
    private static final Map<Long, BillingRequest> sentRequests = new HashMap<Long, BillingRequest>();

    private static Context appContext;
    private static IBinder service;
    private static boolean binding;

    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = binder;
            binding = false;
            sendPendingRequests();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public static void registerObserver(IBillingObserver observer) {
        observers.add(observer);
    }

    public static void unregisterObserver(IBillingObserver observer) {
        observers.remove(observer);
    }

    /**
     * Sets the validator of the signed purchase data. Without one, all purchase data is rejected.
     */
    public static void setSignatureValidator(ISignatureValidator signatureValidator) {
        validator = signatureValidator;
    }

    /**
     * Asks whether billing is supported. The answer comes to onBillingChecked.
     */
    public static void checkBillingSupported(Context context) {
        request(context, new BillingRequest(BillingRequest.CHECK_BILLING_SUPPORTED, null, 0, null));
    }

    /**
     * Asks to buy an item. The purchase intent comes to onPurchaseIntent, or a failure to
     * onRequestPurchaseResponse.
     */
    public static void requestPurchase(Context context, String itemId) {
        request(context, new BillingRequest(BillingRequest.REQUEST_PURCHASE, itemId, 0, null));
    }

    /**
     * Asks for the owned items again. They come to onPurchaseStateChanged, then
     * onTransactionsRestored is called.
     */
    public static void restoreTransactions(Context context) {
        request(context, new BillingRequest(BillingRequest.RESTORE_TRANSACTIONS, null, newNonce(), null));
    }

    /**
     * Starts the purchase flow (the Play purchase screen) of a purchase intent.
     *
     * @param activity       The activity the flow is started from
     * @param purchaseIntent The PURCHASE_INTENT of the purchase request
     * @param intent         An optional fill-in intent
     */
    public static void startPurchaseIntent(Activity activity, PendingIntent purchaseIntent, Intent intent) {
        try {
            activity.startIntentSender(purchaseIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (Exception e) {
            Log.e(TAG, "Could not start the purchase intent", e);
        }
    }

    /**
     * IN_APP_NOTIFY: asks for the purchase information of the notification.
     */
    static void onNotify(Context context, String notificationId) {
        request(context, new BillingRequest(BillingRequest.GET_PURCHASE_INFORMATION, null, newNonce(),
                new String[]{notificationId}));
    }

    /**
     * PURCHASE_STATE_CHANGED: stores the orders of verified data, tells the observers and
     * confirms the notifications.
     */
    static void onPurchaseStateChanged(Context context, String signedData, String signature) {
        JSONObject data;
        try {
            data = new JSONObject(signedData == null ? "" : signedData);
        } catch (JSONException e) {
            Log.w(TAG, "Unreadable purchase data");
            return;
        }
        // The nonce is removed only after the signature is accepted, so that an unsigned
        // broadcast with a guessed nonce cannot spend it.
        long nonce = data.optLong("nonce");
        if (!sentNonces.contains(nonce) || validator == null || !validator.validate(signedData, signature)) {
            Log.w(TAG, "Rejected purchase data");
            return;
        }
        sentNonces.remove(nonce);
        JSONArray orders = data.optJSONArray("orders");
        List<String> notifyIds = new ArrayList<String>();
        for (int i = 0; orders != null && i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);
            if (order == null) {
                continue;
            }
            // optString with a null fallback: restored orders carry no notificationId.
            Transaction transaction = new Transaction(order.optString("orderId"),
                    order.optString("productId"),
                    Transaction.PurchaseState.valueOf(order.optInt("purchaseState", -1)),
                    order.optString("notificationId", null));
            TransactionManager.addTransaction(context, transaction);
            for (IBillingObserver observer : observers) {
                observer.onPurchaseStateChanged(transaction.productId, transaction.purchaseState);
            }
            if (transaction.notificationId != null) {
                notifyIds.add(transaction.notificationId);
            }
        }
        if (!notifyIds.isEmpty()) {
            request(context, new BillingRequest(BillingRequest.CONFIRM_NOTIFICATIONS, null, 0,
                    notifyIds.toArray(new String[notifyIds.size()])));
        }
    }

    /**
     * RESPONSE_CODE: the final answer to a purchase or restore request.
     */
    static void onResponseCode(long requestId, int responseCode) {
        BillingRequest request = sentRequests.remove(requestId);
        if (request == null) {
            return;
        }
        ResponseCode code = ResponseCode.valueOf(responseCode);
        if (BillingRequest.REQUEST_PURCHASE.equals(request.type)) {
            for (IBillingObserver observer : observers) {
                observer.onRequestPurchaseResponse(request.itemId, code);
            }
        } else if (code == ResponseCode.RESULT_OK) {
            for (IBillingObserver observer : observers) {
                observer.onTransactionsRestored();
            }
        }
    }

    private static long newNonce() {
        long nonce = random.nextLong();
        sentNonces.add(nonce);
        return nonce;
    }

    /**
     * Queues the request and sends it now if the service is connected, else binds the service.
     */
    private static void request(Context context, BillingRequest request) {
        appContext = context.getApplicationContext();
        pendingRequests.add(request);
        if (service != null) {
            sendPendingRequests();
        } else if (!binding) {
            Intent intent = new Intent(BIND_ACTION);
            intent.setPackage(VENDING_PACKAGE);
            try {
                binding = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                binding = false;
            }
            if (!binding) {
                Log.w(TAG, "Could not bind the billing service");
                sendPendingRequests();
            }
        }
    }

    /**
     * Sends the queued requests, or fails them all when there is no service to send them to.
     */
    private static void sendPendingRequests() {
        while (!pendingRequests.isEmpty()) {
            BillingRequest request = pendingRequests.removeFirst();
            Bundle response = null;
            try {
                if (service != null) {
                    response = request.send(service, appContext.getPackageName());
                }
            } catch (Exception e) {
                Log.w(TAG, "Billing request " + request.type + " failed", e);
            }
            handleResponse(request, response);
        }
    }

    /**
     * Handles the service's synchronous answer. A request that could not be sent (response
     * null) is answered as RESULT_SERVICE_UNAVAILABLE.
     */
    @SuppressWarnings("deprecation")
    private static void handleResponse(BillingRequest request, Bundle response) {
        ResponseCode code = response == null ? ResponseCode.RESULT_SERVICE_UNAVAILABLE
                : ResponseCode.valueOf(response.getInt(BillingRequest.RESPONSE_CODE,
                ResponseCode.RESULT_ERROR.ordinal()));
        String type = request.type;
        if (code == ResponseCode.RESULT_OK && response.containsKey(BillingRequest.REQUEST_ID)
                && (BillingRequest.REQUEST_PURCHASE.equals(type)
                || BillingRequest.RESTORE_TRANSACTIONS.equals(type))) {
            sentRequests.put(response.getLong(BillingRequest.REQUEST_ID), request);
        }
        if (BillingRequest.CHECK_BILLING_SUPPORTED.equals(type)) {
            for (IBillingObserver observer : observers) {
                observer.onBillingChecked(code == ResponseCode.RESULT_OK);
            }
        } else if (BillingRequest.REQUEST_PURCHASE.equals(type)) {
            PendingIntent purchaseIntent = code == ResponseCode.RESULT_OK
                    ? (PendingIntent) response.getParcelable(BillingRequest.PURCHASE_INTENT) : null;
            for (IBillingObserver observer : observers) {
                if (purchaseIntent != null) {
                    observer.onPurchaseIntent(request.itemId, purchaseIntent);
                } else {
                    observer.onRequestPurchaseResponse(request.itemId,
                            code == ResponseCode.RESULT_OK ? ResponseCode.RESULT_ERROR : code);
                }
            }
        } else if (code != ResponseCode.RESULT_OK && !BillingRequest.CONFIRM_NOTIFICATIONS.equals(type)) {
            // No purchase data will come for this nonce.
            sentNonces.remove(request.nonce);
        }
    }
}
