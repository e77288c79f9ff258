/*
 * Wraps one Facebook SDK session for the app: it logs the user in, fetches friends with birthdays
 * and uploads a video to the user's own profile. The access token and its expiry are kept in the
 * default shared preferences under "access_token" and "access_expires". They are restored when the
 * single instance is built and are rewritten or removed by the authorization methods. The friends
 * and upload requests run as AsyncTasks and report to their listeners from onPostExecute. Friend
 * reshapes each Facebook birthday into the year/month/day text that Contact and Birthday parse.
 */
package net.valtanor.facemeanimations.model;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.zenberel.utils.InputStreamUtils;
import com.zenberel.utils.Log;
import com.zenberel.utils.ParseUtils;
import com.zenberel.utils.SharedHTTPClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookManager {
	private Facebook facebook;

	private SharedPreferences preferences;

	public static final int REQUEST_CODE_FACEBOOK_AUTH = 100;

	/**
	 * Created on the first getInstance call; the constructor reads preferences through
	 * MApplication, so the application object must exist by then.
	 */
	private static FacebookManager instance;

	private FacebookManager() {
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		preferences = PreferenceManager.getDefaultSharedPreferences(MApplication.getInstance());

		final String accessToken = preferences.getString("access_token", null);
		long expireTime = preferences.getLong("access_expires", 0);

		if (accessToken != null) {
			facebook.setAccessToken(accessToken);
		}
		if (expireTime != 0) {
			facebook.setAccessExpires(expireTime);
		}
	}

	public synchronized static FacebookManager getInstance() {
		if (instance == null) {
			instance = new FacebookManager();
		}
		return instance;
	}

	public boolean isAuthorized() {
		return facebook.isSessionValid();
	}

	/**
	 * Clears the session both in memory and in preferences, so the next process start also begins
	 * logged out.
	 */
	public void dropAuthorization() {
		facebook.setAccessExpires(0);
		facebook.setAccessToken(null);

		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("access_token");
		editor.remove("access_expires");
		editor.commit();
	}
	
	public Facebook getFacebook() {
	    return facebook;
	}

	/**
	 * Clearing the in-memory session first means a failed or cancelled attempt leaves it empty,
	 * while preferences keep the previous token until onComplete. The two permissions cover the
	 * upload in postToSelf and the birthday field read in requestFriendsList.
	 */
	public void requestAuthorization(Activity context, final OnAuthorizationListener listener) {
		facebook.setAccessExpires(0);
		facebook.setAccessToken(null);
		facebook.authorize(context, new String[] { "video_upload", "friends_birthday" }, REQUEST_CODE_FACEBOOK_AUTH, new Facebook.DialogListener() {

			// SDK errors and dialog errors are both reported as a plain failure.
			public void onFacebookError(FacebookError e) {
				if (listener != null) {
					listener.onAuthorizationFailed();
				}
			}

			public void onError(DialogError e) {
				if (listener != null) {
					listener.onAuthorizationFailed();
				}
			}

			/**
			 * Вызывается, когда пользователь дал согласие на доступ к информации.
			 * Токен сохраняется в настройках приложения.
			 */
			public void onComplete(Bundle values) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("access_token", facebook.getAccessToken());
				editor.putLong("access_expires", facebook.getAccessExpires());
				editor.commit();

				if (listener != null) {
					listener.onAuthorizationGranted(facebook.getAccessToken());
				}
			}

			public void onCancel() {
				if (listener != null) {
					listener.onAuthorizationCancelled();
				}
			}
		});
	}

	/**
	 * The listener, which must be non-null, gets onFriendsRecieved with a list sorted by name. It
	 * gets onFriendsRequestFailed on any error, on a Facebook error reply, or after 20 seconds.
	 */
	public void requestFriendsList(Activity context, final OnFriendsRequestListener listener) {
	    new AsyncTask<Void, Void, List<Friend>>() {
	        
	        @Override 
	        protected void onPreExecute() {
	            // Sets a 20000 ms timeout. If the task is still running then, it is cancelled and
	            // onPostExecute(null) is called directly, reporting failure. A cancelled AsyncTask
	            // does not run its own onPostExecute, so the listener is not told twice. new
	            // Handler() binds to the thread calling execute, which therefore needs a Looper,
	            // such as the main thread.
	            new Handler().postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (getStatus() == Status.RUNNING) {
                            cancel(true);
                            onPostExecute(null);
                        }
                    }
                }, 20000);
	        }
	        
            @Override
            protected List<Friend> doInBackground(Void... params) {
                try {
                    final Bundle bundle = new Bundle();
                    bundle.putString("fields", "first_name,last_name, birthday");
                    final String jsonStr = facebook.request("me/friends", bundle);
                    
                    final JSONObject json = new JSONObject(jsonStr);
                    // A reply with an "error" key returns null, and a reply without "data" throws
                    // into the catch, which also returns null; both reach the listener as a
                    // failure.
                    if (json.has("error")) {
                        Log.e("Cannot fetch facebook friends: " + jsonStr);
                        return null;
                    }
                    if (!json.has("data")) {
                        throw new Exception("Invalid json: " + jsonStr);
                    }
                    
                    final JSONArray arr = json.getJSONArray("data");
                    final List<Friend> friends = new ArrayList<Friend>(arr.length());
                    
                    final StringBuilder nameBuilder = new StringBuilder(64);
                    for (int i = 0; i < arr.length(); i++) {
                        final JSONObject jsonFriend = arr.getJSONObject(i);
                        // Friends with no id, no birthday, or neither a first nor a last name are
                        // left out.
                        if ((jsonFriend.isNull("first_name") && jsonFriend.isNull("last_name")) || (jsonFriend.isNull("birthday")) || jsonFriend.isNull("id")) {
                            continue;
                        }
                        final String surname = ParseUtils.objToStr(jsonFriend.opt("last_name"));
                        final String name = ParseUtils.objToStr(jsonFriend.opt("first_name"));
                        // The display name is the surname, a space, then the first name: last
                        // "Smith" and first "Anna" give "Smith Anna". With an empty surname, only
                        // the first name is used, with no space.
                        nameBuilder.append(surname == null ? "" : surname);
                        if (!TextUtils.isEmpty(surname)) nameBuilder.append(' ');
                        nameBuilder.append(name == null ? "" : name);
                        
                        final Friend friend = new Friend(jsonFriend.getString("id"), nameBuilder.toString(), jsonFriend.getString("birthday"));
                        friends.add(friend);
                        // The builder is reused for every friend, so it is emptied after each one.
                        nameBuilder.setLength(0);
                    }
                    
                    // Sorts by name, ignoring case, through Friend.compareTo.
                    Collections.sort(friends);
                    return friends;
                }
                catch (Exception e) {
                    if (Log.LOG_ENABLED) {
                        Log.e("Cannot fetch facebook friends");
                        e.printStackTrace();
                    }
                    return null;
                }
            }
            
            @Override
            protected void onPostExecute(List<Friend> result) {
                Log.d("On facebook friends received");
                if (result == null) {
                    listener.onFriendsRequestFailed();
                } else {
                    listener.onFriendsRecieved(result);
                }
            };
	    }.execute();
	}

	/**
	 * Sends the video file, a title and description from string resources, and the current access
	 * token in one multipart POST. The URL comes from the "facebook.video" system property when it
	 * is set, otherwise from the Graph video endpoint. Any status other than 200 becomes an
	 * exception carrying the reply body, so the listener, which must be non-null, hears
	 * onPostRequestFailed.
	 */
	public void postToSelf(Activity context, final File video, final OnPostRequestListener listener) {
	    new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    final HttpPost httppost = new HttpPost(System.getProperty("facebook.video", "https://graph-video.facebook.com/me/videos"));
                    final MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    multipartEntity.addPart("title", new StringBody(MApplication.getContext().getString(R.string.app_name)));
                    multipartEntity.addPart("description", new StringBody(MApplication.getContext().getString(R.string.facebook_message)));
                    multipartEntity.addPart("access_token", new StringBody(facebook.getAccessToken()));
                    multipartEntity.addPart("file", new FileBody(video));
                    httppost.setEntity(multipartEntity);
                    
                    HttpResponse response = SharedHTTPClient.getSharedClient().execute(httppost);
                    if (response.getStatusLine().getStatusCode() != 200) {
                        final String responseAsString = InputStreamUtils.toString(response.getEntity().getContent());
                        throw new RuntimeException("Cannot post video: " + responseAsString);
                    }
                    // The reply is read to its end so the connection goes back to the shared pool.
                    response.getEntity().consumeContent();
                    return true;
                }
                catch (Exception e) {
                    if (Log.LOG_ENABLED) {
                        Log.d("Cannot post to wall");
                        e.printStackTrace();
                    }
                }
                return false;
            }
            
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) listener.onPostRequestComplete();
                else listener.onPostRequestFailed();
            };
	    }.execute();
	}
	
	/**
	 * Holds one friend's id, display name and birthday, with the birthday reshaped for Birthday's
	 * three-part slash parser.
	 */
	public static final class Friend implements Comparable<Friend> {
	    private final String id;
	    private final String name;
	    private final String birthday;
	    
	    private static Pattern birthdayPattern = Pattern.compile("(\\d+)/(\\d+)/(\\d+)");
	    
	    public Friend(String id, String name, String birthday) {
	        this.id = id;
	        this.name = name;
	        String bday = "";
	        // find() takes the first run of three slash-separated numbers, read as month/day/year,
	        // and reorders it as year/month/day: "03/07/1990" gives groups "03", "07" and "1990",
	        // with the year written first. A yearless "03/07" does not match and is stored as "",
	        // which later parses to an invalid Birthday.
	        final Matcher m = birthdayPattern.matcher(birthday);
	        if (m.find()) {
	            final int month = ParseUtils.objToInt(m.group(1));
	            final int day = ParseUtils.objToInt(m.group(2));
	            final int year = ParseUtils.objToInt(m.group(3));
	            bday = year + "/" + month + "/" + day;
	        }
	        this.birthday = bday;
	    }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getBirthday() {
            return birthday;
        }

        /**
         * Compares by name only, ignoring case, so names that differ only in case compare as 0.
         */
        @Override
        public int compareTo(Friend another) {
            return name.compareToIgnoreCase(another.name);
        }
        
        @Override
        public String toString() {
            return name + " (" + id + ")";
        }
	}
	
	/**
	 * Upload outcome callbacks, called from postToSelf's onPostExecute.
	 */
	public interface OnPostRequestListener {
        void onPostRequestComplete();
        void onPostRequestFailed();
        void onPostRequestCancelled();
	}

	/**
	 * Friends-list outcome callbacks from requestFriendsList.
	 */
	public interface OnFriendsRequestListener {
	    void onFriendsRecieved(List<Friend> friends);
	    void onFriendsRequestFailed();
	    void onFriendsRequestCancelled();
	}
	
	/**
	 * Login outcome callbacks from requestAuthorization; a granted login passes on the new access
	 * token.
	 */
	public interface OnAuthorizationListener {
		void onAuthorizationGranted(String accessToken);
		void onAuthorizationFailed();
		void onAuthorizationCancelled();
	}
}
