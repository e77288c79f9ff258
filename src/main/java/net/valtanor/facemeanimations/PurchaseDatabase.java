package net.valtanor.facemeanimations;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

/**
 * The orders the Market reported. (Completed by the billing issue.)
 */
public class PurchaseDatabase {
	public PurchaseDatabase(Context context) {
	}

	public int updatePurchase(String orderId, String productId, Consts.PurchaseState state, long purchaseTime, String developerPayload) {
		return 0;
	}

	public Cursor queryAllPurchasedItems() {
		return new MatrixCursor(new String[] { "productId" });
	}

	public void close() {
	}
}
