/*
 * Stand-in for the store's purchase-signature check. There is no store public key here and none is
 * made, so verifyPurchase refuses every purchase. The nonces that requests send are kept.
 */
package jp.elnedor.batterymix_pro.x_billing.InAppBilling;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

public class Security {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	public static class VerifiedPurchase {
		public int purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;
		public String purchaseToken;
	}

	public static synchronized long generateNonce() {
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	public static synchronized void removeNonce(long nonce) {
		sKnownNonces.remove(nonce);
	}

	/** Without the store's key no signature can be verified: every purchase is refused. */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		return null;
	}
}
