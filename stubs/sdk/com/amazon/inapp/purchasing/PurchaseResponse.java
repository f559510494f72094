// Stand-in for the Amazon In-App Purchasing SDK (only the members this project calls); not Amazon's SDK.
package com.amazon.inapp.purchasing;

public final class PurchaseResponse {
    public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

    private final String requestId;
    private final String userId;
    private final PurchaseRequestStatus status;
    private final Receipt receipt;

    PurchaseResponse(final String requestId, final String userId, final PurchaseRequestStatus status, final Receipt receipt) {
        this.requestId = requestId;
        this.userId = userId;
        this.status = status;
        this.receipt = receipt;
    }

    public String getRequestId() { return requestId; }
    public String getUserId() { return userId; }
    public PurchaseRequestStatus getPurchaseRequestStatus() { return status; }
    /** The receipt of a SUCCESSFUL purchase; null for every other status. */
    public Receipt getReceipt() { return receipt; }
}
