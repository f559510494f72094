/*
 * Receives Amazon in-app purchasing callbacks for the main activity and hands each response to its
 * own AsyncTask, so SharedPreferences work happens in the background. Entitlements are kept per
 * user, in a preferences file named after the current user id. Each one is a boolean keyed by the
 * product id that main.getNDKProductId gives for a SKU, and the purchase-updates offset sits under
 * "offset". The flow starts at onSdkAvailable, which requests the user id. Once that is stored, a
 * purchase-updates request resumes from the saved offset, and purchase results reach main through
 * its success and failure callbacks.
 */
package com.evsavo.fmh2016;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Map;

public class FmhPurchaseObserver extends BasePurchasingObserver {
	private static final String TAG = "EvsaVo";

	/**
	 * Owning activity. It supplies the current user, the requestIds map and the store callbacks,
	 * and it also provides the per-user preferences.
	 */
	private final main mFmhActivity;

	/**
	 * Key of the serialized Offset in each user's preferences. Readers fall back to
	 * Offset.BEGINNING when the key is absent.
	 */
	static final String OFFSET = "offset";
	private static final String START_DATE = "startDate";

	public FmhPurchaseObserver(main fmhActivity) {
		super(fmhActivity);
		mFmhActivity = fmhActivity;
	}

    @Override
    public void onSdkAvailable(final boolean isSandboxMode) {
        Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
        // Passes 1 to PISDLIB, then starts the user id request whose response drives
        // GetUserIdAsyncTask.
        PISDLIB.PISDSetPurchasingAvailable(1);
        PurchasingManager.initiateGetUserIdRequest();
    }

