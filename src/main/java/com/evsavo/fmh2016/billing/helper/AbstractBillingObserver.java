package com.evsavo.fmh2016.billing.helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evsavo.fmh2016.billing.BillingController;
import com.evsavo.fmh2016.billing.IBillingObserver;

/**
 * An abstract implementation of IBillingObserver. It saves the transaction restore flag and
 * provides a convenience method isTransactionsRestored() to check the flag.
 */
public abstract class AbstractBillingObserver implements IBillingObserver {
    /**
     * The key of the transactions restored flag in shared preferences
     */
    protected static final String KEY_TRANSACTIONS_RESTORED = "com.evsavo.fmh2013.transactionsRestored";
    /**
     * The activity is both the context for the shared preferences and the activity that launches
     * the purchase intent.
     */
    protected Activity activity;

    public AbstractBillingObserver(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true if the transactions have been restored.
     *
     * @return A boolean to indicate if the transactions have been restored
     */
    public boolean isTransactionsRestored() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return prefs.getBoolean(KEY_TRANSACTIONS_RESTORED, false);
    }

    @Override
    public void onPurchaseIntent(String itemId, PendingIntent purchaseIntent) {
        // Every purchase intent is launched as-is, with no fill-in intent. Subclasses override
        // this method to handle it differently.
        BillingController.startPurchaseIntent(activity, purchaseIntent, null);
    }

    @Override
    public void onTransactionsRestored() {
        // The flag is only ever set to true here, so once a restore has finished,
        // isTransactionsRestored stays true. commit() writes it synchronously.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_TRANSACTIONS_RESTORED, true);
        edit.commit();
    }
}
