/*
 * Stand-in for the store's older billing interface (the store app's AIDL, not served).
 * Only what BillingService calls: sendBillingRequest and Stub.asInterface.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
	Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public static IMarketBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof IMarketBillingService ? (IMarketBillingService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
