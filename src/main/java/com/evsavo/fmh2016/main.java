/*
 * Runs the game activity, which joins the PISDLIB engine to one of two stores chosen by
 * FMGlobals.is_amazon_device: Amazon's PurchasingManager or Google's BillingController. Public
 * methods that the timer thread may call, such as displayPurchaseUI, the open_ methods and
 * requestTransactionRefresh, post their UI work through runOnUiThread. Each store answer ends in
 * update_purchased_items, which rebuilds the engine's owned-product list from the store's records.
 * purchase_sku carries the purchase under way from displayPurchaseUI to the success callbacks for
 * logging and the success message.
 */
package com.evsavo.fmh2016;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.evsavo.fmh2016.billing.BillingController;
import com.evsavo.fmh2016.billing.BillingRequest;
import com.evsavo.fmh2016.billing.helper.AbstractBillingObserver;
import com.evsavo.fmh2016.billing.model.Transaction;
import com.evsavo.fmh2016.billing.model.TransactionManager;
import com.evsavo.fmh2016.billing.security.ISignatureValidator;
import com.evsavo.fmh2016.license.LicenseChecker;
import com.evsavo.fmh2016.util.Security;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * The game screen: shows the engine's frames through PISDVIEW, passes touches, Back, pause and
 * resume to the engine, and answers the engine's signals that eventTimer polls.
 */
public class main extends Activity
{
	private static final String APP_TAG = "EvsaVo";

	/**
	 * eventTimer polling period in milliseconds.
	 */
	private static final int EVENT_TIMER_PERIOD = 50;

	/**
	 * The store SKUs of the engine's products; the index is the engine's product id.
	 */
	private static final String[] PRODUCT_SKUS = { "com.evsavo.fmh2016.product0", "com.evsavo.fmh2016.product1" };

	/**
	 * Only gates the log line at the end of onCreate.
	 */
	boolean display_debug = false;

	PISDVIEW pisd_view;
	Timer event_timer;
	GoogleBillingObserver billing_observer;

	/**
	 * Amazon purchase request id to the engine's product id (as text), read by FmhPurchaseObserver.
	 */
	public Map<String, String> requestIds = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Names the SharedPreferences file that holds the Amazon user's owned items and update offset;
	 * while it is null, nothing counts as owned on Amazon and refresh requests are skipped.
	 */
	private volatile String current_user = null;

	// SKU and request id of the purchase under way, for the analytics log when it completes
	private volatile String purchase_sku = null;
	/**
	 * Only set on the Amazon path; the Google path logs the order id of the purchase instead.
	 */
	private volatile String purchase_request_id = null;

	/**
	 * The engine's product id for a store SKU, -1 when unknown.
	 */
	public static int getNDKProductId(String sku)
	{
		// Linear search over the SKU table, so "com.evsavo.fmh2016.product1" gives 1 and an
		// unknown SKU falls through to -1.
		for (int i = 0; i < PRODUCT_SKUS.length; i++)
		{
			if (PRODUCT_SKUS[i].equals(sku)) return i;
		}
		return -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		PISDLIB.PISDRegisterMainActivity(this);
		PISDLIB.PISDRegisterCurrentActivity(this);

		pisd_view = new PISDVIEW(this, this, true);
		setContentView(pisd_view);

		HLAnalytics.Initialize(this, FMGlobals.is_amazon_device);

		// The store is chosen once here; billing_observer stays null on Amazon devices, which
		// onDestroy checks.
		if (FMGlobals.is_amazon_device)
		{
			PurchasingManager.registerObserver(new FmhPurchaseObserver(this));
			PurchasingManager.initiateItemDataRequest(new HashSet<String>(Arrays.asList(PRODUCT_SKUS)));
		}
		else
		{
			billing_observer = new GoogleBillingObserver();
			BillingController.registerObserver(billing_observer);
			// BillingController rejects all purchase data while no validator is set, so this comes
			// before any request that can bring purchase data.
			BillingController.setSignatureValidator(new ISignatureValidator()
			{
				public boolean validate(String signedData, String signature)
				{
					return Security.verify(Security.generatePublicKey(LicenseChecker.mBase64PublicKey), signedData, signature);
				}
			});
			// Shows the purchases already in the transaction database before the service has
			// answered.
			update_purchased_items();
			// The answer arrives in GoogleBillingObserver.onBillingChecked, which may go on to
			// restore transactions.
			BillingController.checkBillingSupported(this);
		}

		event_timer = new Timer();
		// First poll after 50 ms, then every 50 ms.
		event_timer.schedule(new eventTimer(event_timer, this), EVENT_TIMER_PERIOD, EVENT_TIMER_PERIOD);
		if (display_debug) Log.i(APP_TAG, "main::onCreate() - game screen started");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		PISDLIB.PISDRegisterCurrentActivity(this);
		PISDLIB.PISDResume();
		HLAnalytics.StartSession();
	}

