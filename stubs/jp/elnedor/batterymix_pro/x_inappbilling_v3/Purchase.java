/*
 * Stand-in for the store's in-app billing (v3) purchase record.
 */
package jp.elnedor.batterymix_pro.x_inappbilling_v3;

public class Purchase {
	private final String sku;
	private final long purchaseTime;
	private final int purchaseState;

	public Purchase(String sku, long purchaseTime, int purchaseState) {
		this.sku = sku;
		this.purchaseTime = purchaseTime;
		this.purchaseState = purchaseState;
	}

	public String getSku() {
		return sku;
	}

	/** Milliseconds since the epoch. */
	public long getPurchaseTime() {
		return purchaseTime;
	}

	/** 0 purchased, 1 canceled, 2 refunded. */
	public int getPurchaseState() {
		return purchaseState;
	}

	@Override
	public String toString() {
		return "Purchase(" + sku + ", " + purchaseTime + ", " + purchaseState + ")";
	}
}
