package net.valtanor.facemeanimations.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.List;

import net.valtanor.facemeanimations.BillingService;
import net.valtanor.facemeanimations.Consts;
import net.valtanor.facemeanimations.HostSupport;
import net.valtanor.facemeanimations.PurchaseDatabase;
import net.valtanor.facemeanimations.PurchaseObserver;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.ResponseHandler;
import net.valtanor.facemeanimations.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FunShopActivityTest {
	/**
	 * The Robolectric application, used here for string resources, for broadcasts and to open the
	 * purchase database.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<FunShopActivity> shop;

	@Before
	public void signIn() {
		User user = User.getCurrentUser();
		HostSupport.networkUp();
		HostSupport.waitFor(user::isAuthorized);
	}

	@After
	public void closeShop() {
		shop.pause().stop().destroy();
	}

	private Activity openShop() {
		// setup() takes the activity through create, start, postCreate, resume and visible, so its
		// views can be read and clicked at once.
		shop = Robolectric.buildActivity(FunShopActivity.class).setup();
		HostSupport.waitFor(() -> true);
		return shop.get();
	}

	@Test
	public void showsTheBalanceAndThreePacks() {
		Activity activity = openShop();
		int[] packs = { R.id.pack100, R.id.pack500, R.id.pack1000 };
		int[] smiles = { R.drawable.smile1, R.drawable.smile2, R.drawable.smile3 };
		String[] texts = { "Buy 100 smileys", "Buy 500 smileys", "Buy 1000 smileys" };
		for (int i = 0; i < packs.length; i++) {
			assertEquals(texts[i], ((TextView) activity.findViewById(packs[i]).findViewById(R.id.text)).getText().toString());
			ImageView icon = (ImageView) activity.findViewById(packs[i]).findViewById(R.id.icon);
			// getCreatedFromResId is Robolectric's record of the resource a drawable was loaded
			// from, so each pack is checked for its own smiley image.
			assertEquals(smiles[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		TextView balance = (TextView) activity.findViewById(R.id.money_button).findViewById(R.id.text);
		// The balance is filled in after the activity opens, so the test waits until the text
		// reads the welcome amount, 50, instead of asserting at once.
		HostSupport.waitFor(() -> balance.getText().toString().equals(String.valueOf(StubServer.WELCOME_POINTS)));
		assertFalse(activity.findViewById(R.id.money_button).findViewById(R.id.button).isClickable());
		// isFinishing becomes true once the left button's click has made the activity call finish.
		activity.findViewById(R.id.left_button).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutMarketPackTapReportsBillingUnsupportedAndBuysNothing() {
		Activity activity = openShop();
		// No Market service is bound in this test, so the shop shows the billing-unsupported
		// dialog on opening; that dialog is kept so a later one can be told apart from it.
		Dialog atStart = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.billing_not_supported_message), messageOf(atStart));

		activity.findViewById(R.id.pack100).performClick();
		// Dialogs are compared by identity, so the wait ends on a new dialog even when it shows
		// the same message.
		HostSupport.waitFor(() -> ShadowDialog.getLatestDialog() != atStart);
		assertEquals(app.getString(R.string.billing_not_supported_message), messageOf(ShadowDialog.getLatestDialog()));
		assertEquals(0, purchasedProducts().size());
	}

	@Test
	public void marketPurchaseOfAPackAddsItsSmileysAndARefundAddsNothing() {
		TestMarket market = new TestMarket();
		// One order in purchase state 0, which the observer reports as PURCHASED; the test later
		// edits this string to announce a refund of the same order.
		market.orders = "[{\"notificationId\":\"n1\",\"orderId\":\"GPA.1\",\"productId\":\"500smileys\",\"purchaseTime\":1,\"purchaseState\":0}]";
		// Robolectric answers a bindService call for this intent with the TestMarket binder, so
		// the app's billing code talks to it instead of the Market.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		List<String> seen = new ArrayList<String>();
		// Records each callback as a string in arrival order, on the main looper; restore
		// responses are left out of the list.
		PurchaseObserver observer = new PurchaseObserver(null, new Handler(Looper.getMainLooper())) {
			public void onBillingSupported(boolean supported) {
				seen.add("supported " + supported);
			}

			public void onPurchaseStateChange(Consts.PurchaseState state, String orderId, String itemId, int quantity, long time, String payload) {
				seen.add(state + " " + orderId + " " + itemId + " " + quantity);
			}

			public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode code) {
				seen.add("purchase " + code);
			}

			public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode code) {
			}
		};
		// Registered before the shop opens, so the billing-supported answer given at opening is
		// recorded; the finally block unregisters it so later tests do not add to this list.
		ResponseHandler.register(observer);
		try {
			Activity activity = openShop();
			activity.findViewById(R.id.pack500).performClick();
			// TestMarket numbers requests 1, 2, 3 in the order it receives them, so the purchase,
			// as the newest, has REQUEST_ID requests.size(); the RESPONSE_CODE broadcast below
			// names it that way, as a long.
			Bundle request = market.requests.get(market.requests.size() - 1);
			assertEquals("REQUEST_PURCHASE", request.getString("BILLING_REQUEST"));
			assertEquals("500smileys", request.getString("ITEM_ID"));
			assertEquals("buy", shadowOf(activity).getNextStartedActivity().getAction());

			// the Market answers the request, then notifies the order
			app.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
					.putExtra("request_id", (long) market.requests.size()).putExtra("response_code", 0));
			// The notification carries only its id; the app's follow-up request with a NONCE is
			// what makes TestMarket broadcast the order itself.
			app.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n1"));
			HostSupport.waitFor(() -> seen.size() == 3);
			// The order is fixed: the supported answer comes at opening, and the purchase response
			// comes before the state change; the quantity is 1 for a single order.
			assertEquals(List.of("supported true", "purchase RESULT_OK", "PURCHASED GPA.1 500smileys 1"), seen);
			assertEquals(List.of("500smileys"), purchasedProducts());
			request = market.requests.get(market.requests.size() - 1);
			assertEquals("CONFIRM_NOTIFICATIONS", request.getString("BILLING_REQUEST"));
			// The app confirms exactly the notification it handled.
			assertArrayEquals(new String[] { "n1" }, request.getStringArray("NOTIFY_IDS"));
			TextView balance = (TextView) activity.findViewById(R.id.money_button).findViewById(R.id.text);
			// The 50 welcome points plus the pack's 500 give 550.
			String raised = String.valueOf(StubServer.WELCOME_POINTS + 500);
			HostSupport.waitFor(() -> balance.getText().toString().equals(raised));

			// The same order, GPA.1, is announced under the new notification n2 with purchase
			// state 2, which the observer reports as REFUNDED.
			market.orders = market.orders.replace("n1", "n2").replace("\"purchaseState\":0", "\"purchaseState\":2");
			app.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "n2"));
			HostSupport.waitFor(() -> seen.size() == 4);
			// Only the prefix is checked, so the quantity reported for the refund is not tested.
			assertTrue(seen.get(3).startsWith("REFUNDED GPA.1 500smileys"));
			// the server's own balance, fetched after anything the refund could have queued
			User.UserOperation check = User.getCurrentUser().updateBalance();
			HostSupport.waitFor(() -> check.getState() == User.OperationState.FINISHED);
			// The balance is still 550, so the refund takes no smileys back.
			assertEquals(raised, balance.getText().toString());
		} finally {
			ResponseHandler.unregister(observer);
		}
	}

	/**
	 * Reads the text of the dialog's messageView, so it works only for dialogs whose layout has
	 * that view.
	 */
	private static String messageOf(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.messageView)).getText().toString();
	}

	/**
	 * Collects column 0 of every row that queryAllPurchasedItems returns, in cursor order; it
	 * closes the cursor and the database before returning, so each call opens its own.
	 */
	private List<String> purchasedProducts() {
		PurchaseDatabase db = new PurchaseDatabase(app);
		Cursor cursor = db.queryAllPurchasedItems();
		List<String> products = new ArrayList<String>();
		while (cursor.moveToNext()) {
			products.add(cursor.getString(0));
		}
		cursor.close();
		db.close();
		return products;
	}

	/**
	 * The Market as a test plays it: it answers every request RESULT_OK, and a request with a nonce
	 * with its orders in a purchase state broadcast.
	 */
	private static class TestMarket extends IMarketBillingService.Stub {
		/**
		 * Every request in arrival order; a request's REQUEST_ID is its 1-based position in this
		 * list.
		 */
		final List<Bundle> requests = new ArrayList<Bundle>();
		/**
		 * The orders JSON array sent in reply to a nonce request; the test changes it between
		 * notifications.
		 */
		String orders;

		@Override
		public Bundle sendBillingRequest(Bundle request) {
			requests.add(request);
			Context app = RuntimeEnvironment.getApplication();
			Bundle reply = new Bundle();
			reply.putInt("RESPONSE_CODE", 0);
			reply.putLong("REQUEST_ID", requests.size());
			if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
				// FLAG_IMMUTABLE is required for PendingIntents once the app targets Android 12 or
				// later; the action buy is what the test looks for in the next started activity.
				reply.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(app, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
			} else if (request.containsKey("NONCE")) {
				// Echoes the request's NONCE into the signed data next to the current orders; no
				// other extra goes with the broadcast.
				app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
						.putExtra("inapp_signed_data", "{\"nonce\":" + request.getLong("NONCE") + ",\"orders\":" + orders + "}"));
			}
			return reply;
		}
	}
}
