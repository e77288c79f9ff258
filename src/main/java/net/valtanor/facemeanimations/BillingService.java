package net.valtanor.facemeanimations;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.zenberel.utils.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client of the Market's in-app billing service (protocol version 2). A request binds to the
 * Market when it is not bound yet and is sent, as a Bundle, once the connection is there. The
 * Market's broadcasts (a request's response code, a purchase notification, the purchase states)
 * reach a receiver registered for as long as the binding lasts; the results go to ResponseHandler.
 */
public class BillingService implements ServiceConnection {
	private static final String MARKET_BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	private static final String MARKET_PACKAGE = "com.android.vending";
	private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	private static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	private static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	private static final int API_VERSION = 2;
	private static final SecureRandom RANDOM = new SecureRandom();

	private Context context;
	private IMarketBillingService service;
	private boolean bound;
	private boolean connected;
	private List<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();
	private Map<Long, BillingRequest> sentRequests = new HashMap<Long, BillingRequest>();
	private Set<Long> nonces = new HashSet<Long>();

	private BroadcastReceiver marketReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_RESPONSE_CODE.equals(action)) {
				BillingRequest request = sentRequests.remove(intent.getLongExtra("request_id", -1));
				if (request != null) {
					request.responseCodeReceived(Consts.ResponseCode.valueOf(intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal())));
				}
			} else if (ACTION_NOTIFY.equals(action)) {
				new GetPurchaseInformation(new String[] { intent.getStringExtra("notification_id") }).run();
			} else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
				purchaseStateChanged(intent.getStringExtra("inapp_signed_data"));
			}
		}
	};

	/**
	 * One request of the protocol: its BILLING_REQUEST name, its own parameters, and what its
	 * reply and its response code mean.
	 */
	abstract class BillingRequest {
		private final String method;

		BillingRequest(String method) {
			this.method = method;
		}

		/** Sends now when the Market is connected, else after binding; false when it cannot be sent. */
		boolean run() {
			if (service != null) {
				return send();
			}
			if (connected) {
				// bound, but no Market answers
				return false;
			}
			if (!bound && !bind()) {
				return false;
			}
			pendingRequests.add(this);
			return true;
		}

		boolean send() {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			request.putInt("API_VERSION", API_VERSION);
			request.putString("PACKAGE_NAME", context.getPackageName());
			addParams(request);
			Bundle response;
			try {
				response = service.sendBillingRequest(request);
			} catch (RemoteException e) {
				Log.e("Billing request " + method + " failed: " + e);
				service = null;
				return false;
			}
			replied(Consts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_ERROR.ordinal())), response);
			return true;
		}

		void addParams(Bundle request) {
		}

		/** The Market's immediate reply. */
		void replied(Consts.ResponseCode responseCode, Bundle response) {
			Log.d("Billing request " + method + ": " + responseCode);
		}

		/** The request's final response code, from the reply or the Market's later broadcast. */
		void responseCodeReceived(Consts.ResponseCode responseCode) {
		}

		/** After a RESULT_OK reply the final code comes in the Market's broadcast; any other reply code is final. */
		void awaitResponseCode(Consts.ResponseCode responseCode, Bundle response) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				sentRequests.put(response.getLong("REQUEST_ID"), this);
			} else {
				responseCodeReceived(responseCode);
			}
		}
	}

	class CheckBillingSupported extends BillingRequest {
		CheckBillingSupported() {
			super("CHECK_BILLING_SUPPORTED");
		}

		@Override
		void replied(Consts.ResponseCode responseCode, Bundle response) {
			ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK);
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.checkBillingSupportedResponse(false);
		}
	}

	public class RequestPurchase extends BillingRequest {
		private final String productId;
		private final String developerPayload;

		RequestPurchase(String productId, String developerPayload) {
			super("REQUEST_PURCHASE");
			this.productId = productId;
			this.developerPayload = developerPayload;
		}

		@Override
		void addParams(Bundle request) {
			request.putString("ITEM_ID", productId);
			if (developerPayload != null) {
				request.putString("DEVELOPER_PAYLOAD", developerPayload);
			}
		}

		@Override
		void replied(Consts.ResponseCode responseCode, Bundle response) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				ResponseHandler.buyPageIntentResponse((PendingIntent) response.getParcelable("PURCHASE_INTENT"), new Intent());
			}
			awaitResponseCode(responseCode, response);
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(context, this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		private final long nonce = newNonce();

		RestoreTransactions() {
			super("RESTORE_TRANSACTIONS");
		}

		@Override
		void addParams(Bundle request) {
			request.putLong("NONCE", nonce);
		}

		@Override
		void replied(Consts.ResponseCode responseCode, Bundle response) {
			awaitResponseCode(responseCode, response);
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(context, this, responseCode);
		}
	}

	/** Asks for the orders behind the Market's notifications; they come in a purchase state broadcast. */
	class GetPurchaseInformation extends BillingRequest {
		private final long nonce = newNonce();
		private final String[] notifyIds;

		GetPurchaseInformation(String[] notifyIds) {
			super("GET_PURCHASE_INFORMATION");
			this.notifyIds = notifyIds;
		}

		@Override
		void addParams(Bundle request) {
			request.putLong("NONCE", nonce);
			request.putStringArray("NOTIFY_IDS", notifyIds);
		}
	}

	/** Tells the Market the notified orders are recorded, so it stops notifying them. */
	class ConfirmNotifications extends BillingRequest {
		private final String[] notifyIds;

		ConfirmNotifications(String[] notifyIds) {
			super("CONFIRM_NOTIFICATIONS");
			this.notifyIds = notifyIds;
		}

		@Override
		void addParams(Bundle request) {
			request.putStringArray("NOTIFY_IDS", notifyIds);
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().run();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).run();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().run();
	}

	public void unbind() {
		if (bound) {
			context.unregisterReceiver(marketReceiver);
			context.unbindService(this);
			bound = false;
			connected = false;
			service = null;
		}
	}

	private boolean bind() {
		try {
			Intent intent = new Intent(MARKET_BIND_ACTION).setPackage(MARKET_PACKAGE);
			bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e("Cannot bind to the Market: " + e);
		}
		if (bound) {
			IntentFilter filter = new IntentFilter(ACTION_RESPONSE_CODE);
			filter.addAction(ACTION_NOTIFY);
			filter.addAction(ACTION_PURCHASE_STATE_CHANGED);
			context.registerReceiver(marketReceiver, filter);
		}
		return bound;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		connected = true;
		service = IMarketBillingService.Stub.asInterface(binder);
		List<BillingRequest> requests = new ArrayList<BillingRequest>(pendingRequests);
		pendingRequests.clear();
		for (BillingRequest request : requests) {
			if (service == null || !request.send()) {
				Log.w("No Market billing service answers");
				request.responseCodeReceived(Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		connected = false;
		service = null;
	}

	private long newNonce() {
		long nonce = RANDOM.nextLong();
		nonces.add(nonce);
		return nonce;
	}

	/**
	 * The orders in the Market's signed data go to ResponseHandler, then their notifications are
	 * confirmed. Data carrying a nonce of another client's request is not ours to handle.
	 */
	private void purchaseStateChanged(String signedData) {
		List<String> notifyIds = new ArrayList<String>();
		try {
			JSONObject data = new JSONObject(signedData);
			if (!nonces.contains(data.optLong("nonce"))) {
				return;
			}
			JSONArray orders = data.optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				if (order.has("notificationId")) {
					notifyIds.add(order.getString("notificationId"));
				}
				ResponseHandler.purchaseResponse(context, Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.optString("orderId", ""), order.getLong("purchaseTime"),
						order.optString("developerPayload", null));
			}
		} catch (JSONException e) {
			Log.e("Bad purchase state data: " + e);
		}
		if (!notifyIds.isEmpty()) {
			new ConfirmNotifications(notifyIds.toArray(new String[notifyIds.size()])).run();
		}
	}
}
