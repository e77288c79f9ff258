/*
 * Stand-in for the Market's in-app billing interface (IMarketBillingService.aidl, protocol
 * version 2), which the Market app implements and which is not rebuilt here: the shape of the
 * AIDL interface as Java, with a Stub whose asInterface gives the interface of a binder that
 * implements it in this process. No Market runs here, so no remote proxy is stood in: a binder
 * from elsewhere, or none, gives null.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
	/** Sends one billing request (BILLING_REQUEST and its parameters); returns the Market's reply. */
	Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	public static abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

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