	@Override
	protected void onPause()
	{
		PISDLIB.PISDPause();
		HLAnalytics.EndSession();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Drops the scheduled polls so eventTimer stops calling into this activity.
		event_timer.cancel();
		if (billing_observer != null)
		{
			// The observer set in BillingController is static and would otherwise keep this
			// destroyed activity reachable.
			BillingController.unregisterObserver(billing_observer);
		}
		super.onDestroy();
	}

	/**
	 * eventTimer finishes the game from its timer thread, so the finish runs on the UI thread.
	 */
	@Override
	public void finish()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Calls Activity.finish directly; calling finish() here would re-enter this
				// override and loop.
				main.super.finish();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int x = (int) event.getX();
		int y = (int) event.getY();

		// getActionMasked strips the pointer index bits; other actions are not passed on but are
		// still consumed by returning true.
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			PISDLIB.PISDTouchDown(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			PISDLIB.PISDTouchMove(x, y);
			break;
		case MotionEvent.ACTION_UP:
			PISDLIB.PISDTouchUp(x, y);
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// The engine decides what Back does; exit comes back through eventTimer
		PISDLIB.PISDAndroidBackButtonPressed();
	}

	public String getCurrentUser()
	{
		return current_user;
	}

	public void setCurrentUser(String user)
	{
		current_user = user;
	}

