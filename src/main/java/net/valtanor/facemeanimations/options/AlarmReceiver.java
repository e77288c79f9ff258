/*
 * Handles a birthday alarm broadcast by rebuilding the name and date from the intent extras and
 * telling the user. If an activity has registered itself as the foreground one, it shows an in-app
 * dialog; otherwise it posts a system notification. Both routes lead to the catalog screen. After
 * either one, it asks BirthdaysActivity to set the alarm for the next upcoming birthday, so only
 * one alarm needs to be pending at a time.
 */
package net.valtanor.facemeanimations.options;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenberel.alerts.Messenger;
import com.zenberel.utils.Log;

import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.catalog.CatalogActivity;
import net.valtanor.facemeanimations.model.Birthday;

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Extra keys that BirthdaysActivity.createIntent writes into each alarm intent and onReceive
	 * reads back.
	 */
	public static final String INTENT_PARAM_NAME = "name";
	public static final String INTENT_PARAM_BIRTHDAY_YEAR = "birthday_year";
	public static final String INTENT_PARAM_BIRTHDAY_MONTH = "birthday_month";
	public static final String INTENT_PARAM_BIRTHDAY_DAY_OF_MONTH = "birthday_day_of_month";
	
	/**
	 * Every alarm PendingIntent uses this one request code with FLAG_UPDATE_CURRENT. Extras are
	 * not part of intent matching, so a new alarm replaces the pending one, and an intent without
	 * extras can cancel it.
	 */
	public static final int REQUEST_CODE_SHOW_BIRTHDAY = 100;
	
	/**
	 * Incremented for each posted notification so that earlier birthday notifications are not
	 * replaced; as a static field it lasts only as long as the process.
	 */
	private static int nextNotificationId = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String name = intent.getStringExtra(INTENT_PARAM_NAME);
		// A missing extra yields 0, so the Birthday is still built, and the date is only used for
		// logging.
		int year = intent.getIntExtra(INTENT_PARAM_BIRTHDAY_YEAR, 0);
		int month = intent.getIntExtra(INTENT_PARAM_BIRTHDAY_MONTH, 0);
		int day = intent.getIntExtra(INTENT_PARAM_BIRTHDAY_DAY_OF_MONTH, 0);
		Birthday birthday = new Birthday(year, month, day);
		Log.i("Recieved birthday notificaion for " + name + " " + birthday);
		
		// Activities set this in onResume and clear it in onPause, so a non-null value means one
		// of them is visible and can host the dialog.
		Activity currentForegroundActivity = MApplication.getCurrentActivity();
		if (currentForegroundActivity == null) {
			showNotification(context, name, birthday);
		} else {
			showAlert(currentForegroundActivity, name, birthday);
		}
		
		// Runs after the user is told, so the alarm that just fired is followed by one for the
		// next birthday in order.
		BirthdaysActivity.resheduleAlarms(context);
	}
	
	/**
	 * When several contacts share a date, name already holds their joined names, for example "Ann,
	 * Bob".
	 */
	private String getBirthdayMessage(Context context, String name, Birthday birthday) {
		return context.getString(R.string.birthday_notification1) + " " +
				name + " " + context.getString(R.string.birthday_notification2);
	}

	private void showAlert(final Context context, String name, Birthday birthday) {
		Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
		builder.setTitle(R.string.birthday_notification3);
		builder.setMessage(getBirthdayMessage(context, name, birthday));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(context, CatalogActivity.class);
		        // Brings an existing CatalogActivity to the top, closing any activities above it,
		        // rather than stacking a second one.
		        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        context.startActivity(i);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();		
	}

	private void showNotification(Context context, String name, Birthday birthday) {
		Intent norificationIntent = new Intent(context, CatalogActivity.class);
		norificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent =
				PendingIntent.getActivity(context, 0, norificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.icon)
				.setTicker(context.getString(R.string.app_name)).setWhen(System.currentTimeMillis())
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(getBirthdayMessage(context, name, birthday)).setContentIntent(contentIntent).build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Each call uses a new id, so two birthdays in one session give two separate
		// notifications; FLAG_AUTO_CANCEL above removes each one when tapped.
		notificationManager.notify(nextNotificationId++, notification);
	}
}
