package com.evsavo.fmh2016.billing;

import android.app.PendingIntent;

import com.evsavo.fmh2016.billing.model.Transaction;

/**
 * Interface to implement for a billing observer.
 */
public interface IBillingObserver {
    /**
     * @param supported A boolean value to indicate if in-app billing is available
     */
    void onBillingChecked(boolean supported);

    /**
     * Called when an item's purchase state changes.
     *
     * @param itemId        The id of the item.
     * @param purchaseState The new purchase state
     */
    void onPurchaseStateChanged(String itemId, Transaction.PurchaseState purchaseState);

    /**
     * Called when a purchase request was sent to the server.
     *
     * @param itemId       The id of the requested item
     * @param responseCode The response code from the server
     */
    void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode responseCode);

    /**
     * Called when a Buy Intent was created for a purchase request. The purchase flow is started
     * by calling BillingController.startPurchaseIntent().
     *
     * @param itemId         The id of the item that is bought
     * @param purchaseIntent The result of the Buy Intent request
     */
    void onPurchaseIntent(String itemId, PendingIntent purchaseIntent);

    /**
     * Called when the previous transactions have been restored.
     */
    void onTransactionsRestored();
}
