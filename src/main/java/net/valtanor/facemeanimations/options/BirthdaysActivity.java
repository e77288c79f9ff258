/*
 * Syncs birthdays from Facebook friends and phone contacts into ContactsDatabase and schedules a
 * single alarm for the nearest one. A sync fills the contacts list, Facebook first when it is
 * selected, and then the phone, chaining through callbacks. finishSynchronizing then either
 * discards the list or saves it, reschedules and shows a result dialog. The static rescheduling
 * methods are also called by AlarmReceiver and BootReciever. They sort stored contacts by next
 * occurrence and arm one alarm, which AlarmReceiver renews after it fires.
 */
package net.valtanor.facemeanimations.options;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.facebook.android.Facebook;
import com.zenberel.alerts.Icon;
import com.zenberel.alerts.MessageBox;
import com.zenberel.alerts.Messenger;
import com.zenberel.alerts.MyProgressDialog;
import com.zenberel.utils.FontsManager;
import com.zenberel.utils.Log;
import com.zenberel.utils.TimeInterval;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;

import net.valtanor.facemeanimations.BaseActivity;
import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.menu.MainMenuActivity;
import net.valtanor.facemeanimations.model.Contact;
import net.valtanor.facemeanimations.model.ContactsDatabase;
import net.valtanor.facemeanimations.model.FacebookManager;

public class BirthdaysActivity extends BaseActivity {

	private CheckBox phoneCheckbox;
	private CheckBox facebookCheckbox;
	/**
	 * Non-null only while a sync is running; it lets the Facebook callback decide whether a phone
	 * sync comes next.
	 */
	private EnumSet<Source> sources;
	/**
	 * Built up during a sync and cleared in finishSynchronizing on success or failure.
	 */
	private ArrayList<Contact> contacts;
	private Dialog dialog;
	
