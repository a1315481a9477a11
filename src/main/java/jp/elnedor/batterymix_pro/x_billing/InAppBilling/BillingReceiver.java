package jp.elnedor.batterymix_pro.x_billing.InAppBilling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This BroadcastReceiver receives asynchronous messages from Google Play. These
 * messages include the result of a purchase request (RESPONSE_CODE), a signal
 * that a purchase has been made (PURCHASE_STATE_CHANGED), or a signal to
 * confirm that a purchase has been made (IN_APP_NOTIFY). Each message is
 * forwarded to the {@link BillingService}.
 */
public class BillingReceiver extends BroadcastReceiver {
	/**
	 * Each Play broadcast is repacked into an explicit intent for BillingService, and the work
	 * happens there. Only the extras for that action are copied, and any other action is ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.android.vending.billing.IN_APP_NOTIFY")) {
			// In-App Notification ====================================
			PurchaseDBHelper.purchaseDebug(context, this.getClass().getName(), "onReceive():ACTION_NOTIFY");
			String notifyId = intent.getStringExtra("notification_id");
			// The notification id alone is forwarded under the app's own action, which makes the
			// service request the purchase details.
			Intent i = new Intent("jp.elnedor.batterymix_pro.x_billing.GET_PURCHASE_INFORMATION");
			i.setClass(context, BillingService.class);
			i.putExtra("notification_id", notifyId);
			context.startService(i);

		} else if (action
				.equals("com.android.vending.billing.PURCHASE_STATE_CHANGED")) {
			// Purchase Status Information ============================
			PurchaseDBHelper.purchaseDebug(context, this.getClass().getName(), "onReceive():ACTION_PURCHASE_STATE_CHANGED");
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");

			Intent i = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
			i.setClass(context, BillingService.class);
			i.putExtra("inapp_signed_data", signedData);
			i.putExtra("inapp_signature", signature);
			context.startService(i);

		} else if (action.equals("com.android.vending.billing.RESPONSE_CODE")) {
			// Response Code Information ==============================
			PurchaseDBHelper.purchaseDebug(context, this.getClass().getName(), "onReceive():ACTION_RESPONSE_CODE");
			// A missing request id becomes -1 and a missing code becomes RESULT_ERROR's ordinal,
			// so absent data reads as an error, not success.
			long requestId = intent.getLongExtra("request_id", -1);
			int responseCodeIndex = intent.getIntExtra("response_code",
					Consts.ResponseCode.RESULT_ERROR.ordinal());

			Intent i = new Intent("com.android.vending.billing.RESPONSE_CODE");
			i.setClass(context, BillingService.class);
			i.putExtra("request_id", requestId);
			i.putExtra("response_code", responseCodeIndex);
			context.startService(i);
		}
	}
}
