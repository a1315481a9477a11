/*
 * Stand-in for the store's in-app billing (v3) helper. The store is not here, so it answers unpaid:
 * setup succeeds, the inventory holds no purchase and a purchase flow fails. Only a test's own call
 * to addPurchase puts a purchase into it.
 */
package jp.elnedor.batterymix_pro.x_inappbilling_v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	private static final HashMap<String, Purchase> sOwned = new HashMap<String, Purchase>();

	private boolean setupDone = false;
	private boolean disposed = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context) {
	}

	/** For tests only: the store now reports this purchase as owned. */
	public static synchronized void addPurchase(Purchase purchase) {
		sOwned.put(purchase.getSku(), purchase);
	}

	/** For tests only: the store forgets every purchase. */
	public static synchronized void clearPurchases() {
		sOwned.clear();
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		setupDone = true;
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public boolean isSetupDone() {
		return setupDone && !disposed;
	}

	public boolean isAsyncInProgress() {
		return false;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		synchronized (IabHelper.class) {
			for (Purchase purchase : sOwned.values()) {
				inventory.addPurchase(purchase);
			}
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "The store is not available."), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		disposed = true;
	}
}
