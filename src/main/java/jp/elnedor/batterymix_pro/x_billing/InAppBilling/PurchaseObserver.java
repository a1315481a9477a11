/*
 * Defines the callbacks ResponseHandler invokes for billing-support checks, restore and
 * purchase-request responses, and purchase completion; subclasses decide what each notification
 * does.
 */
package jp.elnedor.batterymix_pro.x_billing.InAppBilling;

public abstract class PurchaseObserver {
    // ResponseHandlerクラスから、課金サポート確認、RestoreTransactionsリクエストに対するレスポンス、
    // RequestPurchaseに対するレスポンス、購入完了の通知として呼び出されるハンドラクラスです。

    public abstract void onBillingSupported(boolean supported);

    public abstract void onRestoreTransactionsResponse(
            Consts.ResponseCode response);

    public abstract void onRequestPurchaseResponse(Consts.ResponseCode response);

    public abstract void onPurchaseComplete();

}
