package jp.elnedor.batterymix_pro.x_billing.InAppBilling;

/**
 * An item that can be purchased from Android Market, including its item ID,
 * whether it is purchased as a managed item, an unmanaged item or a
 * subscription, and its subscription term.
 */
public class CatalogEntry {

	/**
	 * Types of purchase.
	 */
	public enum Managed {
		MANAGED, UNMANAGED, SUBSCRIPTION
	}

	public enum SubsType {
		SUBS_MONTH, SUBS_YEAR
	}

	public String productId;
	public Managed managed;
	public SubsType subsType;

	/**
	 * Stores values as given, nulls included; no combination of managed and subsType is rejected.
	 */
	public CatalogEntry(String productId, Managed managed, SubsType subsType) {
		this.productId = productId;
		this.managed = managed;
		this.subsType = subsType;
	}
}
