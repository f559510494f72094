/*
 * A stand-in for the Google Play billing service (In-app Billing v2), for the tests and the start
 * launcher. It is not Google's service: it only speaks the same binder call and broadcasts, with
 * no store, no account and no money behind them.
 */
package standin;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The billing service's binder: sendBillingRequest(Bundle) answered in onTransact, and the
 * RESPONSE_CODE, IN_APP_NOTIFY and PURCHASE_STATE_CHANGED broadcasts sent to the app's package.
 * A purchase ends unpaid (RESULT_USER_CANCELED) unless the test marked the item paid.
 */
public class BillingServiceStandIn extends Binder {
    private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
    private static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";
    private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    private static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    private static final String ACTION_PURCHASE_STATE_CHANGED =
            "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    /** The stand-in's own action behind each PURCHASE_INTENT: the user leaving the Play screen. */
    private static final String ACTION_PURCHASE_SCREEN_DONE = "standin.billing.PURCHASE_SCREEN_DONE";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    private final Context context;
    private final String packageName;
    /** Items the test marked paid, and the key the orders are signed with. */
    private final Set<String> paid = new HashSet<String>();
    private PrivateKey signingKey;
    /** Owned (paid, not refunded) orders by product id. */
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    /** Orders notified with IN_APP_NOTIFY and not yet confirmed, by notification id. */
    private final Map<String, JSONObject> pendingNotifications = new HashMap<String, JSONObject>();
    private long lastRequestId = 1000;
    private long lastNotificationId = 0;
    private long lastOrderId = 0;

    public BillingServiceStandIn(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
        BroadcastReceiver purchaseScreen = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                finishPurchase(intent.getLongExtra("request_id", -1), intent.getStringExtra("item_id"));
            }
        };
        context.registerReceiver(purchaseScreen, new IntentFilter(ACTION_PURCHASE_SCREEN_DONE),
                Context.RECEIVER_NOT_EXPORTED);
    }

    /** Creates the stand-in and makes it the service bound for the billing BIND intent. */
    public static BillingServiceStandIn register(Application app) {
        BillingServiceStandIn standIn = new BillingServiceStandIn(app);
        Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(VENDING_PACKAGE, "BillingServiceStandIn"), standIn);
        return standIn;
    }

    /** The user pays for the item at the next purchase screen; orders are signed with the key. */
    public void markPaid(String productId, PrivateKey signingKey) {
        paid.add(productId);
        this.signingKey = signingKey;
    }

    /** Refunds the owned item: an IN_APP_NOTIFY for its order in the REFUNDED state. */
    public void refund(String productId) {
        JSONObject order = owned.remove(productId);
        paid.remove(productId);
        if (order != null) {
            notifyOrder(copy(order, 2));
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
        Bundle response = sendBillingRequest(request);
        reply.writeNoException();
        reply.writeInt(1);
        response.writeToParcel(reply, 0);
        return true;
    }

    private Bundle sendBillingRequest(Bundle request) {
        Bundle response = new Bundle();
        String type = request.getString("BILLING_REQUEST");
        if (request.getInt("API_VERSION") < 1 || !packageName.equals(request.getString("PACKAGE_NAME"))) {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return response;
        }
        if ("CHECK_BILLING_SUPPORTED".equals(type)) {
            response.putInt("RESPONSE_CODE", RESULT_OK);
            return response;
        }
        long requestId = ++lastRequestId;
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putLong("REQUEST_ID", requestId);
        long nonce = request.getLong("NONCE");
        String[] notifyIds = request.getStringArray("NOTIFY_IDS");
        if ("REQUEST_PURCHASE".equals(type) && request.getString("ITEM_ID") != null) {
            Intent screenDone = new Intent(ACTION_PURCHASE_SCREEN_DONE).setPackage(packageName)
                    .putExtra("request_id", requestId).putExtra("item_id", request.getString("ITEM_ID"));
            response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(context,
                    (int) requestId, screenDone, PendingIntent.FLAG_IMMUTABLE));
            return response;
        } else if ("GET_PURCHASE_INFORMATION".equals(type) && notifyIds != null) {
            List<JSONObject> orders = new ArrayList<JSONObject>();
            for (String id : notifyIds) {
                if (pendingNotifications.containsKey(id)) {
                    orders.add(pendingNotifications.get(id));
                }
            }
            sendPurchaseStateChanged(nonce, orders);
        } else if ("CONFIRM_NOTIFICATIONS".equals(type) && notifyIds != null) {
            for (String id : notifyIds) {
                pendingNotifications.remove(id);
            }
        } else if ("RESTORE_TRANSACTIONS".equals(type)) {
            List<JSONObject> orders = new ArrayList<JSONObject>();
            for (JSONObject order : owned.values()) {
                JSONObject restored = copy(order, 0);
                restored.remove("notificationId");
                orders.add(restored);
            }
            sendPurchaseStateChanged(nonce, orders);
        } else {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            response.remove("REQUEST_ID");
            return response;
        }
        sendResponseCode(requestId, RESULT_OK);
        return response;
    }

    /** The user leaves the purchase screen: paid items become owned orders, others are canceled. */
    private void finishPurchase(long requestId, String productId) {
        if (!paid.contains(productId)) {
            sendResponseCode(requestId, RESULT_USER_CANCELED);
            return;
        }
        sendResponseCode(requestId, RESULT_OK);
        try {
            JSONObject order = new JSONObject().put("orderId", "standin." + (++lastOrderId))
                    .put("packageName", packageName).put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0);
            owned.put(productId, order);
            notifyOrder(order);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives the order a new notification id, keeps it pending and sends IN_APP_NOTIFY. */
    private void notifyOrder(JSONObject order) {
        String notificationId = "standin.notification." + (++lastNotificationId);
        try {
            order.put("notificationId", notificationId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        pendingNotifications.put(notificationId, order);
        context.sendBroadcast(new Intent(ACTION_NOTIFY).setPackage(packageName)
                .putExtra("notification_id", notificationId));
    }

    private static JSONObject copy(JSONObject order, int purchaseState) {
        try {
            return new JSONObject(order.toString()).put("purchaseState", purchaseState);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** PURCHASE_STATE_CHANGED with the orders, signed SHA1withRSA (unsigned: ""); none if empty. */
    private void sendPurchaseStateChanged(long nonce, List<JSONObject> orders) {
        if (orders.isEmpty()) {
            return;
        }
        String signedData;
        String signature = "";
        try {
            signedData = new JSONObject().put("nonce", nonce).put("orders", new JSONArray(orders)).toString();
            if (signingKey != null) {
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(signingKey);
                signer.update(signedData.getBytes(StandardCharsets.UTF_8));
                signature = Base64.getEncoder().encodeToString(signer.sign());
            }
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        context.sendBroadcast(new Intent(ACTION_PURCHASE_STATE_CHANGED).setPackage(packageName)
                .putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", signature));
    }

    private void sendResponseCode(long requestId, int responseCode) {
        context.sendBroadcast(new Intent(ACTION_RESPONSE_CODE).setPackage(packageName)
                .putExtra("request_id", requestId).putExtra("response_code", responseCode));
    }
}
