package net.valtanor.facemeanimations;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;

import com.zenberel.utils.Log;

/**
 * Receives the billing results that ResponseHandler passes on; purchase state changes run on the
 * observer's handler.
 */
public abstract class PurchaseObserver {
	private final Activity activity;
	private final Handler handler;

	public PurchaseObserver(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String orderId, String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	/**
	 * Opens the Market's buy page from this observer's activity; without one, nothing opens.
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		if (activity == null) {
			return;
		}
		try {
			activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (Exception e) {
			Log.e("Cannot open the buy page: " + e);
		}
	}

	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String orderId, final String itemId, final int quantity, final long purchaseTime, final String developerPayload) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onPurchaseStateChange(purchaseState, orderId, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}
}
