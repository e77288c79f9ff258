/*
 * Runs the in-app shop screen: it binds a BillingService, lets the user buy one of three point
 * packs or open the Tapjoy offer wall, and credits the user's money when a purchase is reported as
 * purchased. Each PointsPackView carries its PointsPack, and one shared click listener turns that
 * pack's shop id into a purchase request. Purchase results come back through a PurchaseObserver,
 * which is registered with ResponseHandler only between onResume and onPause, alongside the User
 * observer registration. The billing service is created in onCreate and unbound in onDestroy.
 */
package net.valtanor.facemeanimations.shop;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.zenberel.alerts.MessageBox;
import com.zenberel.utils.InternetConnection;
import com.tapjoy.TapjoyConnect;

import net.valtanor.facemeanimations.BaseActivity;
import net.valtanor.facemeanimations.BillingService;
import net.valtanor.facemeanimations.Consts;
import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.PurchaseObserver;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.ResponseHandler;
import net.valtanor.facemeanimations.model.User;

public class FunShopActivity extends BaseActivity implements User.UserObserver {
	private BillingService billingService;
	private PurchaseObserver purchaseObserver = new PurchaseObserver(this, new Handler()) {

		@Override
		public void onBillingSupported(boolean supported) {
			if (!supported) {
				MessageBox.show(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
			}

		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String orderId, String itemId, int quantity, long purchaseTime, String developerPayload) {
			// Unknown item ids give null and are ignored, and states other than PURCHASED credit
			// nothing. Ids are matched without regard to case, so "500SMILEYS" maps to MEDIUM and
			// adds 500 points.
			PointsPack pack = PointsPack.valueOfProduct(itemId);
			if (purchaseState == Consts.PurchaseState.PURCHASED && pack != null) {
				User.getCurrentUser().addMoney(pack.getPackSize());
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {

		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shop);

		billingService = new BillingService();
		billingService.setContext(this);
		// Both this return value and onBillingSupported can show the same not-supported message.
		if (!billingService.checkBillingSupported()) {
			MessageBox.show(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
		}

		MoneyButton moneyButton = (MoneyButton) findViewById(R.id.money_button);
		// On this screen the balance button only displays the balance and ignores taps.
		moneyButton.setClickable(false);

		Button leftButton = (Button) findViewById(R.id.left_button);
		// The right button is a container view, and the actual Button is its child with id button.
		Button rightButton = (Button) findViewById(R.id.right_button).findViewById(R.id.button);

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The offer wall opens only when the connection check returns false.
				if (!InternetConnection.notifyUserIfNoConnection()) {
					TapjoyConnect.getTapjoyConnectInstance().showOffers(FunShopActivity.this);
				}
			}
		});

		PointsPackView pack100 = (PointsPackView) findViewById(R.id.pack100);
		PointsPackView pack500 = (PointsPackView) findViewById(R.id.pack500);
		PointsPackView pack1000 = (PointsPackView) findViewById(R.id.pack1000);
		pack100.setPack(PointsPack.SMALL);
		pack500.setPack(PointsPack.MEDIUM);
		pack1000.setPack(PointsPack.BIG);

		View.OnClickListener pointsPackOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing happens for unauthorized users or when the connection check returns
				// true. The cast holds because this listener is attached only to the three pack
				// views below.
				if (User.getCurrentUser().isAuthorized() && !InternetConnection.notifyUserIfNoConnection()) {
					PointsPackView packView = (PointsPackView) v;

					// A false return from requestPurchase shows the same not-supported message as
					// at startup.
					if (!billingService.requestPurchase(packView.getPack().getShopId(), null)) {
						MessageBox.show(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
					}
				}
			}
		};

		pack100.setOnClickListener(pointsPackOnClickListener);
		pack500.setOnClickListener(pointsPackOnClickListener);
		pack1000.setOnClickListener(pointsPackOnClickListener);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// These calls undo the registrations made in onResume, so this activity and its purchase
		// observer get callbacks only while it is in the foreground.
		MApplication.setCurrentActivity(null);
		User.getCurrentUser().removeObserver(this);
		ResponseHandler.unregister(purchaseObserver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		MApplication.setCurrentActivity(this);
		User.getCurrentUser().addObserver(this);
		ResponseHandler.register(purchaseObserver);

		// The view is refreshed with the balance already known, and then User is asked to update
		// it.
		refreshView();
		User.getCurrentUser().updateBalance();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		billingService.unbind();
	}

	@Override
	public void balanceUpdated() {
		refreshView();
	}

	@Override
	public void purchasedItemsUpdated() {

	}

	private void refreshView() {

	}

	@Override
	public void authorizationChanged() {
		refreshView();
	}
}
