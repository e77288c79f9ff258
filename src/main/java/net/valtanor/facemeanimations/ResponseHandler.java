/*
 * Relays in-app billing responses to a static set of observers that register and unregister
 * themselves. Most methods pass their arguments straight to every observer. purchaseResponse first
 * records the purchase state in the database and then passes on the quantity that update returns.
 */
package net.valtanor.facemeanimations;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenberel.utils.Log;

import java.util.HashSet;
import java.util.Set;

public class ResponseHandler {
	/**
	 * A HashSet, so registering the same observer twice keeps one entry and it gets each callback
	 * once; the order observers are called in is unspecified.
	 */
	private static Set<PurchaseObserver> observers= new HashSet<PurchaseObserver>();

	public static synchronized void register(PurchaseObserver observer) {
		observers.add(observer);
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		observers.remove(observer);
	}

	/**
	 * With no observer registered, the response is simply dropped, since nothing stores it for
	 * later.
	 */
	public static void checkBillingSupportedResponse(boolean supported) {
		for (PurchaseObserver observer : observers) {
			observer.onBillingSupported(supported);
		}
	}

	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		for (PurchaseObserver observer : observers) {
			observer.startBuyPageActivity(pendingIntent, intent);
		}
	}

	public static void purchaseResponse(final Context context,
			final Consts.PurchaseState purchaseState, final String productId,
			final String orderId, final long purchaseTime,
			final String developerPayload) {
		Log.d(String.format("Purchase response recieved: item: %s, state: %s.", productId, purchaseState));
		// Update the database with the purchase state.
		PurchaseDatabase db = new PurchaseDatabase(context);
		// The quantity comes from the database update and is handed unchanged to each observer;
		// the database is closed before any observer is notified.
		int quantity = db.updatePurchase(orderId, productId, purchaseState,purchaseTime, developerPayload);
		db.close();
		for (PurchaseObserver observer : observers) {
			observer.postPurchaseStateChange(purchaseState, orderId,
					productId, quantity, purchaseTime, developerPayload);
		}
	}

	/**
	 * This overload and the next are picked at compile time by the request's declared type.
	 */
	public static void responseCodeReceived(Context context,
			BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		for (PurchaseObserver observer : observers) {
			observer.onRequestPurchaseResponse(request, responseCode);
		}
	}

	public static void responseCodeReceived(Context context,
			BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		Log.d("Restore transaction complete, reporting to "+observers.size()+" observers.");
		for (PurchaseObserver observer : observers) {
			observer.onRestoreTransactionsResponse(request, responseCode);
		}
	}
}