	/**
	 * Asks the store to buy the product the engine has pending. Called from the timer thread
	 * before the engine's pending id is cleared.
	 */
	public void displayPurchaseUI()
	{
		final int product_id = PISDLIB.PISDGetPurchasePendingId();
		// An id outside the SKU table, such as -1, starts no purchase.
		if (product_id < 0 || product_id >= PRODUCT_SKUS.length) return;

		final String sku = PRODUCT_SKUS[product_id];
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Set before the store call so the success callbacks can match the finished
				// purchase to it.
				purchase_sku = sku;
				if (FMGlobals.is_amazon_device)
				{
					purchase_request_id = PurchasingManager.initiatePurchaseRequest(sku);
					// Stores the product id as text, such as "1" for product1.
					requestIds.put(purchase_request_id, Integer.toString(product_id));
				}
				else
				{
					BillingController.requestPurchase(main.this, sku);
				}
			}
		});
	}

	public void open_web_manual()
	{
		open_url(getString(R.string.url_web_manual));
	}

	public void open_privacy_policy()
	{
		open_url(getString(R.string.url_privacy_policy));
	}

	public void open_eula()
	{
		open_url(getString(R.string.url_eula));
	}

	public void open_SIInsider()
	{
		open_url(getString(R.string.url_si_insider));
	}

	public void open_ProductPlayStoreLink()
	{
		open_url(PISDLIB.PISDGetUpdatePlayStoreLink());
	}

	private void open_url(final String url)
	{
		// Empty or null links, for example when the engine has no store link, open nothing.
		if (url == null || url.isEmpty()) return;

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}

	public void requestTransactionRefresh()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (FMGlobals.is_amazon_device)
				{
					// With no user there is no preferences file to read, so neither the message
					// nor a request is issued.
					if (current_user == null) return;
					show_message(29);
					// Resumes from the offset saved for this user, or from Offset.BEGINNING if
					// none is saved.
					String offset = getSharedPreferences(current_user, Context.MODE_PRIVATE).getString(FmhPurchaseObserver.OFFSET, Offset.BEGINNING.toString());
					PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(offset));
				}
				else
				{
					restore_transactions();
				}
			}
		});
	}

	private void restore_transactions()
	{
		show_message(29);
		BillingController.restoreTransactions(this);
	}

	public void post_log_event(String id, String info)
	{
		HLAnalytics.LogEvent(id, info);
		// Clears the engine's pending event once posted, so the next poll does not post it again.
		PISDLIB.PISDClearTopLogEventPending();
	}

	public void invalidate_pisd_view()
	{
		PISDLIB.PISDClearRenderPending();
		pisd_view.postInvalidate();
	}

	// Amazon store answers, from FmhPurchaseObserver

	public void storePurchaseSuccessCallback()
	{
		update_purchased_items();
		HLAnalytics.logPurchase(purchase_sku, purchase_request_id);
		show_message(32);
	}

	public void storePurchaseFailedCallback()
	{
		show_message(31);
	}

	public void storePurchaseUpdateSuccessCallback()
	{
		update_purchased_items();
	}

	public void storePurchaseUpdateFailedCallback()
	{
		Log.i(APP_TAG, "main::storePurchaseUpdateFailedCallback() - purchase updates failed");
	}

	/**
	 * Tells the engine which products are owned: Amazon keeps them in the current user's
	 * preferences, keyed by product id; Google in the transaction database.
	 */
	void update_purchased_items()
	{
		// Cleared first so that a product no longer owned does not stay in the engine's list.
		PISDLIB.PISDClearPurchaseList();
		for (int i = 0; i < PRODUCT_SKUS.length; i++)
		{
			boolean owned;
			if (FMGlobals.is_amazon_device)
				owned = current_user != null && getSharedPreferences(current_user, Context.MODE_PRIVATE).getBoolean(Integer.toString(i), false);
			else
				owned = TransactionManager.isPurchased(this, PRODUCT_SKUS[i]);

			if (owned) PISDLIB.PISDAddPurchasedItem(i);
		}
		PISDLIB.PISDForceBlit();
		pisd_view.postInvalidate();
	}

	private void show_message(final int text_number)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(main.this, Language.get_instance().get_translation(text_number), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Google Play billing answers.
	 */
	private class GoogleBillingObserver extends AbstractBillingObserver
	{
		GoogleBillingObserver()
		{
			super(main.this);
		}

		public void onBillingChecked(boolean supported)
		{
			// The engine takes the flag as an int: 1 when supported, 0 otherwise.
			PISDLIB.PISDSetPurchasingAvailable(supported ? 1 : 0);
			if (!supported)
			{
				show_message(30);
			}
			else if (!isTransactionsRestored())
			{
				// Runs a restore while isTransactionsRestored reports false.
				restore_transactions();
			}
		}

		public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState purchaseState)
		{
			update_purchased_items();
			// Only the purchase started from displayPurchaseUI is logged and announced; restored
			// or other reports just refresh the list.
			if (purchaseState == Transaction.PurchaseState.PURCHASED && itemId.equals(purchase_sku))
			{
				List<Transaction> transactions = TransactionManager.getTransactions(main.this, itemId);
				HLAnalytics.logPurchase(itemId, transactions.get(transactions.size() - 1).orderId);
				// Cleared so a later report of the same item is not logged again.
				purchase_sku = null;
				show_message(32);
			}
		}

		public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode responseCode)
		{
			// handleResponse passes only failures here; RESULT_OK comes from the RESPONSE_CODE
			// broadcast, and the purchase itself arrives through onPurchaseStateChanged.
			if (responseCode != BillingRequest.ResponseCode.RESULT_OK)
			{
				purchase_sku = null;
				show_message(31);
			}
		}

		@Override
		public void onTransactionsRestored()
		{
			super.onTransactionsRestored();
			// Restored orders are already stored by BillingController, so the engine's list is
			// rebuilt from them.
			update_purchased_items();
		}
	}
}
