// Stand-in for the Amazon In-App Purchasing SDK (only the members this project calls); not Amazon's SDK.
package com.amazon.inapp.purchasing;

public final class Receipt {
    private final String sku;
    private final Item.ItemType itemType;

    Receipt(final String sku, final Item.ItemType itemType) {
        this.sku = sku;
        this.itemType = itemType;
    }

    public String getSku() { return sku; }
    public Item.ItemType getItemType() { return itemType; }
    /** The stand-in sells no subscriptions, so there is never a subscription period. */
    public String getSubscriptionPeriod() { return null; }
}
