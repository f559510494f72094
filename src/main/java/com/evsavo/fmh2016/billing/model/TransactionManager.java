package com.evsavo.fmh2016.billing.model;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A class contains several static methods that provide convenient wrapper functions for interacting
 * with the internal database.
 */
public class TransactionManager {

    /**
     * Adds the specified transaction to the database.
     *
     * @param context     The current context
     * @param transaction The transaction to be added
     */
    public synchronized static void addTransaction(Context context, Transaction transaction) {
        // Each method opens and closes its own database. Being static synchronized, only one of
        // these methods runs at a time across the process.
        BillingDB db = new BillingDB(context);
        db.insert(transaction);
        db.close();
    }

    /**
     * Determines whether the specified item has been purchased.
     *
     * @param context The current context
     * @param itemId  The id of the item
     * @return Returns true if the item has been purchased
     */
    public synchronized static boolean isPurchased(Context context, String itemId) {
        return countPurchases(context, itemId) > 0;
    }

    /**
     * Counts only rows in the PURCHASED state for this item. It is 0 when the query returns no
     * cursor, which isPurchased reads as not purchased.
     */
    public synchronized static int countPurchases(Context context, String itemId) {
        BillingDB db = new BillingDB(context);
        Cursor c = db.queryTransactions(itemId, Transaction.PurchaseState.PURCHASED);
        int count = 0;
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        db.close();
        return count;
    }

    /**
     * Gets a list of Transaction's in the database.
     *
     * @param context The current context
     * @return A List of Transaction's stored in the database
     */
    public synchronized static List<Transaction> getTransactions(Context context) {
        BillingDB db = new BillingDB(context);
        Cursor c = db.queryTransactions();
        // cursorToList has already closed the cursor, so the database can be closed next.
        List<Transaction> transactions = cursorToList(c);
        db.close();
        return transactions;
    }

    /**
     * Converts a Cursor to a List of Transaction's.
     *
     * @param c The cursor
     * @return A List of Transaction's
     */
    private static List<Transaction> cursorToList(Cursor c) {
        // The list is never null. It is empty when the cursor is null or has no rows.
        List<Transaction> transactions = new ArrayList<Transaction>();
        if (c != null) {
            while (c.moveToNext()) {
                Transaction purchase = BillingDB.createTransaction(c);
                transactions.add(purchase);
            }
            // The cursor is closed here, so callers must not use it after conversion.
            c.close();
        }
        return transactions;
    }

    /**
     * Gets a list of Transaction's of the specified item from the database.
     *
     * @param context The current context
     * @param itemId  The id of the item
     * @return A List of Transaction's of the specified item
     */
    public synchronized static List<Transaction> getTransactions(Context context, String itemId) {
        BillingDB db = new BillingDB(context);
        Cursor c = db.queryTransactions(itemId);
        List<Transaction> transactions = cursorToList(c);
        db.close();
        return transactions;
    }
}
