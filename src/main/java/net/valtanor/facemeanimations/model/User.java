/*
 * Keeps the app's single account state (credentials, server session, in-game balance and purchased
 * item IDs) and talks to the account server through queued form POST requests. Public calls build
 * a UserOperation, attach the shared operationsObserver and add it to UserOperationsQueue, which
 * runs one AsyncTask at a time. The observer applies each FINISHED reply to the fields, notifies
 * UserObservers and persists everything to a private state file. Purchases are also merged from
 * the local purchase database, a remote order list and an in-app billing restore. Connectivity
 * broadcasts re-trigger authorization and refresh stale balance and item data.
 */
package net.valtanor.facemeanimations.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.zenberel.alerts.MessageBox;
import com.zenberel.alerts.Messenger;
import com.zenberel.alerts.MyProgressDialog;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.InternetConnection;
import com.zenberel.utils.Log;
import com.zenberel.utils.ParseUtils;
import com.zenberel.utils.TimeInterval;
import com.zenberel.utils.UDID;
import com.tapjoy.TapjoyConnect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.valtanor.facemeanimations.BillingService;
import net.valtanor.facemeanimations.Consts;
import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.PurchaseDatabase;
import net.valtanor.facemeanimations.PurchaseObserver;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.ResponseHandler;
import net.valtanor.facemeanimations.options.OptionsMenu;
import net.valtanor.facemeanimations.shop.FunShopActivity;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-element enum: INSTANCE is built on first access, and its field initializers create
 * Handlers, so that first access must happen on a thread with a Looper. Every Handler created here
 * then posts to that thread.
 */
public enum User {
    
    INSTANCE;
    
                         /**
                          * Read from the "faceme.api" system property once at class
                          * initialization, with a fallback. Every URL_* constant appends a path to
                          * it, so the value must end with a slash.
                          */
                         private static final String URL_DOMAIN = System.getProperty("faceme.api", "http://api.example/");
    /**
     * The characters of this key are cycled over the whole state line by xorMessage. Changing the
     * key means a state.dat written with the old key no longer decodes to the saved fields.
     */
    private static final String XOR_KEY = "XOR_KEY_PLACEHOLDER";
    
    /**
     * Reply codes come from the "code" field, and their meaning depends on the operation type.
     * Code 1 is NEEDS_BIND for LOGIN_EMAIL, INVALID_PRICE for BUY_ITEM, USER_ALREADY_EXISTS for
     * REGISTER_EMAIL and NO_SUCH_EMAIL for RESTORE_PASSWORD, so each constant is compared only
     * inside its own case.
     */
    private static final int CODE_OK = 0;
    private static final int CODE_NEEDS_BIND = 1;
    private static final int CODE_INVALID_LOGIN_PARAMS = 3;
    
    /**
     * Sentinel balance used while no server value is known. It is set on login and when
     * authorization is dropped. Because it is compared as a plain int, buyItem's check treats it
     * as -1 and blocks every non-negative price.
     */
    public static final int BALANCE_UNKNOWN = -1;
    
    private static final int CODE_INVALID_PRICE = 1;
    private static final int CODE_INSUFFICIENT_FUNDS = 3;
    
    private static final int CODE_USER_ALREADY_EXISTS = 1;
    
    private static final int CODE_NO_SUCH_EMAIL = 1;
    
    private static final int CODE_BIND_IMPOSSIBLE = 2;

    private static final int CODE_ITEM_ALREADY_PURCHASED = 2;

    /**
     * Checked in doInBackground for every operation type; seeing it triggers refreshSession and a
     * re-send of the same request.
     */
    private static final int CODE_SESSION_EXPIRED = 10;
    
    private static final String URL_AUTH_UDID = URL_DOMAIN + "authorize_udid";
    private static final String URL_AUTH_LOGIN = URL_DOMAIN + "authorize";
    private static final String URL_REGISTER = URL_DOMAIN + "register";
    private static final String URL_ADD_DEVICE = URL_DOMAIN + "add_device";
    private static final String URL_GET_MONEY = URL_DOMAIN + "get_money";
    private static final String URL_ADD_MONEY = URL_DOMAIN + "add_money";
    private static final String URL_BUY_ITEM = URL_DOMAIN + "buy";
    private static final String URL_RESTORE_ITEMS = URL_DOMAIN + "restore";
    private static final String URL_RECOVER_PASSWORD = URL_DOMAIN + "forgot";
    
    /**
     * Sent as the "device" form field on every authorization and bind request, and on session
     * refreshes.
     */
    private static final String DEVICE = "android";
    
    /**
     * Cancelled before an email login or registration, so only the newest credential attempt stays
     * queued.
     */
    private static final EnumSet<OperationType> AUTHORIZATION_TYPES =
            EnumSet.of(OperationType.LOGIN_UDID, OperationType.LOGIN_EMAIL, OperationType.REGISTER_EMAIL);
    /**
     * Requests tied to the current session. They are cancelled whenever a new session is about to
     * be obtained or has just been stored, so no reply for the old session is applied after the
     * switch. ADD_MONEY and BUY_ITEM are not in this set and stay queued across a re-login.
     */
    private static final EnumSet<OperationType> SESSION_SENSIBLE_TYPES =
            EnumSet.of(OperationType.BIND_DEVICE, OperationType.GET_BALANCE, OperationType.GET_ITEMS_LIST);
    
