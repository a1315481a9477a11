/*
 * Stand-in for the store's in-app billing (v3) inventory: the purchases the store reports as owned.
 */
package jp.elnedor.batterymix_pro.x_inappbilling_v3;

import java.util.HashMap;

public class Inventory {
	private final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
