package jp.elnedor.batterymix_pro.x_billing.InAppBilling;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;

import jp.elnedor.batterymix_pro.x_billing.InAppBilling.Consts.ResponseCode;

/**
 * This class sends messages to the Android Market application requesting that
 * it complete an in-app billing purchase. That application contacts Android
 * Market and reports the result back. This class uses the ResponseHandler class
 * to notify clients of the response.
 *
 * The {@link Security#verifyPurchase} method is used to validate the
 * signature of the purchase information.
 */
public class BillingService extends Service implements ServiceConnection {
	/**
	 * The service connection to the remote MarketBillingService.
	 */
	private static IMarketBillingService mService;

	/**
	 * The request that is pending while the binding to the service is in
	 * progress.
	 */
	private static BillingRequest mPendingRequests = null;
	/**
	 * The requests that have been sent and are waiting for a response code.
	 */
	private static HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	/**
	 * Supplies a base context when this class is used without a system start; getPackageName and
	 * bindService need it. The base context can be attached only once per instance.
	 */
	public void setContext(Context context) {
        attachBaseContext(context);
    }

	@Override
	public void onStart(Intent intent, int startId) {
		// A null intent and any unknown action leave the service doing nothing.
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if (action.equals("jp.elnedor.batterymix_pro.x_billing.GET_PURCHASE_INFORMATION")) { // GET_PURCHASE_INFORMATION
			String notifyId = intent.getStringExtra("notification_id");
			PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "onStart():action=ACTION_GET_PURCHASE_INFORMATION");
			getPurchaseInformation(new String[] { notifyId });
		} else if (action.equals("com.android.vending.billing.PURCHASE_STATE_CHANGED")) { // PURCHASE_STATE_CHANGED
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");

			PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "onStart():action=ACTION_PURCHASE_STATE_CHANGED");
			purchaseStateChanged(signedData, signature);
		} else if (action.equals("com.android.vending.billing.RESPONSE_CODE")) { // RESPONSE_CODE
			long requestId = intent.getLongExtra("request_id", -1);
			int responseCodeIndex = intent.getIntExtra("response_code",
					ResponseCode.RESULT_ERROR.ordinal());
			// The int is mapped back to the enum here; RESULT_ERROR is used when the extra is
			// absent.
			ResponseCode responseCode = ResponseCode.valueOf(responseCodeIndex);

			PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "onStart():action=ACTION_RESPONSE_CODE("+responseCode+")");
			checkResponseCode(requestId, responseCode);
		} else if (action.equals("jp.elnedor.batterymix_pro.x_billing.CONFIRM_NOTIFICATION")) { // CONFIRM_NOTIFICATION
			// Unlike GET_PURCHASE_INFORMATION, this action carries a String array of ids.
			String[] notifyIds = intent.getStringArrayExtra("notification_id");
			PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "onStart():action=ACTION_CONFIRM_NOTIFICATION");
			confirmNotifications(notifyIds);
		}
	}

	/**
	 * Records each verified purchase locally, then confirms the notifications back to Market.
	 */
	private void purchaseStateChanged(String signedData, String signature) {
		PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "purchaseStateChanged()");
		ArrayList<String> notifyList = new ArrayList<String>();
		ArrayList<Security.VerifiedPurchase> purchases = Security
				.verifyPurchase(signedData, signature);
		// A null result records, reports and confirms nothing.
		if (purchases == null) {
			PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "purchases == null");
			return;
		} else {
			for (Security.VerifiedPurchase vp : purchases) {
				PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "VerifiedPurchase vp : purchases");
				PurchaseDBHelper.purchaseLog(this, vp);
				
				if (vp.notificationId != null) {
					PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "notifyList.add()");
					notifyList.add(vp.notificationId);
				}
				PurchaseDBHelper.setPurchaseState(this,vp.productId,vp.purchaseState,vp.purchaseTime,vp.purchaseToken);
			}
			// Runs once per batch, after every state is stored, even when the list is empty.
			ResponseHandler.purchaseComplete();
			// Confirmation is sent only after the local state is written, and only if at least one
			// purchase had a notification id.
			if (!notifyList.isEmpty()) {
				String[] notifyIds = notifyList
						.toArray(new String[notifyList.size()]);
				confirmNotifications(notifyIds);
			}
		}
	}


	/**
	 * Creates a {@link Bundle} and adds common elements to it.
	 *
	 * @return Bundle a request bundle
	 */
	protected Bundle makeRequestBundle(String method) {
		// Every request carries the method name, API version 2 and this package's name.
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 2);
		request.putString("PACKAGE_NAME",
				getPackageName());
		return request;
	}

	/**
	 * Binds to the MarketBillingService and returns true if the bind succeeded.
	 *
	 * @return true if the bind succeeded; false otherwise
	 */
	private boolean bindToMarketBillingService() {
		PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "bindToMarketBillingService()");
		try {
			// Binding is asynchronous. True only means the connection was requested, and the
			// binder arrives later in onServiceConnected. Any exception is reported as false.
			boolean bindResult = bindService(new Intent(
					"com.android.vending.billing.MarketBillingService.BIND"), this,
					Context.BIND_AUTO_CREATE);

			if (bindResult) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Requests that the given item be offered to the user for purchase. When
	 * the response code arrives, {@link ResponseHandler#responseCodeReceived}
	 * is called.
	 *
	 * @param productId
	 *            an identifier for the item to be purchased
	 */
	public boolean requestPurchase(String productId) {
		PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "requestPurchase()");
		return new RequestPurchase(productId).runRequest();
	}

	/**
	 * Requests that the given item be offered to the user for purchase. When
	 * the response code arrives, {@link ResponseHandler#responseCodeReceived}
	 * is called.
	 *
	 * @param productId
	 *            an identifier for the item to be purchased
	 * @param itemType
	 *            the type of item to buy
	 */
	public boolean requestPurchase(String productId, String itemType) {
		PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "requestPurchase()");
		return new RequestPurchase(productId, itemType).runRequest();
	}

	private boolean getPurchaseInformation(String[] notifyIds) {
		PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "getPurchaseInformation()");
		return new GetPurchaseInformation(notifyIds).runRequest();
	}

	/**
	 * Confirms receipt of purchase state changes by sending the given
	 * notification identifiers back to the MarketBillingService.
	 *
	 * @param notifyIds
	 *            a list of opaque identifiers associated with purchase state
	 *            changes.
	 */
	private boolean confirmNotifications(String[] notifyIds) {
		PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "confirmNotifications()");
		return new ConfirmNotifications(notifyIds).runRequest();
	}

	public boolean checkBillingSupported() {
		PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "checkBillingSupported()");
		
		return new CheckBillingSupported().runRequest();
	}

	public boolean restoreTransactions() {
		PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "restoreTransactions()");
		
		return new RestoreTransactions().runRequest();
	}

	/**
	 * Runs at once when connected; otherwise it waits in the single pending slot until the binder
	 * arrives. Once sent, it stays in mSentRequests under its id until its RESPONSE_CODE arrives.
	 * These fields are static, so every BillingService instance shares them.
	 */
	abstract class BillingRequest {
		protected long mRequestId;

		/**
		 * Runs the request immediately if the service is initialized.
		 * Otherwise, it binds to the MarketBillingService and keeps the
		 * request pending until the connection is established.
		 *
		 * @return true if the request ran or is pending; false otherwise
		 */
		public boolean runRequest() {
			if (runIfConnected()) {
				return true;
			}

			// Only one request can wait. A later request made before the connection comes up
			// replaces it.
			if (bindToMarketBillingService()) {
				// Service started asynchronously. We'll run the request later,
				// when we're connected to the service.
				mPendingRequests = this;
				return true;
			}

			return false;
		}

		/**
		 * Runs the request if the MarketBillingService is connected.
		 *
		 * @return true if the request ran successfully; false if the service
		 *         is not connected or there was an error when trying to use it
		 */
		public boolean runIfConnected() {
			if (mService != null) {
				try {
					mRequestId = run();

					// Only non-negative ids are tracked for a later RESPONSE_CODE.
					if (mRequestId >= 0) {
						mSentRequests.put(mRequestId, this);
					}

					// True means the call was made, not that Market accepted it. Other exceptions
					// return false and keep mService.
					return true;
				} catch (RemoteException e) {
					onRemoteException(e);
				} catch (Exception e) {
				}
			}

			return false;
		}

		/**
		 * Clearing the binder makes the next runRequest bind again rather than reuse the failed
		 * connection.
		 */
		protected void onRemoteException(RemoteException e) {
			mService = null;
		}

		/**
		 * Runs the request and returns a request ID that will be used when the
		 * result of the request is delivered over a broadcast intent.
		 *
		 * @return the ID of the request that was sent, or {@link
		 *         Consts#BILLING_RESPONSE_INVALID_REQUEST_ID}
		 * @throws RemoteException
		 *             if there was an error sending the request
		 */
		protected abstract long run() throws RemoteException;

		protected void responseCodeReceived(ResponseCode responseCode) {
		}

		protected void logResponseCode(String method, Bundle response) {
			ResponseCode.valueOf(response
					.getInt("RESPONSE_CODE"));
		}
	}

	class CheckBillingSupported extends BillingRequest {
		CheckBillingSupported() {
		}

		@Override
		protected long run() throws RemoteException {
			// Asks about subscription support. The answer goes straight to ResponseHandler, and no
			// id is returned, so nothing is tracked.
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			request.putString("ITEM_TYPE", "subs");

			Bundle response = mService.sendBillingRequest(request);
			int responseCode = response
					.getInt("RESPONSE_CODE");
			ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK
							.ordinal());
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	class ConfirmNotifications extends BillingRequest {
		final String[] mNotifyIds;

		public ConfirmNotifications(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray("NOTIFY_IDS",
					mNotifyIds);
			Bundle response = mService.sendBillingRequest(request);
			// A missing REQUEST_ID yields the invalid id, so the request is not tracked.
			return response.getLong("REQUEST_ID",
					Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	/**
	 * Sends a GET_PURCHASE_INFORMATION message for a given set of notification
	 * IDs. This message asks Android Market for information about the purchase
	 * state of each ID.
	 */
	class GetPurchaseInformation extends BillingRequest {
		long mNonce;
		final String[] mNotifyIds;

		public GetPurchaseInformation(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			// A fresh nonce is made for each send. It must be generated before the bundle is
			// built, because the bundle carries it.
			mNonce = Security.generateNonce();
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", mNonce);
			request.putStringArray("NOTIFY_IDS",mNotifyIds);
			Bundle response = mService.sendBillingRequest(request);
			return response.getLong("REQUEST_ID",Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		/**
		 * No reply will carry this nonce after a RemoteException, so it is handed back to
		 * Security.removeNonce.
		 */
		@Override
		protected void onRemoteException(RemoteException e) {
			super.onRemoteException(e);
			Security.removeNonce(mNonce);
		}
	}

	class RequestPurchase extends BillingRequest {
		public String mProductId;
		public String mProductType;

		public RequestPurchase(String itemId) {
			mProductId = itemId;
		}
		public RequestPurchase(String itemId, String itemType) {
			mProductId = itemId;
			mProductType = itemType;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", mProductId);
			// With the one-argument constructor mProductType is null, and ITEM_TYPE is sent as
			// null.
			request.putString("ITEM_TYPE", mProductType);

			Bundle response = mService.sendBillingRequest(request);
			// Without PURCHASE_INTENT there is nothing to show, and the invalid id is returned.
			PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");

			long nRet;
			if (pendingIntent == null) {
				nRet = Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			} else {
				Intent intent = new Intent();
				try {
					// The purchase UI is started from this service's context. If launching fails,
					// the request id is still returned, so the request stays tracked.
					startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
				} catch (Exception e) {
				}
				nRet = response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
			}
			return nRet;
		}

		/**
		 * Only purchase and restore requests forward response codes; the others keep the empty
		 * default.
		 */
		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(BillingService.this, responseCode);
		}
	}

	class RestoreTransactions extends BillingRequest {
		long mNonce;

		@Override
		protected long run() throws RemoteException {
			mNonce = Security.generateNonce();
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong("NONCE", mNonce);
			Bundle response = mService.sendBillingRequest(request);
			logResponseCode("restoreTransactions", response);
			return response.getLong("REQUEST_ID",Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void onRemoteException(RemoteException e) {
			super.onRemoteException(e);
			Security.removeNonce(mNonce);
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.restoreTransactionsResponse(responseCode);
		}
	}

	/**
	 * Applies the response code to the originating request and removes the
	 * request from the sent queue.
	 *
	 * @param requestId
	 *            the ID of the request sent to Android Market
	 * @param responseCode
	 *            the response code received for the request
	 */
	private void checkResponseCode(long requestId, ResponseCode responseCode) {
		PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "checkResponseCode()");
		// The id is removed whether or not a request was found, so a duplicate or unknown id does
		// nothing.
		BillingRequest request = mSentRequests.get(requestId);
		if (request != null) {
			request.responseCodeReceived(responseCode);
		}
		mSentRequests.remove(requestId);
	}

	/**
	 * Runs the pending request that is waiting for a connection to the
	 * service to be established.
	 */
	private void runPendingRequests() {
		PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "runPendingRequests()");
		// On failure the request stays pending and binding is retried, and the next
		// onServiceConnected runs it.
		if (mPendingRequests != null) {
			if (mPendingRequests.runIfConnected()) {
				// All done, remove it from the queue.
				mPendingRequests = null;
			} else {
				// Try to re-establish the connection.
				bindToMarketBillingService();
			}
		}
	}

	/**
	 * Binding to this service is not supported.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "onbind()");
		// Null means clients cannot bind and must use startService.
		return null;
	}
	public void unbind(){
		PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "unbind()");
		// unbindService throws when not bound; that is caught here, so calling unbind while
		// unbound does nothing.
		try {
			unbindService(this);
		} catch (Exception e) {
		}
	}

	/*
	 * --------------------------------------------------------------------
	 * From ServiceConnection. These provide the connection to the service
	 * that communicates with Android Market.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "onServiceConnected()");
		try {
			// The binder must be stored before runPendingRequests, because runIfConnected checks
			// mService.
			mService = IMarketBillingService.Stub.asInterface(service);
			runPendingRequests();
		} catch (Exception e) {
		}
	}
	/**
	 * Clearing the shared binder makes the next request bind again.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		PurchaseDBHelper.purchaseDebug(this, this.getClass().getName(), "onServiceDisconnected()");
		// This is called when the connection with the service has been
		// unexpectedly disconnected.
		mService = null;
	}
}
