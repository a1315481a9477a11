/*
 * Relays billing responses to one registered PurchaseObserver: register stores the observer,
 * unregister clears it, and each response method forwards to it only if one is set, otherwise
 * dropping the notification. The purchaseComplete overload that takes purchase details first saves
 * the purchase state on a new thread, then notifies the observer from that thread.
 */
package jp.elnedor.batterymix_pro.x_billing.InAppBilling;

import android.content.Context;

/**
 * Invokes the callback methods of the registered {@link PurchaseObserver}.
 */
public class ResponseHandler {
    // 課金情報をデータベースへ保存し、
    // 各Activityから登録されたobserverクラスのハンドラコールを起動するクラスです。
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver purchaseObserver) {
        sPurchaseObserver = purchaseObserver;
    }

    public static synchronized void unregister(PurchaseObserver purchaseObserver) {
        // Clears the slot whatever observer is passed, so a late unregister from one screen also
        // drops another screen's registration.
        sPurchaseObserver = null;
    }

    public static void purchaseComplete(final Context context, final int purchaseState, final String productId,
                                 final String orderId, final long purchaseTime, final String developerPayload,
                                 final String purchaseToken) {
        // Runs off the caller's thread. Locking on PurchaseObserver.class serialises concurrent
        // completions so each state write finishes before its callback, and onPurchaseComplete
        // runs on this worker thread, not the UI thread.
        new Thread(new Runnable() {
            public void run() {
                // 排他処理として、PurchaseObserverクラスのClassオブジェクトを指定して同期化処理します。
                synchronized (PurchaseObserver.class) {
                    PurchaseDBHelper.setPurchaseState(context, productId, purchaseState, purchaseTime, purchaseToken);
                    if (sPurchaseObserver != null) {
                        sPurchaseObserver.onPurchaseComplete();
                    }
                }
            }
        }).start();
    }

    // 登録されたobserverへ購入完了を通知します。
    public static void purchaseComplete() {
        // Notifies on the caller's thread without touching the database.
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onPurchaseComplete();
        }
    }

    /**
     * Called when {@link BillingService#checkBillingSupported} surface
     * from an asynchronous call.
     */
    public static void checkBillingSupportedResponse(boolean supported) {

        if (sPurchaseObserver != null) {
            sPurchaseObserver.onBillingSupported(supported);
        }
    }

    /**
     * BillingService#restoreTransactions}からの非同期コールを行うとこのメソッドが呼ばれます。<br>
     *
     */
    public static void restoreTransactionsResponse(Consts.ResponseCode response) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRestoreTransactionsResponse(response);
        }
    }

    /**
     * BillingService#requestPurchase()のコールに対して非同期コールで呼ばれるメソッドです。
     *
     */
    public static void responseCodeReceived(Context context, Consts.ResponseCode response) {

        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRequestPurchaseResponse(response);
        }
    }
}