	public static enum Source {
		FACEBOOK,
		PHONE
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options_dialog);
		phoneCheckbox = (CheckBox)findViewById(R.id.phone);
		facebookCheckbox = (CheckBox)findViewById(R.id.facebook);
		phoneCheckbox.setTypeface(FontsManager.getDefaultTypeface());
		facebookCheckbox.setTypeface(FontsManager.getDefaultTypeface());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Lets AlarmReceiver show its birthday dialog over this screen while it is visible.
		MApplication.setCurrentActivity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MApplication.setCurrentActivity(null);
		// Dismisses the progress dialog so it is not left attached to a paused activity.
		hideDialog();
	}
	
	public void onBackButtonClicked(View v) {
		finish();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving and restoring the in-progress sources and contacts lets a sync keep going if the
		// activity is recreated before the callbacks finish.
		if (sources != null) {
			outState.putSerializable("sources", sources);
		}
		if (contacts != null) {
			outState.putSerializable("contacts", contacts);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("sources")) {
			sources = (EnumSet<Source>) savedInstanceState.getSerializable("sources");
		}
		if (savedInstanceState.containsKey("contacts")) {
			contacts = (ArrayList<Contact>) savedInstanceState.getSerializable("contacts");
		}
	}
	
	private void showDialog() {
		// Prevents a second progress dialog from stacking; hideDialog nulls the field so the next
		// sync can show a new one.
		if (dialog == null) {
			dialog = MyProgressDialog.show(this, null, R.string.please_wait);
		}
	}
	
	private void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	public void onSyncButtonClicked(View v) {
		// At least one checkbox must be ticked; otherwise a warning is shown and no state changes.
		if (facebookCheckbox.isChecked() || phoneCheckbox.isChecked()) {
			sources = EnumSet.noneOf(Source.class);
			if (facebookCheckbox.isChecked()) {
				sources.add(Source.FACEBOOK);
			}
			if (phoneCheckbox.isChecked()) {
				sources.add(Source.PHONE);
			}
			contacts = new ArrayList<Contact>();
			// Facebook goes first because its callback runs syncWithPhone when PHONE is also
			// selected, so both sources gather into the same list.
			if (sources.contains(Source.FACEBOOK)) {
				syncWithFacebook();
			} else {
				syncWithPhone();
			}
		} else {
			MessageBox.show(R.string.error, R.string.synch_notification_nothing_selected, Icon.WARNING);
		}
	}
	
	private void syncWithPhone() {
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String[] projection = new String[] {
			ContactsContract.CommonDataKinds.Event.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Event.CONTACT_ID,
			ContactsContract.CommonDataKinds.Event.START_DATE
		};
		// Picks rows from the contacts Data table whose MIME type is the event item type and whose
		// event type is birthday, so other events such as anniversaries are skipped.
		String where = ContactsContract.CommonDataKinds.Event.MIMETYPE + "= ? AND " +
				ContactsContract.CommonDataKinds.Event.TYPE + "=" +
				ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
		String[] selectionArgs = new String[] {
			ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
		};
		String sortOrder = null;
		try {
			Cursor c = managedQuery(uri, projection, where, selectionArgs, sortOrder);
			
			int bDayColumn = c.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);
			int nameColumn = c.getColumnIndex(ContactsContract.CommonDataKinds.Event.DISPLAY_NAME);
			while(c.moveToNext()) {
				String bDay = c.getString(bDayColumn);
				String name = c.getString(nameColumn);
				Log.d("New birthday from contacts: " + name + " " + bDay);
				// START_DATE is passed to Contact as the raw string stored by the contacts
				// provider.
				Contact contact = new Contact(name, bDay);
				contacts.add(contact);
			}
			finishSynchronizing(true);
		} catch(Exception e) {
			if (Log.LOG_ENABLED) {
				Log.e("Cannot synchronize with contacts");
				e.printStackTrace();
			}
			finishSynchronizing(false);
		}
	}
	
	private void syncWithFacebook() {
		final FacebookManager fb = FacebookManager.getInstance();
		if (!fb.isAuthorized() ) {
			// Authorization finishes in another activity; onActivityResult then calls this method
			// again.
			fb.requestAuthorization(BirthdaysActivity.this, null);
		} else {
			showDialog();
			fb.requestFriendsList(BirthdaysActivity.this, new FacebookManager.OnFriendsRequestListener() {
				
				@Override
				public void onFriendsRequestFailed() {
					finishSynchronizing(false);
				}
				
				@Override
				public void onFriendsRequestCancelled() {
					finishSynchronizing(false);
				}

				@Override
				public void onFriendsRecieved(List<FacebookManager.Friend> friends) {
					for (FacebookManager.Friend friend : friends) {
						// Friends with no birthday are logged and skipped, so only dated entries
						// reach the database.
						if (TextUtils.isEmpty(friend.getBirthday())) {
							Log.w("Facebook friend " + friend.getName() + " has no borthday");
						} else {
							Log.w("Recieved birthday " + friend.getBirthday() + " for facebook friend " + friend.getName());
							Contact contact = new Contact(friend);
							contacts.add(contact);
						}
					}
					// With both sources chosen, the phone sync finishes the process and adds its
					// entries after the Facebook ones.
					if (sources.contains(Source.PHONE)) {
						syncWithPhone();
					} else {
						finishSynchronizing(true);
					}
				}
			});
		}
	}

	private void finishSynchronizing(boolean success) {
		hideDialog();
		if (! success) {
			sources = null;
			contacts = null;
			MessageBox.show(R.string.error, R.string.synch_notification_failed, Icon.WARNING);
		} else {
			ContactsDatabase database = new ContactsDatabase(this);
			// The synced list replaces the stored contacts, and the alarm is rescheduled from that
			// new database content.
			database.replaceContacts(contacts);
			resheduleAlarms(this);
			
			sources = null;
			contacts = null;
			
			Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
			builder.setTitle(R.string.success);
			builder.setMessage(R.string.synch_notification_success);
			// Both OK and cancelling the dialog lead to the main menu, so every success ends on
			// the same screen.
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainMenuActivity.show(BirthdaysActivity.this);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					MainMenuActivity.show(BirthdaysActivity.this);
				}
			});
			builder.create().show();
		}
	}
	
	private static PendingIntent createIntent(Context context, Contact contact) {
		Intent i = new Intent(context, AlarmReceiver.class);
		// A null contact gives an intent with no extras, which resheduleAlarms uses only to cancel
		// whatever alarm is pending.
		if (contact != null) {
			i.putExtra(AlarmReceiver.INTENT_PARAM_NAME, contact.getName());
			i.putExtra(AlarmReceiver.INTENT_PARAM_BIRTHDAY_YEAR, contact.getBirthday().getYear());
			i.putExtra(AlarmReceiver.INTENT_PARAM_BIRTHDAY_MONTH, contact.getBirthday().getMonth());
			i.putExtra(AlarmReceiver.INTENT_PARAM_BIRTHDAY_DAY_OF_MONTH, contact.getBirthday().getDay());
		}
		PendingIntent pending = PendingIntent.getBroadcast(context, 
				AlarmReceiver.REQUEST_CODE_SHOW_BIRTHDAY,
				i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return pending;
	}
	
	private static boolean scheduleAlarm(Context context, Contact contact) {
		AlarmManager service = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		Calendar now = new GregorianCalendar();
		int currentYear = now.get(Calendar.YEAR);
		// The stored birthday is moved to this year at hour 9 and pushed one year ahead if that
		// time has already passed. For example, on 10 March a 5 May birthday fires on 5 May this
		// year, while a 1 February birthday fires next February.
		Calendar nextBirthday = contact.getBirthday().toDate();
		nextBirthday.set(Calendar.YEAR, currentYear);
		nextBirthday.set(Calendar.HOUR_OF_DAY, 9);
		if (nextBirthday.before(now)) {
			nextBirthday.add(Calendar.YEAR, 1);
		}
		// The delay is measured from now and added to System.currentTimeMillis(), so the alarm
		// fires at about the computed wall-clock time.
		long triggerAfter = nextBirthday.getTimeInMillis() - now.getTimeInMillis();
		
		// A non-positive delay returns false, and resheduleAlarms then moves on to the next
		// contact.
		if (triggerAfter > 0) {
			service.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + triggerAfter,
					createIntent(context, contact));
			
			if (Log.LOG_ENABLED) {
				long daysTillAlarm = triggerAfter / TimeInterval.DAY.duration;
				// For example, a delay of 2 days 5 hours gives daysTillAlarm 2, and the remainder
				// divided by an hour gives hoursTillAlarm 5.
				long hoursTillAlarm = (triggerAfter - daysTillAlarm * TimeInterval.DAY.duration) / TimeInterval.HOUR.duration;
				Log.i("Alarm scheduled for birthday " + contact.toString());
				Log.i("Alarm will trigger in " + daysTillAlarm + " days " + hoursTillAlarm + " hours");
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	public static void resheduleAlarms(Context context) {
		AlarmManager service = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		// Cancels the pending birthday alarm first, so an old alarm cannot survive if the database
		// no longer holds any contacts.
		service.cancel(createIntent(context, null));
		
		ContactsDatabase database = new ContactsDatabase(context);
		List<Contact> contacts = database.getAllContacts();
		if (contacts.size() > 0) {
			Comparator<Contact> comparator = new ContactsComparator();
			// Sorting by next occurrence puts the nearest birthday first, so the first contact
			// that schedules successfully is the soonest one.
			Collections.sort(contacts, comparator);
			if (Log.LOG_ENABLED) {
				Log.v("Next birthdays:");
				for (Contact contact : contacts) {
					Log.v(contact.toString());
				}
			}
			// Only the nearest upcoming birthday gets an alarm; the receiver reschedules the next one.
			// Contacts born on the same day follow each other here and are named in that one alarm.
			boolean sheduled = false;
			int i = 0;
			while (!sheduled && i < contacts.size()) {
				Contact contact = contacts.get(i);
				// Adjacent contacts with equal birthdays are merged into one Contact whose name
				// joins theirs with ", ". For example, Ann and Bob on the same date give "Ann,
				// Bob", and i moves past Bob.
				while (i + 1 < contacts.size() && contacts.get(i + 1).getBirthday().equals(contact.getBirthday())) {
					contact = new Contact(contact.getName() + ", " + contacts.get(++i).getName(), contact.getBirthday().toString());
				}
				sheduled = scheduleAlarm(context, contact);
				++i;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Facebook fb = FacebookManager.getInstance().getFacebook();
		fb.authorizeCallback(requestCode, resultCode, data);
		if (fb.isSessionValid()) {
			syncWithFacebook();
		} else {
			finishSynchronizing(false);
		}
	}

	/**
	 * Orders contacts by their next birthday occurrence at hour 9, using the same rule as
	 * scheduleAlarm.
	 */
	private static class ContactsComparator implements Comparator<Contact> {

		private Calendar now;
		
		public ContactsComparator() {
			// Fixed once so every comparison in a sort uses the same reference time and the
			// ordering stays consistent.
			now = new GregorianCalendar();
		}
		
		@Override
		public int compare(Contact lhs, Contact rhs) {
			int currentYear = now.get(Calendar.YEAR);
			
			Calendar lc = lhs.getBirthday().toDate();
			lc.set(Calendar.YEAR, currentYear);
			lc.set(Calendar.HOUR_OF_DAY, 9);
			if (lc.before(now)) {
				lc.add(Calendar.YEAR, 1);
			}
			
			Calendar rc = rhs.getBirthday().toDate();
			rc.set(Calendar.YEAR, currentYear);
			rc.set(Calendar.HOUR_OF_DAY, 9);
			if (rc.before(now)) {
				rc.add(Calendar.YEAR, 1);
			}
			
			return lc.getTime().compareTo(rc.getTime());
		}
		
	}
}
