/*
 * Checks that a first start restores in-app purchases from the Market billing service. Before the
 * application's own startup runs, the test application binds a fake billing binder that records
 * each request type and answers it with broadcasts. The test then waits until startup marks the
 * purchase database as initialized. It checks that exactly one restore request was sent, and that
 * the returned order reached both the current user and the purchase database.
 */
package net.valtanor.facemeanimations.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.List;

import net.valtanor.facemeanimations.HostApplication;
import net.valtanor.facemeanimations.HostSupport;
import net.valtanor.facemeanimations.PurchaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = UserMarketRestoreTest.MarketApp.class)
public class UserMarketRestoreTest {
	/** Requests the Market receives; its binder answers before the app (and so User) starts. */
	static List<String> requests = new ArrayList<String>();

	public static class MarketApp extends HostApplication {
		@Override
		public void onCreate() {
			final Context app = this;
			// the Market answers the restore with one bought order, then with the request's response code
			IMarketBillingService.Stub market = new IMarketBillingService.Stub() {
				// Every request, whatever its type, gets the same answer, so the recorded list is
				// the only way to tell which requests the app made.
				public Bundle sendBillingRequest(Bundle request) {
					requests.add(request.getString("BILLING_REQUEST"));
					// The purchase-state data echoes the request's NONCE back, which lets the app
					// tie the signed order list to the request it sent; it reports one order for
					// anim_rain in purchase state 0.
					app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data",
							"{\"nonce\":" + request.getLong("NONCE") + ",\"orders\":[{\"orderId\":\"GPA.7\",\"productId\":\"anim_rain\",\"purchaseTime\":1,\"purchaseState\":0}]}"));
					// Both broadcasts go out before the reply returns, so the app may see the
					// outcome before it learns the request id 7, which the reply and this
					// broadcast share.
					app.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", 7L).putExtra("response_code", 0));
					Bundle reply = new Bundle();
					reply.putInt("RESPONSE_CODE", 0);
					reply.putLong("REQUEST_ID", 7L);
					return reply;
				}
			};
			// Registered before super.onCreate() so that a bind made during the app's own startup
			// finds this binder.
			shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
					new ComponentName("com.android.vending", "MarketBillingService"), market);

			super.onCreate();
		}
	}

	@Test
	public void firstStartRestoresMarketPurchases() {
		Context app = RuntimeEnvironment.getApplication();
		User user = User.getCurrentUser();
		SharedPreferences prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		// The test waits on the flag instead of a fixed delay, because the restore runs in the
		// background and the assertions below need its results.
		HostSupport.waitFor(() -> prefs.getBoolean("db_initialized", false));
		// Exactly one RESTORE_TRANSACTIONS and nothing else: a second restore or any other request
		// would fail the list comparison.
		assertEquals(List.of("RESTORE_TRANSACTIONS"), requests);
		assertTrue(user.isItemPurchased("anim_rain"));
		PurchaseDatabase db = new PurchaseDatabase(app);
		Cursor cursor = db.queryAllPurchasedItems();
		assertTrue(cursor.moveToNext());
		// Column 0 of the purchased-items cursor holds the product id, so this is the order's
		// productId read back from the database.
		assertEquals("anim_rain", cursor.getString(0));
		cursor.close();
		db.close();
	}
}
