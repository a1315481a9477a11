package jp.elnedor.batterymix_pro.x_billing.InAppBilling;

import java.util.HashMap;

/**
 * Constants of the store's billing protocol and the catalog of what this app sells.
 */
public class Consts {
	/**
	 * Response codes from the store, in the protocol's order: a code is sent as its ordinal.
	 */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		// An index outside the protocol reads as RESULT_ERROR.
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	public static final HashMap<String, CatalogEntry> CATALOG = new HashMap<String, CatalogEntry>();
	static {
		CATALOG.put("jp.elnedor.batterymix_pro.item1", new CatalogEntry("jp.elnedor.batterymix_pro.item1",
				CatalogEntry.Managed.SUBSCRIPTION, CatalogEntry.SubsType.SUBS_MONTH));
	}
}
