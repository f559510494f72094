package com.evsavo.fmh2016.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One request to the billing service (In-app Billing version 1): its type and arguments. send()
 * writes it over the service binder the way the service's AIDL stub reads it.
 */
public class BillingRequest {

    /**
     * The response codes of the billing service, in the order of the service's ints.
     */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * Maps the service's int to a code. An int outside 0..6 is read as RESULT_ERROR.
         *
         * @param index The RESPONSE_CODE int
         * @return The response code
         */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = ResponseCode.values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
    static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
    static final String GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
    static final String CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";
    static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

    // Keys of the response bundle
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String REQUEST_ID = "REQUEST_ID";
    static final String PURCHASE_INTENT = "PURCHASE_INTENT";

    private static final String SERVICE_DESCRIPTOR =
            "com.android.vending.billing.IMarketBillingService";
    private static final int API_VERSION = 1;

    final String type;
    /**
     * The product id of a REQUEST_PURCHASE, else null.
     */
    final String itemId;
    /**
     * The nonce of a GET_PURCHASE_INFORMATION or RESTORE_TRANSACTIONS, else unused.
     */
    final long nonce;
    /**
     * The notification ids of a GET_PURCHASE_INFORMATION or CONFIRM_NOTIFICATIONS, else null.
     */
    final String[] notifyIds;

    BillingRequest(String type, String itemId, long nonce, String[] notifyIds) {
        this.type = type;
        this.itemId = itemId;
        this.nonce = nonce;
        this.notifyIds = notifyIds;
    }

    /**
     * Calls the service's sendBillingRequest(Bundle) with this request.
     *
     * @param service     The binder of the billing service
     * @param packageName The app's package name
     * @return The service's response bundle, or null if it returned none
     */
    Bundle send(IBinder service, String packageName) throws RemoteException {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", type);
        request.putInt("API_VERSION", API_VERSION);
        request.putString("PACKAGE_NAME", packageName);
        if (itemId != null) {
            request.putString("ITEM_ID", itemId);
        }
        if (GET_PURCHASE_INFORMATION.equals(type) || RESTORE_TRANSACTIONS.equals(type)) {
            request.putLong("NONCE", nonce);
        }
        if (notifyIds != null) {
            request.putStringArray("NOTIFY_IDS", notifyIds);
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The layout of an AIDL call with one Bundle argument: the interface token, a
            // non-null marker, then the bundle. The reply is the exception header, a non-null
            // marker and the returned bundle.
            data.writeInterfaceToken(SERVICE_DESCRIPTOR);
            data.writeInt(1);
            request.writeToParcel(data, 0);
            service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
