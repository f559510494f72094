// Stand-in for the Amazon In-App Purchasing SDK (only the members this project calls); not Amazon's SDK.
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

/**
 * Holds an item-data request's id, status, found items by SKU and unavailable SKUs, as passed in.
 */
public final class ItemDataResponse {
    public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

    private final String requestId;
    private final ItemDataRequestStatus status;
    private final Map<String, Item> itemData;
    private final Set<String> unavailableSkus;

    ItemDataResponse(final String requestId, final ItemDataRequestStatus status,
            final Map<String, Item> itemData, final Set<String> unavailableSkus) {
        this.requestId = requestId;
        this.status = status;
        this.itemData = itemData;
        this.unavailableSkus = unavailableSkus;
    }

    public String getRequestId() { return requestId; }
    public ItemDataRequestStatus getItemDataRequestStatus() { return status; }
    public Map<String, Item> getItemData() { return itemData; }
    public Set<String> getUnavailableSkus() { return unavailableSkus; }
}
