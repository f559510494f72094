// Stand-in for the Amazon In-App Purchasing SDK (only the members this project calls); not Amazon's SDK.
package com.amazon.inapp.purchasing;

import android.content.Context;

/** Receives the stand-in's answers on the main thread; every callback does nothing by default. */
public abstract class BasePurchasingObserver {
    public BasePurchasingObserver(final Context context) {
    }

    public void onSdkAvailable(final boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
    }

    public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
    }

    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
    }

    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }
}