    /**
     * Non-null only while the billing restore started by restoreCompletedTransactions is pending;
     * it is cleared once the restore reply arrives.
     */
    private BillingService billingService;
    /**
     * Receives billing callbacks after restoreCompletedTransactions registers it with
     * ResponseHandler. Only purchase-state changes and the restore reply do any work here.
     */
    PurchaseObserver marketObserver = new PurchaseObserver(null, new Handler()) {
        @Override
        public void onBillingSupported(boolean supported) {
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String orderId, String itemId, int quantity, long purchaseTime, String developerPayload) {
            // Only PURCHASED adds an item, and the contains check keeps the list free of
            // duplicates. Other states never remove an item.
            if (purchaseState==Consts.PurchaseState.PURCHASED && !purchasedItemsIds.contains(itemId)) {
                purchasedItemsIds.add(itemId);
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {

            // The flag is written only on success, so a failed restore runs again the next time
            // this singleton is constructed. commit() writes synchronously.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
              Log.d("Restore transaction complete!");
       
              SharedPreferences prefs = MApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
              SharedPreferences.Editor edit = prefs.edit();
              edit.putBoolean("db_initialized", true);
              edit.commit();
            } else {
              Log.w("Restore transactions failed!");
            }
            
            billingService = null;
            
            // Whatever the outcome, the list is re-merged from the purchase database and observers
            // are notified.
            restoreOldPurchases();
        }
    };
    
    /**
     * Cache for getPrimaryAccount. It stays null while the device has no matching account, so the
     * lookup is repeated on each call.
     */
    private static String _primaryAccount = null;
    
    /**
     * Bound to the thread that first touched INSTANCE. dropAuthorization and the 20-second
     * automatic login retry post to it.
     */
    private Handler mainThreadHandler = new Handler();
    private UserOperationsQueue operationQueue = new UserOperationsQueue();
    /**
     * Set by every login or registration call. retryAuthorization refuses to start another attempt
     * while it is non-null.
     */
    private UserOperation authorizationOperation;
    /**
     * Set only by retryAuthorization. When this operation fails, operationsObserver schedules
     * another automatic attempt 20 seconds later.
     */
    private UserOperation autoAuthorizationOperation;
    /**
     * bindDeviceOperation, getBalanceOperation and getItemsOperation each hold the in-flight
     * request of their kind, so repeated calls return it instead of queueing a duplicate.
     * operationsObserver nulls the field once the operation leaves RUNNING.
     */
    private UserOperation bindDeviceOperation;
    private UserOperation getBalanceOperation;
    private UserOperation getItemsOperation;
    private String email;
    private String password;
    /**
     * A non-empty session is the whole test for being authorized. It is persisted together with
     * email, password, balance and items.
     */
    private String session;
    private int balance;
    /**
     * Epoch milliseconds of the last successful balance reply. It starts at 0, so the first
     * connectivity event always finds it older than ten minutes.
     */
    private long lastBalanceUpdate;
    private long lastItemsUpdate;
    /**
     * Union of IDs from state.dat, the purchase database, billing callbacks and server replies.
     * Every add checks contains first, so it behaves as an insertion-ordered set.
     */
    private LinkedList<String> purchasedItemsIds = new LinkedList<String>();
    
    /**
     * Observers are called synchronously on whichever thread changes the state. Adding or removing
     * an observer from inside a callback would break the ongoing iteration.
     */
    private List<UserObserver> observers;
    
    /**
     * Order matters here. restoreState loads the saved fields first, then restoreOldPurchases
     * merges the purchase database into the restored list. Next the remote order fetch starts in
     * the background, and the one-time billing restore runs. Finally a receiver for connectivity
     * changes is registered on the application context, calling retryConnection on every
     * broadcast.
     */
    User() {
        observers = new LinkedList<UserObserver>();
        restoreState();
        restoreOldPurchases();
        restorePayPalOrders();
        restoreCompletedTransactions();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                retryConnection();
            }
        };
        MApplication.getContext().registerReceiver(receiver, filter);
    }
    
    /**
     * Adds every productId from the purchase database to purchasedItemsIds, skipping ones already
     * present. It then notifies observers even when nothing new was added. It runs at
     * construction, after the billing restore, after the remote order import and when
     * authorization is dropped.
     */
    private void restoreOldPurchases() {
        Log.d("Restoring old transactions");
        PurchaseDatabase db = new PurchaseDatabase(MApplication.getContext());
      Cursor cursor = db.queryAllPurchasedItems();
      int columnIndex = cursor.getColumnIndex("productId");
      
      while (cursor.moveToNext()) {
        String productId = cursor.getString(columnIndex);
          Log.d("Restored old transaction: " + productId);
          if (!purchasedItemsIds.contains(productId)) {
              purchasedItemsIds.add(productId);
          }
      }
      // The cursor is closed before the database that produced it.
      cursor.close();
      db.close();
        
      notifyPurchasedItemsUpdated();
      Log.d("Finished restoring old transactions.");
    }
    
    /**
     * Runs a billing restore only until one succeeds, tracked by "db_initialized" in the
     * "preferences" file. Registering marketObserver with ResponseHandler routes the reply to
     * onRestoreTransactionsResponse.
     */
    private void restoreCompletedTransactions() {
        SharedPreferences prefs = MApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        boolean initialized = prefs.getBoolean("db_initialized", false);
        
        if (!initialized) {
            billingService = new BillingService();
            billingService.setContext(MApplication.getContext());
            ResponseHandler.register(marketObserver);
            billingService.restoreTransactions();
        }
    }
    
    /**
     * Returns the name of the first account of type "com.google", in the order AccountManager
     * returns them, and caches it. Returns null when the device has none.
     */
    private static String getPrimaryAccount() {
        
        if (_primaryAccount != null) return _primaryAccount;
        
        AccountManager manager = AccountManager.get(MApplication.getContext());
        Account[] accounts = manager.getAccountsByType("com.google");
        
        if (accounts.length > 0) {
            
            Log.d("USING ACCOUNT AS PAYPAL ACCOUNT: " + accounts[0]);
            _primaryAccount = accounts[0].name;
            return _primaryAccount;
        }
        
        return null;
    }
    
    /**
     * Fetches a JSON array of orders for the primary account on a new thread. The raw text is
     * handed back to the calling thread through callThreadHandler, where the orders are written to
     * the purchase database and merged into purchasedItemsIds. Nothing happens without an account,
     * and any network error drops the result without a message.
     */
    private void restorePayPalOrders() {
        // Created on the calling thread (the constructor's thread), so the parsing and database
        // writes below run there rather than on the worker thread.
        final Handler callThreadHandler = new Handler();
        final String primaryAccount = getPrimaryAccount();
        
        if (primaryAccount != null) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                StringBuffer respBuffer = new StringBuffer();
                
                URL documentUrl;
                InputStream raw = null;
                boolean error = false;
                
                try {
                  // The account name is URL-encoded and appended to a base URL from the
                  // "faceme.orders" system property. The fallback ends with the query key, so a
                  // configured value must end the same way.
                  documentUrl = new URL(System.getProperty("faceme.orders", "http://orders.example/getitems.php?account=") + URLEncoder.encode(primaryAccount, "UTF-8"));
                  URLConnection connection = documentUrl.openConnection();
                  // Connecting may take up to 15 seconds and each read up to 30 seconds before an
                  // exception ends the fetch.
                  connection.setConnectTimeout(15000);
                  connection.setReadTimeout(30000);

                  connection.connect();

                  raw = connection.getInputStream();
                  int ch;
                  while ((ch=raw.read())!=-1) {
                      // Each byte is widened to one char, which keeps plain ASCII JSON intact.
                      respBuffer.append((char)ch);
                  }
                  Log.d("RESPONSE:" + respBuffer.toString());
                } catch (final Exception e) {
                  error = true;
                } finally {
                  if (raw != null) {
                    try {
                      raw.close();
                    } catch (Exception ignored) {
                    }
                  }
                }
                
                // The result is null after any exception, in which case nothing is posted and the
                // database is not touched.
                final String result = (!error ? respBuffer.toString() : null);
                
                if (result != null) {
                    callThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // If the text is not a JSON array, the exception is only logged and
                            // numTransactions stays 0. The loop is then skipped and only the
                            // database re-merge below runs.
                            JSONArray jTransactionsArray = null;
                            int numTransactions = 0;
                            try {
                                jTransactionsArray = new JSONArray(result);
                                Log.d("ORDERS ARRAY: " + jTransactionsArray);
                                if (jTransactionsArray != null) { 
                                   numTransactions=jTransactionsArray.length();
                                }

                            } catch (JSONException e) {
                                Log.d("JSON:"+e);
                            }
                            
                            PurchaseDatabase db = new PurchaseDatabase(MApplication.getContext());
                            // the first malformed order stops the import
                            try {
                                for (int i=0;i < numTransactions; i++) 
                                {
                                        JSONObject jElement = jTransactionsArray.getJSONObject(i);
                                        // getInt, getString and getLong throw JSONException when
                                        // the field is missing. orderId defaults to "" and
                                        // developerPayload to null.
                                        int purchaseStateCode = jElement.getInt("purchaseState");
                                        Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(purchaseStateCode);
                                        String productId = jElement.getString("productId");
                                        long purchaseTime = jElement.getLong("purchaseTime");
                                        String orderId = jElement.optString("orderId", "");
                                        String developerPayload = jElement.optString("developerPayload", null);

                                        int qty = db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
                                        Log.d("INSERT PRODUCT: " + productId + " ORDER: " + orderId + " QTY: " + qty);
                                }
                            } catch (JSONException e) {
                                Log.e("JSON exception: " + e.getLocalizedMessage());
                            } finally {
                                db.close();
                            }
                            // Rows written above reach purchasedItemsIds and the observers only
                            // through this re-read.
                            User.this.restoreOldPurchases();
                        }
                    });
                }
            }
        }).start();
        
        }
    }
    
    public static User getCurrentUser() {
        return INSTANCE;
    }
    
    /**
     * Runs on each connectivity broadcast and does nothing while offline. Balance and items are
     * re-requested only when their last success is older than ten minutes; for example, with
     * lastBalanceUpdate still 0 the difference is the whole current epoch time, so a refresh is
     * queued. Both calls return null without a session, and a fresh login queues them itself once
     * it succeeds.
     */
    private void retryConnection() {
        if (InternetConnection.isConnectionActive()) {
            retryAuthorization();
            if (timeSinceLastBalanceUpdate() > TimeInterval.TEN_MINUTES.duration) {
                updateBalance();
            }
            if (timeSinceLastItemsUpdate() > TimeInterval.TEN_MINUTES.duration) {
                updateItemsList();
            }
        }
    }
    
    /**
     * Starts at most one automatic login. It is skipped when a session exists, when an
     * authorization operation is still tracked, or when offline. Stored email and password (both
     * non-empty) choose the email login; otherwise the device login is used. Since an offline call
     * queues nothing, a retry chain started by failures stops until the next connectivity
     * broadcast.
     */
    private void retryAuthorization() {
        Log.v("trying to authorize with the server...");
        if (!isAuthorized() &&
                authorizationOperation == null &&
                InternetConnection.isConnectionActive()) {
            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
                authorizationOperation = loginWithEmail(email, password);
            } else {
                authorizationOperation = loginWithUDID();
            }
            autoAuthorizationOperation = authorizationOperation;
        }
    }
    
    public boolean isAuthorized() {
        return !TextUtils.isEmpty(session);
    }

    /**
     * Device-only logins set a session but no email, so this is true only after an email login,
     * registration or device bind.
     */
    public boolean isAuthorizedWithLogin() {
      return !TextUtils.isEmpty(session) && !TextUtils.isEmpty(email);
    }
    public String userEmail()
    {
      return email;
    }
    
    /**
     * Synchronous re-login called from UserOperation.doInBackground on a worker thread when the
     * server reports an expired session. It picks the same endpoint and fields as
     * retryAuthorization. It returns true only for code 0 with a non-empty "sessionid", which is
     * stored and persisted. A non-zero code drops authorization; transport errors, statuses
     * outside 200–399 and missing fields only log and return false, leaving state unchanged.
     */
    private boolean refreshSession() {
        Log.v("Refreshing session");
        String url;
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            url = URL_AUTH_LOGIN;
            params.add(new BasicNameValuePair("login", email));
            params.add(new BasicNameValuePair("password", password));
            params.add(new BasicNameValuePair("device", DEVICE));
            params.add(new BasicNameValuePair("udid", UDID.id()));
        } else {
            url = URL_AUTH_UDID;
            params.add(new BasicNameValuePair("device", DEVICE));
            params.add(new BasicNameValuePair("udid", UDID.id()));
        }
        
        DefaultHttpClient httpclient = null;
        
        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000); // 10 seconds
            HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);

            httpclient = new DefaultHttpClient(httpParams);

            HttpPost httppost = new HttpPost(url);
            httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse response=httpclient.execute(httppost);

            // Statuses 200 through 399 are accepted; anything else goes to the catch and yields
            // false.
            if (response.getStatusLine().getStatusCode() < 200 ||
                    response.getStatusLine().getStatusCode() >= 400) {
                throw new Exception("Server responded with status code " + response.getStatusLine().getStatusCode());
            }

            InputStream istream = response.getEntity().getContent();

            Map<String, String> responseFields = MApplication.getJsonMapper().readValue(istream, Map.class);

            if (!responseFields.containsKey("code")) {
                throw new Exception("Server response doesn't contain code");
            }

            // A valid reply with a rejecting code is the one failure that clears the stored
            // credentials. Network trouble never does.
            if (ParseUtils.objToInt(responseFields.get("code")) != CODE_OK) {
                dropAuthorization();
                return false;
            }

            String session = ParseUtils.objToStr(responseFields.get("sessionid"));

            if (TextUtils.isEmpty(session)) {
                throw new Exception("Server response doesn't contain session");
            }

            this.session = session;

            saveState();

            if (Log.LOG_ENABLED) {
                Log.v("Session refreshed");
            }

            return true;
        } catch (Exception e) {
            if (Log.LOG_ENABLED) {
                Log.e("Cannot refresh session: " + e.getMessage());
                e.printStackTrace();
            }
        } finally {
            // The connection manager is shut down on every path, including the early return false.
            if(httpclient != null)
                httpclient.getConnectionManager().shutdown();
        }
        
        return false;
    }

    /**
     * Each char is XORed with the key char at index i % key length; for example, a 5-char message
     * with a 3-char key uses key positions 0,1,2,0,1. Applying the same key twice restores the
     * input, so this one method both encodes in saveState and decodes in restoreState. A null
     * message returns null.
     */
    public static String xorMessage(String message) {
        try {
            if (message == null) return null;
            char[] keys = XOR_KEY.toCharArray();
            char[] mesg = message.toCharArray();

            int ml = mesg.length;
            int kl = keys.length;
            char[] newmsg = new char[ml];
            for (int i = 0; i < ml; i++) {
                newmsg[i] = (char) (mesg[i] ^ keys[i % kl]);
            }
            return new String(newmsg);
        } catch (Exception e) {}
        return null;
    }
    
    /**
     * Posted to mainThreadHandler because it is reached from refreshSession on a worker thread and
     * shows a dialog. The fields therefore change later on that thread, not before refreshSession
     * returns false. The purchased list is emptied and then refilled only from the purchase
     * database, so items known only from the server disappear until the next item list fetch.
     */
    private void dropAuthorization() {
        mainThreadHandler.post(new Runnable() {
            
            @Override
            public void run() {
                MessageBox.show(null, R.string.reauthorization_impossible);
        
        email = null;
        password = null;
        session = null;
        setBalance(BALANCE_UNKNOWN);
        purchasedItemsIds.clear();
        restoreOldPurchases();
        notifyPurchasedItemsUpdated();
        notifyAuthorizationChanged();
        saveState();
            }
        });
    }
    
    private void saveState() {
        StringBuilder line = new StringBuilder();

        StringBuilder allItems = new StringBuilder();
        for (String itemId : purchasedItemsIds) {
            if (allItems.length()>0) {
                allItems.append(",");
            }
            allItems.append(itemId);
        }
        
        try {
            line.append(email!=null ? URLEncoder.encode(email, "UTF-8") : "");
            line.append("&");
            line.append(password!=null ? URLEncoder.encode(password, "UTF-8") : "");
            line.append("&");
            line.append(session!=null ? URLEncoder.encode(session, "UTF-8") : "");
            line.append("&");
            line.append(balance);
            line.append("&");
            line.append(allItems.toString());
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is always available, so this path turns a checked exception into an unchecked
            // one.
            throw new RuntimeException(ex);
        }
        String encryptedLine = xorMessage(line.toString());
        
        OutputStream ostream = null;
        
        try {
            ostream = MApplication.getContext().openFileOutput("state.dat", Context.MODE_PRIVATE);
            ostream.write(encryptedLine.getBytes());
        } catch (IOException e) {
            if (Log.LOG_ENABLED) {
                Log.e("Failed to save state: " + e);
                e.printStackTrace();
            }
        } finally {
            if (ostream != null) {
                try {
                    ostream.close();
                } catch (IOException ignored) {
                }
            }
        }

        // TapjoyConnect's user ID follows the login: the email when present, otherwise the device
        // UDID with the suffix "android".
        TapjoyConnect.getTapjoyConnectInstance().setUserID((email!=null?email:(UDID.id() + "android")));
    }
    
    /**
     * Maps both null and "" to null, so empty persisted fields come back as null.
     */
    private String stringOrNull(String str) {
        return str != null ? ((str.length() > 0) ? str : null) : null;
    }
    
    /**
     * Reverses saveState. A missing file only logs and leaves the balance unknown. Any other
     * failure resets every field to the logged-out state: fewer than five fields after the split,
     * an undecodable field, or an empty balance field (stringOrNull gives null and
     * Integer.parseInt(null) throws). The reset also covers fields that were already assigned
     * before the failure.
     */
    private void restoreState() {
        InputStream istream = null;
        
        try {
            String encryptedLine;
            try {
                istream = MApplication.getContext().openFileInput("state.dat");
                encryptedLine = InputStreamUtils.toString(istream);
            } catch (IOException e) {
                encryptedLine = null;
                Log.v("Cannot restore user state - no saved data");
            } finally {
                if (istream != null) {
                    try {
                        istream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            
            if (encryptedLine != null) {
                // A limit of -1 keeps trailing empty fields, so "a&&&5&" still splits into five
                // parts with an empty items field.
                String restoredField[] = xorMessage(encryptedLine).split("&", -1);
                email = stringOrNull(URLDecoder.decode(restoredField[0], "UTF-8"));
                password = stringOrNull(URLDecoder.decode(restoredField[1], "UTF-8"));
                session = stringOrNull(URLDecoder.decode(restoredField[2], "UTF-8"));
                balance = Integer.parseInt(stringOrNull(restoredField[3]));
                // StringTokenizer skips empty tokens, so an empty items field adds nothing.
                StringTokenizer itemsTok = new StringTokenizer(restoredField[4],",");
                while (itemsTok.hasMoreTokens()) {
                    purchasedItemsIds.add(itemsTok.nextToken());
                }
                
                Log.v(String.format("Restored user state:\nemail:%s\npasword:%s\nsession:%s\nbalance:%d\nitems:%s",
                        email, password != null ? "***" : null, session != null ? "***" : null, balance, purchasedItemsIds.toString()));
            } else {
                balance = BALANCE_UNKNOWN;
            }
        } catch (Exception e) {
            email = null;
            password = null;
            session = null;
            balance = BALANCE_UNKNOWN;
            purchasedItemsIds.clear();
            if (Log.LOG_ENABLED) {
                Log.e("Failed to restore user state");
                e.printStackTrace();
            }
        }

        TapjoyConnect.getTapjoyConnectInstance().setUserID((email!=null?email:(UDID.id() + "android")));
    }
        
    /**
     * Cancels queued session-bound requests but not other authorization attempts, then queues a
     * device login. No additional params are set, and the LOGIN_UDID handling never reads any.
     */
    public UserOperation loginWithUDID() {
        operationQueue.cancelOperations(SESSION_SENSIBLE_TYPES);
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("device", DEVICE));
        params.add(new BasicNameValuePair("udid", UDID.id()));
        UserOperation operation = new UserOperation(OperationType.LOGIN_UDID, URL_AUTH_UDID, params);
        authorizationOperation = operation;
        operation.addObserver(operationsObserver);
        operationQueue.addOperation(operation);
        
        return operation;
    }
    
    /**
     * The credentials are sent as request params and also carried in additional params. The
     * observer stores them from the additional params only once the server accepts them, so a
     * rejected login leaves the previously stored credentials in place.
     */
    public UserOperation loginWithEmail(String email, String password) {
        operationQueue.cancelOperations(AUTHORIZATION_TYPES);
        operationQueue.cancelOperations(SESSION_SENSIBLE_TYPES);
        
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("login", email));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("device", DEVICE));
        params.add(new BasicNameValuePair("udid", UDID.id()));
        
        List<NameValuePair> additionalParams = new LinkedList<NameValuePair>();
        additionalParams.add(new BasicNameValuePair("login", email));
        additionalParams.add(new BasicNameValuePair("password", password));
        
        UserOperation operation = new UserOperation(OperationType.LOGIN_EMAIL, URL_AUTH_LOGIN, params);
        operation.setAdditionalParams(additionalParams);
        authorizationOperation = operation;
        operation.addObserver(operationsObserver);
        operationQueue.addOperation(operation);
        
        return operation;
    }
    
    /**
     * Same shape as loginWithEmail against the register endpoint. Email, password and session are
     * stored only after a CODE_OK reply.
     */
    public UserOperation registerWithEmail(String email, String password) {
        operationQueue.cancelOperations(AUTHORIZATION_TYPES);
        operationQueue.cancelOperations(SESSION_SENSIBLE_TYPES);
        
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("login", email));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("device", DEVICE));
        params.add(new BasicNameValuePair("udid", UDID.id()));
        
        List<NameValuePair> additionalParams = new LinkedList<NameValuePair>();
        additionalParams.add(new BasicNameValuePair("login", email));
        additionalParams.add(new BasicNameValuePair("password", password));
        
        UserOperation operation = new UserOperation(OperationType.REGISTER_EMAIL, URL_REGISTER, params);
        operation.setAdditionalParams(additionalParams);
        authorizationOperation = operation;
        operation.addObserver(operationsObserver);
        operationQueue.addOperation(operation);
        
        return operation;
    }
            
    /**
     * The session is passed in because it comes from a CODE_NEEDS_BIND reply and is not yet the
     * stored session; doInBackground leaves sessionid untouched for BIND_DEVICE. Returns null for
     * an empty session. While a bind is tracked, that one is returned and the new arguments are
     * ignored.
     */
    public UserOperation bindDevice(String session, String login, String password) {
        if (TextUtils.isEmpty(session)) {
            return null;
        } else if (bindDeviceOperation != null) {
            return bindDeviceOperation;
        } else {
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("sessionid", session));
            params.add(new BasicNameValuePair("device", DEVICE));
            params.add(new BasicNameValuePair("udid", UDID.id()));
            List<NameValuePair> additionalParams = new LinkedList<NameValuePair>();
            additionalParams.add(new BasicNameValuePair("login", login));
            additionalParams.add(new BasicNameValuePair("password", password));
            UserOperation operation = new UserOperation(OperationType.BIND_DEVICE, URL_ADD_DEVICE, params);
            operation.setAdditionalParams(additionalParams);
            bindDeviceOperation = operation;
            operation.addObserver(operationsObserver);
            operationQueue.addOperation(operation);

            return operation;
        }
    }
    
    /**
     * Allows only one balance request at a time and returns the tracked one if present; returns
     * null without a session. The session placed in params is replaced by the then-current session
     * when the request is sent.
     */
    public UserOperation updateBalance() {
        if (TextUtils.isEmpty(session)) {
            return null;
        } else if (getBalanceOperation != null) {
            return getBalanceOperation;
        } else {
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("sessionid", session));
            UserOperation operation = new UserOperation(OperationType.GET_BALANCE, URL_GET_MONEY, params);
            getBalanceOperation = operation;
            operation.addObserver(operationsObserver);
            operationQueue.addOperation(operation);
            
            return operation;
        }
    }
    
    /**
     * Not deduplicated, so each call queues its own credit request. A zero amount throws; other
     * values are sent as given. The reply's "new_amount" becomes the balance.
     */
    public UserOperation addMoney(int amountToAdd) {
        if (TextUtils.isEmpty(session)) {
            return null;
        } else {
          if (amountToAdd==0) throw new RuntimeException("Application attempted to add 0 smileys");
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("sessionid", session));
            params.add(new BasicNameValuePair("amount", Integer.toString(amountToAdd)));
            UserOperation operation = new UserOperation(OperationType.ADD_MONEY, URL_ADD_MONEY, params);
            operation.addObserver(operationsObserver);
            operationQueue.addOperation(operation);
            
            return operation;
        }
    }
    
        /**
         * Callback for the UI purchase flow below. One of its methods is called when a confirmed
         * purchase request ends.
         */
        public interface ItemPurchaseObserver {
            public void onPurchaseComplete();
            public void onPurchaseFailed();
        }
    
        /**
         * Returns without dialogs when offline. It first compares the cached balance to the price;
         * for example, balance 20 and price 30 offers to open the shop, and BALANCE_UNKNOWN (-1)
         * takes the same path. Otherwise it asks for confirmation. Only a confirmed choice queues
         * the request, with a progress dialog that stays up until the request ends.
         */
        public void buyItem(final ListItem item, final ItemPurchaseObserver observer) {
            final Context context = MApplication.getContext();
            if (InternetConnection.notifyUserIfNoConnection()) {
                return;
            }
            
            final int price = item.getPrice();
            int currentBalance = getCurrentUser().getBalance();
            
            if (currentBalance<price) {
               Messenger.MessageBuilder msb = new Messenger.MessageBuilder();
               msb.setMessage(String.format(context.getString(R.string.insufficient_funds_go_store), IngameCurrency.currencyName(5), IngameCurrency.currencyNamePlural()));
               msb.setPositiveButton(R.string.insufficient_funds_buy_now, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                               // Open the shop
                               Activity currentActivity = MApplication.getCurrentActivity();

                               Intent intent = new Intent(currentActivity, FunShopActivity.class);
                               currentActivity.startActivity(intent);
                       }
               });
               msb.setNegativeButton(R.string.cancel, null);
               msb.create().show();
                return;
            }
            
          Messenger.MessageBuilder msb = new Messenger.MessageBuilder();
          msb.setMessage(String.format(context.getString(R.string.are_you_sure), item.getTitle(), price, IngameCurrency.currencyName(price)));
          msb.setPositiveButton(R.string.sure_buy, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                  final Dialog pleaseWaitDialog = MyProgressDialog.show(MApplication.getCurrentActivity(), R.string.loading, R.string.please_wait);
                  
                  // The private buyItem has already attached operationsObserver, which therefore
                  // runs first and records the item. By the time this observer sees FINISHED, the
                  // reply has already been applied to purchasedItemsIds.
                  UserOperation op = User.getCurrentUser().buyItem(item.getId(), item.getPrice());
                  op.addObserver(new UserOperationObserver() {

                      @Override
                      public void userOperationStateChaged(UserOperation operation) {
                          // a reply that did not make the item bought (a refusal) counts as a failure
                          switch (operation.getState() == OperationState.FINISHED && !item.isPurchased() ? OperationState.FAILED : operation.getState()) {
                              // On success the wait dialog closes and downloads start: a single
                              // Animation, or every Animation of an AnimationsPack. Other item
                              // kinds download nothing here. RUNNING matches no case, so the
                              // dialog stays up until a terminal state.
                              case FINISHED: {
                                  if (pleaseWaitDialog.isShowing()) {
                                      pleaseWaitDialog.dismiss();
                                  }
                                  
                                  if (item instanceof Animation) {
                                      Animation an = (Animation)item;
                                      an.downloadData();
                                  } else if (item instanceof AnimationsPack) {
                                      AnimationsPack pack = (AnimationsPack)item;
                                      for (Animation an : pack.getAnimations()) {
                                          an.downloadData();
                                      }
                                  }
                                  
                                  if (observer != null) {
                                      observer.onPurchaseComplete();
                                  }
                              } break;
                              
                              // Failures and cancellations show a generic failure message for the
                              // item. This comes on top of any specific message operationsObserver
                              // already showed, such as insufficient funds.
                              case FAILED:
                              case CANCELLED: {
                                  if (pleaseWaitDialog.isShowing()) {
                                      pleaseWaitDialog.dismiss();
                                  }
                                  MessageBox.show(null, String.format(context.getString(R.string.purchase_failed), item.getTitle()));
                                  
                                  if (observer != null) {
                                      observer.onPurchaseFailed();
                                  }
                              } break;
                          }
                      }
                  });
              }
          });
          msb.setNegativeButton(R.string.notsure_skip, null);    
          msb.create().show();
        }

    /**
     * Sends the item ID and its price, which the server can reject with CODE_INVALID_PRICE. On OK
     * the observer subtracts this same sent amount from the local balance. Returns null without a
     * session.
     */
    private UserOperation buyItem(String itemId, int itemPrice) {
        if (TextUtils.isEmpty(session)) {
            return null;
        } else {
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("sessionid", session));
            params.add(new BasicNameValuePair("itemid", itemId));
            params.add(new BasicNameValuePair("amount", Integer.toString(itemPrice)));
            UserOperation operation = new UserOperation(OperationType.BUY_ITEM, URL_BUY_ITEM, params);
            operation.addObserver(operationsObserver);
            operationQueue.addOperation(operation);

            return operation;
        }
    }
    
        /**
         * Deduplicated like updateBalance. The reply's "items" are merged into the local list, and
         * this never removes an item.
         */
        public UserOperation updateItemsList() {
            if (TextUtils.isEmpty(session)) {
                return null;
            } else if (getItemsOperation != null) {
                return getItemsOperation;
            } else {
                List<NameValuePair> params = new LinkedList<NameValuePair>();
                params.add(new BasicNameValuePair("sessionid", session));
                UserOperation operation = new UserOperation(OperationType.GET_ITEMS_LIST, URL_RESTORE_ITEMS, params);
                getItemsOperation = operation;
                operation.addObserver(operationsObserver);
                operationQueue.addOperation(operation);

                return operation;
            }
        }
        
        /**
         * Needs no session, is not deduplicated, and is not cancelled by session changes.
         */
        public UserOperation restorePassword(String email) {
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("login", email));
            UserOperation operation = new UserOperation(OperationType.RESTORE_PASSWORD, URL_RECOVER_PASSWORD, params);
            operation.addObserver(operationsObserver);
            operationQueue.addOperation(operation);

            return operation;
        }
        
        /**
         * Shared observer attached to every operation created here. It is called from setState, on
         * the thread running the AsyncTask callbacks or calling cancel(). FAILED shows
         * type-specific messages and may schedule an automatic login retry. FINISHED, meaning any
         * reply with a "code" key, is interpreted per type. Afterwards every non-RUNNING state
         * releases the matching tracking fields.
         */
        UserOperationObserver operationsObserver = new UserOperationObserver() {

            @Override
            public void userOperationStateChaged(UserOperation operation) {
                switch (operation.getState()) {
                    case FAILED: {
                        switch (operation.getType()) {
                            case BIND_DEVICE:
                                MessageBox.show(null, R.string.bind_device_failed);
                                break;
                                
                            case RESTORE_PASSWORD:
                                MessageBox.show(null, R.string.password_recovery_failed);
                                break;
                        }
                        
                        // Only automatic logins retry here. The tail of this same callback nulls
                        // authorizationOperation, so when retryAuthorization runs 20 seconds later
                        // its guard passes unless a session or a newer attempt exists.
                        if (operation == autoAuthorizationOperation) {
                            mainThreadHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    retryAuthorization();
                                }
                            }, 20*1000);
                        }
                    } break;
                    
                    case FINISHED: {
                        Map<String, Object> response = operation.getServerResponse();
                        int code = ParseUtils.objToInt(response.get("code"));
                        switch (operation.getType()) {
                            case LOGIN_EMAIL: {
                                // Only after OK are the session and credentials taken. The balance
                                // is marked unknown, old session-bound requests are dropped, and
                                // fresh balance and item requests are queued before observers hear
                                // of the change and the state is saved.
                                if (code == CODE_OK) {
                                    String session = ParseUtils.objToStr(response.get("sessionid"));
                                    User.this.session = session;
                                    email = operation.getAdditionalParam("login");
                                    password = operation.getAdditionalParam("password");
                                    setBalance(BALANCE_UNKNOWN);
                                    operationQueue.cancelOperations(SESSION_SENSIBLE_TYPES);
                                    updateBalance();
                                    updateItemsList();
                                    notifyAuthorizationChanged();
                                    saveState();
                                } else if (code == CODE_NEEDS_BIND) {
                                    final String session = ParseUtils.objToStr(response.get("sessionid"));
                                    final String login =  operation.getAdditionalParam("login");
                                    final String password = operation.getAdditionalParam("password");
                                    Activity activity = MApplication.getCurrentActivity();
                                    if (activity != null) {
                                        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
                                        builder.setMessage(R.string.must_bind_device);
                                        builder.setPositiveButton(R.string.bind_device, new DialogInterface.OnClickListener() {
                                            
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                bindDevice(session, login, password);
                                            }
                                        });
                                        builder.setNegativeButton(R.string.cancel, null);
                                        builder.create().show();
                                    } else {
                                        Log.e("Failed to show bind request dialog - no active activity");
                                    }
                                } else if (code == CODE_BIND_IMPOSSIBLE) {
                                    MessageBox.show(null, R.string.cannot_bind_device);
                                } else if (code == CODE_INVALID_LOGIN_PARAMS) {
                                    MessageBox.show(null, R.string.invalid_login);
                                } else {
                                    Log.e("unknown server response: " + code + " for request: " + operation.getState());
                                }
                            } break;
                            
                            // A true "new_account" shows the welcome message after the state is
                            // saved. Any other code is only logged.
                            case LOGIN_UDID: {
                                if (code == CODE_OK) {
                                    String session = ParseUtils.objToStr(response.get("sessionid"));
                                    boolean isNew = ParseUtils.objToBoolean(response.get("new_account"));
                                    User.this.session = session;
                                    setBalance(BALANCE_UNKNOWN);
                                    operationQueue.cancelOperations(SESSION_SENSIBLE_TYPES);
                                    updateBalance();
                                    updateItemsList();
                                    notifyAuthorizationChanged();
                                    saveState();
                                    if (isNew) {
                                        MessageBox.show(R.string.welcome_title, String.format(MApplication.getContext().getString(R.string.welcome_message), IngameCurrency.currencyName(50)));
                                    }
                                } else {
                                    Log.e("unknown server response: " + code + " for request: " + operation.getState());
                                }
                            } break;
                            
                            // An existing account shows a message. Other codes only log, leaving
                            // the stored credentials as they were.
                            case REGISTER_EMAIL: {
                                if (code == CODE_OK) {
                                    session = ParseUtils.objToStr(response.get("sessionid"));
                                    email = ParseUtils.objToStr(operation.getAdditionalParam("login"));
                                    password = ParseUtils.objToStr(operation.getAdditionalParam("password"));
                                    operationQueue.cancelOperations(SESSION_SENSIBLE_TYPES);
                                    updateBalance();
                                    updateItemsList();
                                    notifyAuthorizationChanged();
                                    saveState();
                                } else if (code == CODE_USER_ALREADY_EXISTS) {
                                    MessageBox.show(null, R.string.user_already_exists);
                                } else {
                                    Log.e("unknown server response: " + code + " for request: " + operation.getState());
                                }
                            } break;
                            
                            // The session comes from this request's own "sessionid", which
                            // doInBackground left exactly as it was passed to bindDevice. After
                            // the user taps Ok, OptionsMenu is opened with
                            // FLAG_ACTIVITY_CLEAR_TOP; an exception while starting it is ignored.
                            case BIND_DEVICE: {
                                if (code == CODE_OK) {
                                    session = operation.getRequestParam("sessionid");
                                    email = operation.getAdditionalParam("login");
                                    password = operation.getAdditionalParam("password");
                                    setBalance(BALANCE_UNKNOWN);
                                    operationQueue.cancelOperations(SESSION_SENSIBLE_TYPES);
                                    updateBalance();
                                    updateItemsList();
                                    saveState();
                                    notifyAuthorizationChanged();
                                    
                                    final Activity context = MApplication.getCurrentActivity();
                                    if (context != null) {
                                        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
                                        builder.setMessage(R.string.bind_device_success);
                                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    Intent toOptionsMenu = new Intent(context, OptionsMenu.class);
                                                    toOptionsMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    context.startActivity(toOptionsMenu);
                                                } catch (Exception e) {}
                                            }

                                        });
                                        builder.create().show();
                                    }
                                } else {
                                    Log.e("unknown server response: " + code + " for request: " + operation.getState());
                                }
                            } break;
                            
                            // lastBalanceUpdate gets the current epoch milliseconds, which
                            // retryConnection compares with ten minutes. The file is rewritten
                            // only when the amount changed; for example, 40 to 40 skips the write,
                            // but observers still get balanceUpdated.
                            case GET_BALANCE: {
                                if (code == CODE_OK) {
                                    int oldBalance = getBalance();
                                    int newBalance = ParseUtils.objToInt(response.get("amount"));
                                    setBalance(newBalance);
                                    lastBalanceUpdate = (new Date()).getTime();
                                    if (oldBalance != newBalance) {
                                        saveState();
                                    }
                                } else {
                                    Log.e("unknown server response: " + code + " for request: " + operation.getState());
                                }
                            } break;
                            
                            // The server's "new_amount" replaces the local balance outright and
                            // counts as a fresh balance update.
                            case ADD_MONEY: {
                                if (code == CODE_OK) {
                                    setBalance(ParseUtils.objToInt(response.get("new_amount")));
                                    lastBalanceUpdate = (new Date()).getTime();
                                    saveState();
                                } else {
                                    Log.e("unknown server response: " + code + " for request: " + operation.getState());
                                }
                            } break;
                            
                            // The balance drops by the amount the request sent, not by a server
                            // figure: balance 120 with "amount" 30 becomes 90. The item is added,
                            // and observers told, only if it is new.
                            case BUY_ITEM: {
                                if (code == CODE_OK) {
                                    int amountSpent = Integer.parseInt(operation.getRequestParam("amount"));
                                    String itemId = operation.getRequestParam("itemid");
                                    setBalance(balance - amountSpent);
                                    if (!purchasedItemsIds.contains(itemId)) {
                                        purchasedItemsIds.add(itemId);
                                        notifyPurchasedItemsUpdated();
                                    }
                                    saveState();
                                } else if (code == CODE_INVALID_PRICE) {
                                    MessageBox.show(null, R.string.invalid_price);
                                } else if (code == CODE_INSUFFICIENT_FUNDS) {
                                  MessageBox.show(null, String.format(MApplication.getContext().getString(R.string.insufficient_funds), IngameCurrency.currencyNamePlural()));
                                } else if (code == CODE_ITEM_ALREADY_PURCHASED) {
                                    String itemId = operation.getRequestParam("itemid");
                                    if (!purchasedItemsIds.contains(itemId)) {
                                        purchasedItemsIds.add(itemId);
                                        notifyPurchasedItemsUpdated();
                                    }
                                    saveState();
                                    MessageBox.show(null, R.string.item_already_purchased);
                                } else {
                                    Log.e("unknown server response: " + code + " for request: " + operation.getState());
                                }
                            } break;
                            
                            // Server IDs are merged without removing local ones. A reply whose
                            // "items" is not a list of strings lands in the catch, which skips the
                            // timestamp, the notification and the save.
                            case GET_ITEMS_LIST: {
                                if (code == CODE_OK) {
                                    try {
                                      List<String> itemsIds = (List<String>)response.get("items");
                                      for (String itemId : itemsIds) {
                                          if (itemId instanceof String) {
                                              if (!purchasedItemsIds.contains(itemId)) {
                                                  purchasedItemsIds.add(itemId);
                                              }
                                          }
                                      }
                                      lastItemsUpdate = (new Date()).getTime();
                                      notifyPurchasedItemsUpdated();
                                      saveState();
                                    } catch (ClassCastException e) {
                                      Log.e("invalid server response: " + operation.getServerResponse().toString() + " for request: " + operation.getState());
                                    }
                                } else {
                                    Log.e("unknown server response: " + code + " for request: " + operation.getState());
                                }
                            } break;
                            
                            // Both the success and the unknown-email outcomes are reported to the
                            // user; any other code is only logged.
                            case RESTORE_PASSWORD: {
                              if (code==CODE_OK)
                              {
                                MessageBox.show(null, R.string.password_recovery_complete);
                              }
                              else if (code==CODE_NO_SUCH_EMAIL)
                              {
                                MessageBox.show(null, R.string.password_recovery_impossible);
                              } else {
                                Log.e("unknown server response: " + code + " for request: " + operation.getState());
                              }
                            } break;
                        }
                    } break;
                }
                
                // The observer is also called on the move to RUNNING. The tracking fields are kept
                // at that point so duplicates stay blocked until the operation ends.
                if (operation.getState() == OperationState.RUNNING) return;
                if (operation == authorizationOperation) {
                    authorizationOperation = null;
                }
                if (operation == autoAuthorizationOperation) {
                    autoAuthorizationOperation = null;
                }
                if (operation == bindDeviceOperation) {
                    bindDeviceOperation = null;
                }
                if (operation == getBalanceOperation) {
                    getBalanceOperation = null;
                }
                if (operation == getItemsOperation) {
                    getItemsOperation = null;
                }
            }
        };
        
        
        private void notifyPurchasedItemsUpdated() {
            for (UserObserver observer : observers) {
                observer.purchasedItemsUpdated();
            }
        }
        
        private void notifyAuthorizationChanged() {
            for (UserObserver observer : observers) {
                observer.authorizationChanged();
            }
        }
        
        /**
         * Exact, case-sensitive match against the merged ID list.
         */
        boolean isItemPurchased(String itemToCheck)
        {
          return purchasedItemsIds.contains(itemToCheck);
        }
        
    public int getBalance() {
        return balance;
    }
    
    /**
     * Observers are notified on every call, even when the value is unchanged.
     */
    private void setBalance(int balance) {
        this.balance = balance;
        for (UserObserver observer : observers) {
            observer.balanceUpdated();
        }
    }
    
    /**
     * Milliseconds since the last successful balance reply; before any reply this is the whole
     * current epoch time.
     */
    public long timeSinceLastBalanceUpdate() {
        long now = (new Date()).getTime();
        return (now - lastBalanceUpdate);
    }
    
        public long timeSinceLastItemsUpdate() {
            long now = (new Date()).getTime();
            return (now - lastItemsUpdate);
        }
        
        /**
         * Duplicates are not checked, so an observer added twice is called twice per event.
         */
        public void addObserver(UserObserver observer) {
            observers.add(observer);
        }
        
        public void removeObserver(UserObserver observer) {
            observers.remove(observer);
        }
                    
        /**
         * FIFO queue where only the head runs. Every add, stop and cancel calls
         * executeNextOperation, which is how the next operation starts after the head's AsyncTask
         * ends.
         */
        private static class UserOperationsQueue {
            LinkedList<UserOperation> queue = new LinkedList<UserOperation>();

            /**
             * Called from onPostExecute and onCancelled. The remove does nothing when
             * cancelOperations already took the operation out.
             */
            void operationStoped(UserOperation operation) {
                queue.remove(operation);
                executeNextOperation();
            }

            void addOperation(UserOperation operation) {
                queue.add(operation);
                executeNextOperation();
            }

            /**
             * The index advances only when nothing was removed, because a removal shifts later
             * items down. With [A,B,C] where A and B match, i stays 0 twice, and then C is kept.
             */
            void cancelOperations(EnumSet<OperationType> types) {
                for (int i = 0; i < queue.size(); ) {
                    UserOperation operation = queue.get(i);
                    if (types.contains(operation.type)) {
                        // Cancelling first marks the operation CANCELLED so observers hear of it,
                        // and stops a task that is already running.
                        operation.cancel();
                        queue.remove(i);
                    } else {
                        i++;
                    }
                }
                executeNextOperation();
            }

            /**
             * A WAITING head is started and a RUNNING head is left alone. A head already in a
             * terminal state is dropped, and the next one is started.
             */
            private void executeNextOperation() {
                UserOperation topElement = queue.peek();
                if (topElement != null && topElement.getState() == OperationState.WAITING) {
                    topElement.executeInQueue(this);
                } else if (topElement != null && topElement.getState() != OperationState.RUNNING) {
                    queue.poll();
                    topElement = queue.peek();
                    if (topElement != null) {
                        topElement.executeInQueue(this);
                    }
                }
            }
        }
        
            /**
             * One form-POST request run as an AsyncTask. An AsyncTask instance can be executed
             * only once, so session-expiry re-sends happen inside doInBackground rather than by
             * executing again. The state moves from WAITING to RUNNING and then to FINISHED,
             * FAILED or CANCELLED. Each change reaches the observers in the order they were added.
             */
            public static class UserOperation extends AsyncTask<Void, Void, Void> {
                private static final int MAX_RETRIES = 3;
                /**
                 * Counted per instance across the recursive re-sends in doInBackground.
                 */
                private int retries = 0;
                private UserOperationsQueue queue;
                private OperationType type;
                private String url;
                private List<NameValuePair> params;
                /**
                 * Never sent; these values are only carried for the observer. The field is null
                 * unless set, and getAdditionalParam expects it to have been set.
                 */
                private List<NameValuePair> additionalParams;
                private List<UserOperationObserver> observers = new LinkedList<UserOperationObserver>();
                /**
                 * The parsed JSON reply. It is null until a reply is parsed, and reset to null
                 * when a session refresh fails or a re-send starts. Whether it holds "code"
                 * decides between FINISHED and FAILED.
                 */
                private Map<String, Object> response;
                private OperationState state;

                private UserOperation(OperationType type, String url, List<NameValuePair> params) {
                    this.type = type;
                    this.url = url;
                    this.params = params;
                    state = OperationState.WAITING;
                }

                public List<NameValuePair> getAdditionalParams() {
                    return additionalParams;
                }

                public void setAdditionalParams(List<NameValuePair> additionalParams) {
                    this.additionalParams = additionalParams;
                }

                /**
                 * The queue is stored before execute so onPostExecute can report back.
                 * AsyncTask.execute must be called on the UI thread, and it runs onPreExecute
                 * there synchronously.
                 */
                public void executeInQueue(UserOperationsQueue queue) {
                    this.queue = queue;
                    execute();
                }

                /**
                 * The CANCELLED state is set first, so observers hear of it at once. cancel(true)
                 * then interrupts a running doInBackground, so onCancelled runs instead of
                 * onPostExecute.
                 */
                public void cancel() {
                    Log.v("Force cancelling operation " + type.toString());
                    setState(OperationState.CANCELLED);
                    cancel(true);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (Log.LOG_ENABLED) {
                        Log.v("Starting operation " + type.toString());
                    }
                    // Entering RUNNING makes executeNextOperation wait for this task.
                    setState(OperationState.RUNNING);
                }

                @Override
                protected Void doInBackground(Void... args) {
                    // Offline, nothing is sent and the response stays null, so onPostExecute
                    // reports FAILED.
                    if (InternetConnection.isConnectionActive()) {
                      if (params!=null)
                      {
                        // fix non refreshed session id
                        ArrayList<NameValuePair> newParams=new ArrayList<NameValuePair>();
                        for (NameValuePair param : params) {
                          // Every sessionid except BIND_DEVICE's is replaced with the user's
                          // session at send time, so requests queued before a re-login or refresh
                          // carry the latest one. With no session, the request returns unsent and
                          // ends FAILED. The rebuilt list replaces params, so getRequestParam
                          // later returns the values actually sent.
                          if (param.getName().equals("sessionid") && type != OperationType.BIND_DEVICE) {
                            String currentSession = User.getCurrentUser().session;
                            if (TextUtils.isEmpty(currentSession)) return null;
                            newParams.add(new BasicNameValuePair("sessionid", currentSession));
                          } else {
                            newParams.add(param);
                          }
                        }
                        params=newParams;
                      }
                        
                        DefaultHttpClient httpclient = null;
                        try {
                            HttpParams httpParams = new BasicHttpParams();
                            HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000); // 10 seconds
                            HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);

                            httpclient = new DefaultHttpClient(httpParams);

                            HttpPost httppost = new HttpPost(url);
                            httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
                            httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                            HttpResponse response = httpclient.execute(httppost);
                            
                            if (response.getStatusLine().getStatusCode() < 200 ||
                                    response.getStatusLine().getStatusCode() >= 400) {
                                // A status outside 200–399 returns before any parsing, so the
                                // operation ends FAILED.
                                return null;
                            }
                            

                            InputStream istream = response.getEntity().getContent();
                            if (Log.LOG_ENABLED) {
                                // With logging on, the body is copied into a buffered stream,
                                // marked, read to a string for the log and then reset, so the JSON
                                // mapper parses it from the beginning.
                                istream = InputStreamUtils.toByteStream(istream);
                                istream.mark(0);
                                String json = InputStreamUtils.toString(istream);
                                istream.reset();
                                Log.v("Operation recieved response: " + json);
                            }
                            this.response = MApplication.getJsonMapper().readValue(istream, Map.class);
                            
                            // On session expiry, refreshSession runs on this worker thread. After
                            // a successful refresh, the whole request is re-sent by calling
                            // doInBackground again, which rebuilds sessionid with the new session.
                            // retries++ < 3 allows three re-sends; a fourth expiry keeps the
                            // code-10 reply, which onPostExecute reports as FINISHED. A failed
                            // refresh clears the reply, giving FAILED.
                            if (this.response != null &&
                                    ParseUtils.objToInt(this.response.get("code")) == CODE_SESSION_EXPIRED) {
                                if (getCurrentUser().refreshSession()) {
                                    if (retries++ < MAX_RETRIES) {
                                        this.response = null;
                                        doInBackground();
                                    }
                                } else {
                                    this.response = null;
                                    return null;
                                }
                            }

                        } catch (Exception e) {
                            if (Log.LOG_ENABLED) {
                                Log.e("Server response failed! " + type);
                                e.printStackTrace();
                            }
                        } finally {
                            if(httpclient != null)
                            httpclient.getConnectionManager().shutdown();
                        }
                    }
                    return null;
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    if (queue != null) {
                        Log.v("Operation cancelled " + type.toString());
                        setState(OperationState.CANCELLED);
                        queue.operationStoped(this);
                    }
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (response != null && response.containsKey("code")) {
                        if (Log.LOG_ENABLED) {
                            Log.v("Operation finished " + type.toString() + "; result: " + response.toString());
                        }
                        setState(OperationState.FINISHED);
                    } else {
                        if (Log.LOG_ENABLED) {
                            Log.v("Operation failed " + type.toString());
                        }
                        setState(OperationState.FAILED);
                    }
                    queue.operationStoped(this);
                }

                /**
                 * Repeated states are ignored, so observers are notified once per actual
                 * transition.
                 */
                private void setState(OperationState newState) {
                    if (state != newState) {
                        state = newState;
                        for (UserOperationObserver observer : observers) {
                            observer.userOperationStateChaged(this);
                        }
                    }
                }

                public OperationType getType() {
                    return type;
                }

                public OperationState getState() {
                    return state;
                }

                public List<NameValuePair> getRequestParams() {
                    return params;
                }

                /**
                 * Case-insensitive lookup that returns the first match, or null when the key is
                 * absent.
                 */
                public String getRequestParam(String key) {
                    String value = null;
                    for (NameValuePair pair : params) {
                        if (pair.getName().equalsIgnoreCase(key)) {
                            value = pair.getValue();
                            break;
                        }
                    }
                    return value;
                }

                /**
                 * Same lookup over the additional params, which are never sent to the server.
                 */
                public String getAdditionalParam(String key) {
                    String value = null;
                    for (NameValuePair pair : additionalParams) {
                        if (pair.getName().equalsIgnoreCase(key)) {
                            value = pair.getValue();
                            break;
                          }
                        }
                        return value;
                    }

                    public Map<String, Object> getServerResponse() {
                        return response;
                    }

                    public void addObserver(UserOperationObserver observer) {
                        observers.add(observer);
                    }

                    public void removeObserver(UserOperationObserver observer) {
                        observers.remove(observer);
                    }
                }

                /**
                 * WAITING is only the initial state and is never announced to observers.
                 * CANCELLED, FINISHED and FAILED are terminal.
                 */
                public static enum OperationState {
                    WAITING, RUNNING, CANCELLED, FINISHED, FAILED
                }

                /**
                 * Selects the reply handling in operationsObserver and membership in the two
                 * cancel sets.
                 */
                public static enum OperationType {
                    LOGIN_UDID, LOGIN_EMAIL, REGISTER_EMAIL, BIND_DEVICE, GET_BALANCE, ADD_MONEY, BUY_ITEM,
        GET_ITEMS_LIST, RESTORE_PASSWORD
                }

                /**
                 * Called synchronously from setBalance and the notify methods, on whichever thread
                 * makes the change.
                 */
                public static interface UserObserver {
                    public void authorizationChanged();

                    public void balanceUpdated();

                    public void purchasedItemsUpdated();
                }

                /**
                 * Called on every state change after construction, including the move to RUNNING.
                 */
                public static interface UserOperationObserver {
                    public void userOperationStateChaged(UserOperation operation);
                }

}
