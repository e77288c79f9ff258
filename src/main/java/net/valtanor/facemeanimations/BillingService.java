package net.valtanor.facemeanimations;

import android.content.Context;

/**
 * The client of the Market's in-app billing service. (Completed by the billing issue.)
 */
public class BillingService {
	private Context context;

	public class RequestPurchase {
	}

	public class RestoreTransactions {
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public boolean checkBillingSupported() {
		return false;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return false;
	}

	public boolean restoreTransactions() {
		return false;
	}

	public void unbind() {
	}
}