	@Override
	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
		Log.v(TAG, "onGetUserIdResponse recieved: Response -"
				+ getUserIdResponse);
		Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
		Log.v(TAG, "IdRequestStatus:"
				+ getUserIdResponse.getUserIdRequestStatus());
        // As in the other handlers, the callback only logs and leaves the response to a background
        // task.
        new GetUserIdAsyncTask().execute(getUserIdResponse);
	}

	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
		Log.v(TAG, "onItemDataResponse recieved");
		Log.v(TAG,
				"ItemDataRequestStatus"
						+ itemDataResponse.getItemDataRequestStatus());
		Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
        new ItemDataAsyncTask().execute(itemDataResponse);
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		Log.v(TAG, "onPurchaseResponse recieved");
		Log.v(TAG, "PurchaseRequestStatus:"
				+ purchaseResponse.getPurchaseRequestStatus());
        new PurchaseAsyncTask().execute(purchaseResponse);
	}

	@Override
	public void onPurchaseUpdatesResponse(
			final PurchaseUpdatesResponse purchaseUpdatesResponse) {
		Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -"
				+ purchaseUpdatesResponse);
		Log.v(TAG, "PurchaseUpdatesRequestStatus:"
				+ purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
		Log.v(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());
        new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
	}
	private void printReceipt(final Receipt receipt) {
		Log.v(TAG,
				String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
                        receipt.getItemType(), receipt.getSku(), receipt.getSubscriptionPeriod()));
	}

	/**
	 * Applies one page of purchase updates: it clears revoked SKUs, sets ENTITLED receipts, saves
	 * the new offset and asks for the next page while isMore is true. Its boolean picks which main
	 * callback onPostExecute calls.
	 */
	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse ... params) {
			Log.v(TAG, "PurchaseUpdatesAsyncTask::doInBackground");
			final PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
			final SharedPreferences.Editor editor = getSharedPreferencesEditor();
			final String userId = mFmhActivity.getCurrentUser();
			// A response for a user other than the current one is dropped as a failure, with no
			// preferences written.
			if (!purchaseUpdatesResponse.getUserId().equals(userId)) {
				return false;
			}
			// Revoked SKUs signal a refund or chargeback
			for (final String sku : purchaseUpdatesResponse.getRevokedSkus()) {
				Log.v(TAG, "Revoked Sku:" + sku);
				// getKey maps the SKU to the same product id string a purchase used, so this
				// overwrites that entitlement with false.
				final String key = getKey(sku);
				// We need to remove the revoked SKU from the shared preferences
				// i.e. revoke entitlement
				editor.putBoolean(key, false);
				editor.commit();
			}
			// Revocations above are written before the status is checked, so they take effect even
			// when the status is FAILED.
			switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
			case SUCCESSFUL:
				for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
					// for each sku in the response check the item type.

					final String sku = receipt.getSku();
					final String key = getKey(sku);
					Log.v(TAG, "\n\nkey: " + key);
					Log.v(TAG, "userId: " + userId);
					Log.v(TAG, "sku: " + sku + "\n\n");

					switch (receipt.getItemType()) {
					// Subscription receipts and any other item types store nothing; they are only
					// logged below.
					case SUBSCRIPTION:
						break;
					case ENTITLED:
						// Persist the item entitlement in the receipt.
						editor.putBoolean(key, true);
						editor.commit();
						break;
					default:

					}
					printReceipt(receipt);
				}
				// we hold on to the offset in our source of truth. This allows
				// us to initiate a purchase updates at any point and have our
				// existing offset sent along with it.

				Offset newOffset = purchaseUpdatesResponse.getOffset();
				editor.putString(OFFSET, newOffset.toString());
				editor.commit();

				// we also check if there are more updates. In the case of high
				// volume entitlements we need to page through the updates.
				if (purchaseUpdatesResponse.isMore()) {
					Log.v(TAG, "Initiating Another Purchase Updates with offset: " + newOffset.toString());
					// The next page comes back through onPurchaseUpdatesResponse and runs a new
					// task of this kind, which repeats until isMore is false.
					PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
				}
				return true;
			case FAILED:
				return false;
			}
			// Reached for any status other than SUCCESSFUL and FAILED.
			return false;
		}

		/**
		 * AsyncTask runs this on the UI thread, so main's store callbacks are called there.
		 */
		@Override
		protected void onPostExecute(Boolean success)
		{
			Log.v(TAG, "onPostExecute: " + success.toString());
			super.onPostExecute(success);
			if(success) {
				mFmhActivity.storePurchaseUpdateSuccessCallback();
			} else {
				mFmhActivity.storePurchaseUpdateFailedCallback();
			}
		}
	}

	/**
	 * Handles one purchase result. SUCCESSFUL and ALREADY_ENTITLED store a true flag and return
	 * true; FAILED, INVALID_SKU and any other status return false.
	 */
	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseResponse ... params) {
			Log.v(TAG, "PurchaseAsyncTask::doInBackground");
			final PurchaseResponse purchaseResponse = params[0];
			final String userId = mFmhActivity.getCurrentUser();
			// setCurrentUser must come before the editor is made below, so the purchase is stored
			// in the new user's file. The updates request starts from that user's saved offset, or
			// from the beginning if none is saved.
			if (!purchaseResponse.getUserId().equals(userId)) {
				// there has been a user change we need to sync up with the new user
				mFmhActivity.setCurrentUser(purchaseResponse.getUserId());
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(mFmhActivity.getSharedPreferences(mFmhActivity.getCurrentUser(), Context.MODE_PRIVATE).getString(OFFSET,Offset.BEGINNING.toString())));
			}
			final SharedPreferences preferences = getSharedPreferencesForCurrentUser();
			final SharedPreferences.Editor editor = getSharedPreferencesEditor();
			switch (purchaseResponse.getPurchaseRequestStatus()) {
			case SUCCESSFUL:

				final Receipt receipt = purchaseResponse.getReceipt();

				switch (receipt.getItemType()) {
				case ENTITLED:
				// A consumable is recorded the same way as an entitlement, as a true flag under
				// its product id.
				case CONSUMABLE:
					// Persisit the item entitlement in the receipt.
					final String key = getKey(receipt.getSku());
					editor.putBoolean(key, true);
					break;
				case SUBSCRIPTION:
					// Nothing is stored for a subscription, and the assert fires only when
					// assertions are enabled.
					assert(false) : "no SUBSCRIPTION in FMHA at the moment";
					break;
				}
				editor.commit();

				printReceipt(purchaseResponse.getReceipt());
				return true;

			case ALREADY_ENTITLED:
				final String requestId = purchaseResponse.getRequestId();
				// The key is taken from main.requestIds for this request id rather than from
				// getKey. This depends on main having stored an entry for the request.
				editor.putBoolean(mFmhActivity.requestIds.get(requestId), true);
				editor.commit();
				return true;
			case FAILED:
				Log.v(TAG, "Failed purchase for request"
						+ mFmhActivity.requestIds.get(purchaseResponse
						.getRequestId()));
				return false;
			case INVALID_SKU:
				Log.v(TAG, "Invalid Sku for request "
						+ mFmhActivity.requestIds.get(purchaseResponse
						.getRequestId()));
				return false;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			Log.v(TAG, "onPostExecute: " + success.toString());
			super.onPostExecute(success);
			if(success) {
				mFmhActivity.storePurchaseSuccessCallback();
			} else {
				mFmhActivity.storePurchaseFailedCallback();
			}
		}
	}

	/**
	 * Registers each returned item's SKU and price with PISDLIB. It produces no result and has no
	 * onPostExecute.
	 */
	private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {

		@Override
		protected Void doInBackground(ItemDataResponse ... params) {
			Log.v(TAG, "ItemDataAsyncTask::doInBackground");
			final ItemDataResponse itemDataResponse = params[0];
			switch (itemDataResponse.getItemDataRequestStatus()) {
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				// Log the unavailable skus, then register the available ones
				for (final String s : itemDataResponse
						.getUnavailableSkus()) {
					Log.v(TAG, "Unavailable SKU:" + s);
				}
			// Also entered from SUCCESSFUL_WITH_UNAVAILABLE_SKUS, because that case has no break.
			case SUCCESSFUL:
				final Map<String, Item> items = itemDataResponse
						.getItemData();
				// The map keys are only used for lookup; the SKU and price passed on come from
				// each Item.
				for (final String key : items.keySet()) {
					final Item i = items.get(key);
					Log.i(TAG, String.format(	"Item Found: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
							i.getTitle(), i.getItemType(), i.getSku(),
							i.getPrice(), i.getDescription()));
					String sku = i.getSku();
					String price = i.getPrice();
					PISDLIB.PISDRegisterSaleProduct(sku, price);
				}
				break;
			// A failed request registers nothing.
			case FAILED:
				break;
			}
			return null;
		}

	}

	/**
	 * Turns a SKU into main's product id as a string, so id 3 gives key "3". A result of -1 fails
	 * the assert only when assertions are enabled; otherwise it becomes the key "-1".
	 */
	private String getKey(final String sku) {
		int key = main.getNDKProductId(sku);
		assert key != -1 : "Invalid product id for the sku" + sku;
		return Integer.toString(key);
	}

	/**
	 * Named after the current user id, which keeps each user's flags and offset apart. The user
	 * must be set before any task calls this.
	 */
	private SharedPreferences getSharedPreferencesForCurrentUser() {
		final SharedPreferences settings = mFmhActivity.getSharedPreferences(mFmhActivity.getCurrentUser(), Context.MODE_PRIVATE);
		return settings;
	}

	private SharedPreferences.Editor getSharedPreferencesEditor() {
		// Each call returns a fresh editor on the current user's file, and callers commit it
		// themselves.
		final SharedPreferences.Editor editor = getSharedPreferencesForCurrentUser().edit();
		return editor;
	}

	/**
	 * Stores the user id when the request succeeds. onPostExecute then starts purchase updates for
	 * that user; on failure nothing further is requested.
	 */
	private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(GetUserIdResponse ... params) {
			final GetUserIdResponse getUserIdResponse = params[0];
			if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
				final String userId = getUserIdResponse.getUserId();
				mFmhActivity.setCurrentUser(userId);
				return true;
			}
			else
			{
				Log.v(TAG,
						"onGetUserIdResponse: Unable to get user ID.");
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.v(TAG, "onPostExecute: " + result.toString());
			super.onPostExecute(result);
			if(result) {
				// Reads the same per-user file the tasks write. With no saved offset it starts
				// from Offset.BEGINNING, so the first run fetches every update.
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(mFmhActivity.getApplicationContext().getSharedPreferences(mFmhActivity.getCurrentUser(), Context.MODE_PRIVATE).getString(OFFSET, Offset.BEGINNING.toString())));
			}
		}

	}
}
