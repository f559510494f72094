package com.evsavo.fmh2016.billing.model;

/**
 * One order as reported by the billing service: what was bought, and in which state it is.
 */
public class Transaction {

    /**
     * The states of an order, in the order of the service's purchaseState ints.
     */
    public enum PurchaseState {
        // Purchase was successful
        PURCHASED,
        // Purchase was cancelled
        CANCELLED,
        // Purchase was refunded
        REFUNDED;

        /**
         * Maps the service's int to a state. An unknown int is read as CANCELLED, so it never
         * counts as a purchase.
         *
         * @param index The purchaseState int: 0, 1 or 2
         * @return The state
         */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            if (index < 0 || index >= values.length) {
                return CANCELLED;
            }
            return values[index];
        }
    }

    public String orderId;
    public String productId;
    public PurchaseState purchaseState;
    /**
     * The notification id of the order. It is null for orders restored by RESTORE_TRANSACTIONS.
     */
    public String notificationId;

    public Transaction(String orderId, String productId, PurchaseState purchaseState,
                       String notificationId) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseState = purchaseState;
        this.notificationId = notificationId;
    }
}
