/*
 * Records orders through PurchaseDatabase.updatePurchase, which returns how many purchased orders
 * the product now has. The checks show that each order id counts once, in its latest state:
 * repeating an order adds nothing, and a refund or cancel takes it out of the count. The database
 * is then closed and reopened, and queryAllPurchasedItems must list only products that still have
 * a purchased order, which shows the rows were kept.
 */
package net.valtanor.facemeanimations;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseDatabaseTest {
	@Test
	public void countsEachOrderOnceInItsLatestState() {
		PurchaseDatabase db = new PurchaseDatabase(RuntimeEnvironment.getApplication());
		// The count is per product: o1 makes "100smileys" 1, and o2 makes it 2.
		assertEquals(1, db.updatePurchase("o1", "100smileys", Consts.PurchaseState.PURCHASED, 1L, null));
		assertEquals(2, db.updatePurchase("o2", "100smileys", Consts.PurchaseState.PURCHASED, 2L, "p"));
		// the same order again is not a new one; a refund takes it back
		assertEquals(2, db.updatePurchase("o2", "100smileys", Consts.PurchaseState.PURCHASED, 2L, "p"));
		// Refunding o1 leaves only o2 purchased, so the count drops to 1.
		assertEquals(1, db.updatePurchase("o1", "100smileys", Consts.PurchaseState.REFUNDED, 3L, null));
		// A product whose only order is cancelled counts 0.
		assertEquals(0, db.updatePurchase("o3", "500smileys", Consts.PurchaseState.CANCELED, 4L, null));
		// "anim_snow" is counted on its own, starting from 1.
		assertEquals(1, db.updatePurchase("o4", "anim_snow", Consts.PurchaseState.PURCHASED, 5L, null));
		db.close();

		db = new PurchaseDatabase(RuntimeEnvironment.getApplication());
		Cursor cursor = db.queryAllPurchasedItems();
		List<String> bought = new ArrayList<String>();
		while (cursor.moveToNext()) {
			bought.add(cursor.getString(cursor.getColumnIndex("productId")));
		}
		cursor.close();
		db.close();
		// The cursor's order is not part of the rule, so the names are sorted before comparing.
		// "500smileys" is absent because its only order was cancelled.
		bought.sort(null);
		assertEquals(List.of("100smileys", "anim_snow"), bought);
	}
}
