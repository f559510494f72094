package com.evsavo.fmh2016.billing.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The private SQLite database of the transactions reported by the billing service. There is one
 * row per order id: a later report of the same order (a refund, say) replaces the earlier row.
 */
public class BillingDB {
    private static final String DATABASE_NAME = "billing.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_TRANSACTIONS = "purchases";

    private static final String COLUMN_ORDER_ID = "_id";
    private static final String COLUMN_PRODUCT_ID = "productId";
    private static final String COLUMN_STATE = "state";
    private static final String COLUMN_NOTIFICATION_ID = "notificationId";

    /**
     * Every query returns the columns in this order, which createTransaction relies on.
     */
    private static final String[] TABLE_TRANSACTIONS_COLUMNS = {
            COLUMN_ORDER_ID, COLUMN_PRODUCT_ID, COLUMN_STATE, COLUMN_NOTIFICATION_ID
    };

    /** Rows come in the order they were written, so the last row is an item's latest report. */
    private static final String ORDER_BY = "rowid";

    private final DatabaseHelper mDatabaseHelper;
    private final SQLiteDatabase mDb;

    public BillingDB(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        mDatabaseHelper.close();
    }

    /**
     * Inserts the transaction, replacing any row with the same order id.
     */
    public void insert(Transaction transaction) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ORDER_ID, transaction.orderId);
        values.put(COLUMN_PRODUCT_ID, transaction.productId);
        values.put(COLUMN_STATE, transaction.purchaseState.ordinal());
        values.put(COLUMN_NOTIFICATION_ID, transaction.notificationId);
        mDb.replace(TABLE_TRANSACTIONS, null, values);
    }

    /**
     * All transactions. The caller closes the cursor before closing this database.
     */
    public Cursor queryTransactions() {
        return mDb.query(TABLE_TRANSACTIONS, TABLE_TRANSACTIONS_COLUMNS, null, null, null, null,
                ORDER_BY);
    }

    /**
     * The transactions of one item, in any state.
     */
    public Cursor queryTransactions(String itemId) {
        return mDb.query(TABLE_TRANSACTIONS, TABLE_TRANSACTIONS_COLUMNS,
                COLUMN_PRODUCT_ID + "=?", new String[]{itemId}, null, null, ORDER_BY);
    }

    /**
     * The transactions of one item in the given state.
     */
    public Cursor queryTransactions(String itemId, Transaction.PurchaseState state) {
        return mDb.query(TABLE_TRANSACTIONS, TABLE_TRANSACTIONS_COLUMNS,
                COLUMN_PRODUCT_ID + "=? AND " + COLUMN_STATE + "=?",
                new String[]{itemId, String.valueOf(state.ordinal())}, null, null, ORDER_BY);
    }

    /**
     * Reads the transaction at the cursor's current row. The cursor must come from one of the
     * queryTransactions methods.
     */
    public static Transaction createTransaction(Cursor cursor) {
        return new Transaction(cursor.getString(0), cursor.getString(1),
                Transaction.PurchaseState.valueOf(cursor.getInt(2)), cursor.getString(3));
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The order id is the primary key, so replace() overwrites an order's earlier row.
            db.execSQL("CREATE TABLE " + TABLE_TRANSACTIONS + "("
                    + COLUMN_ORDER_ID + " TEXT PRIMARY KEY, "
                    + COLUMN_PRODUCT_ID + " TEXT, "
                    + COLUMN_STATE + " INTEGER, "
                    + COLUMN_NOTIFICATION_ID + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists; there is nothing to migrate.
        }
    }
}
