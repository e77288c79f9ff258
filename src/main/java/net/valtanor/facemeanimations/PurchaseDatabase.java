package net.valtanor.facemeanimations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The orders the Market (or PayPal) reported, one row per order id with its latest state. A
 * product counts as bought as many times as it has orders in the PURCHASED state.
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String ORDERS_TABLE = "orders";

	private SQLiteDatabase db;

	public PurchaseDatabase(Context context) {
		db = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + ORDERS_TABLE + " (orderId TEXT PRIMARY KEY, productId TEXT,"
						+ " purchaseState INTEGER, purchaseTime INTEGER, developerPayload TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	/**
	 * Records the order, replacing an earlier state of the same order; returns how many of the
	 * product are bought now.
	 */
	public int updatePurchase(String orderId, String productId, Consts.PurchaseState state, long purchaseTime, String developerPayload) {
		ContentValues values = new ContentValues();
		values.put("orderId", orderId);
		values.put("productId", productId);
		values.put("purchaseState", state.ordinal());
		values.put("purchaseTime", purchaseTime);
		values.put("developerPayload", developerPayload);
		db.replace(ORDERS_TABLE, null, values);
		return (int) DatabaseUtils.queryNumEntries(db, ORDERS_TABLE, "productId = ? AND purchaseState = ?",
				new String[] { productId, String.valueOf(Consts.PurchaseState.PURCHASED.ordinal()) });
	}

	/** A cursor with the column productId, one row for each product bought at least once. */
	public Cursor queryAllPurchasedItems() {
		return db.query(true, ORDERS_TABLE, new String[] { "productId" }, "purchaseState = ?",
				new String[] { String.valueOf(Consts.PurchaseState.PURCHASED.ordinal()) }, null, null, null, null);
	}

	public void close() {
		db.close();
	}
}
