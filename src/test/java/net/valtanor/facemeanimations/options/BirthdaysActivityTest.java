/*
 * Tests birthday sync from the birthdays screen and the alarm it schedules. A test content
 * provider keeps the phone's contact Data rows in an in-memory SQLite table, so the activity's
 * query selection really filters them. Before each test, birthday, anniversary and phone rows are
 * seeded relative to today. The tests press the source toggles and the sync button, read the
 * stored contacts back through ContactsDatabase, and inspect the alarm through the shadow alarm
 * manager: which contact and day it carries, when it fires, and how it moves to next year.
 */
package net.valtanor.facemeanimations.options;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.valtanor.facemeanimations.HostSupport;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.menu.MainMenuActivity;
import net.valtanor.facemeanimations.model.Contact;
import net.valtanor.facemeanimations.model.ContactsDatabase;
import net.valtanor.facemeanimations.model.FacebookManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BirthdaysActivityTest {
	/** The phone's contacts provider: its Data table in SQLite, so the activity's selection really filters. */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * Static so that add, called from the test's setup, reaches the table that onCreate
		 * created when Robolectric set the provider up.
		 */
		static SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path opens an in-memory database, so each provider set up starts with an
			// empty table.
			db = SQLiteDatabase.create(null);
			// The columns are untyped, so SQLite stores any value; their names match the contacts
			// Data columns the activity selects on.
			db.execSQL("CREATE TABLE data(display_name, contact_id, mimetype, data1, data2)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Projection, selection, arguments and order go straight to SQLite, so a filter on
			// mimetype or event type drops rows as a real provider would; the uri is ignored, so
			// every contacts uri reads this one table.
			return db.query("data", projection, selection, args, null, null, order);
		}

		static void add(String name, String mimetype, String data1, int data2) {
			// Every row gets contact_id 1; data1 holds the event date or phone number and data2
			// its type.
			db.execSQL("INSERT INTO data VALUES(?, 1, ?, ?, ?)", new Object[] { name, mimetype, data1, data2 });
		}

		/**
		 * The provider only answers queries; these return null or 0 and change nothing.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final LocalDate today = LocalDate.now();

	@Before
	public void phone() {
		// Registers the provider under the contacts authority so that the app's contacts queries
		// reach this table; it must come before the rows are added, because setup runs onCreate,
		// which makes the table.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		// Rows: a birthday with a year 10 days ahead, a year-less birthday 20 days ahead, an
		// anniversary 2 days ahead and a phone number; the anniversary is the nearest date, so
		// only a filter on type keeps it from winning the alarm.
		PhoneContacts.add("Carl", Event.CONTENT_ITEM_TYPE, "1980-" + monthDay(today.plusDays(10), "-"), Event.TYPE_BIRTHDAY);
		PhoneContacts.add("Dora", Event.CONTENT_ITEM_TYPE, "--" + monthDay(today.plusDays(20), "-"), Event.TYPE_BIRTHDAY);
		PhoneContacts.add("Erik", Event.CONTENT_ITEM_TYPE, "2005-" + monthDay(today.plusDays(2), "-"), Event.TYPE_ANNIVERSARY);
		PhoneContacts.add("Fay", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "555-0100", 3);
	}

	@Test
	public void phoneSyncStoresBirthdaysAndSetsAlarmForNearest() {
		// The test presses the real buttons, so the checks run through the activity's own click
		// handlers.
		BirthdaysActivity activity = Robolectric.buildActivity(BirthdaysActivity.class).setup().get();
		activity.findViewById(R.id.synch_btn).performClick();
		// With no source toggled, sync only shows the nothing-selected message.
		assertEquals(context.getString(R.string.synch_notification_nothing_selected), message());

		activity.findViewById(R.id.phone).performClick();
		activity.findViewById(R.id.synch_btn).performClick();
		assertEquals(context.getString(R.string.synch_notification_success), message());
		// Stored contacts print as name then year/month/day without zero padding, or month/day
		// alone when the date had no year; the anniversary and phone rows are absent.
		assertEquals(Arrays.asList("Carl, 1980/" + monthDay(today.plusDays(10), "/"), "Dora, " + monthDay(today.plusDays(20), "/")), stored());

		// The alarm is for the birthday 10 days ahead, at 9:00 local time that day; the 2000 ms
		// delta tolerates small clock differences.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(nineOn(today.plusDays(10)), alarm.triggerAtTime, 2000);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// The alarm's pending intent targets AlarmReceiver and carries the name and the day of
		// month as extras.
		assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals("Carl", fired.getStringExtra(AlarmReceiver.INTENT_PARAM_NAME));
		assertEquals(today.plusDays(10).getDayOfMonth(), fired.getIntExtra(AlarmReceiver.INTENT_PARAM_BIRTHDAY_DAY_OF_MONTH, 0));

		// Closing the success dialog with its positive button leads to the main menu.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals(MainMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void facebookSyncSignsInThenAddsPhone() {
		// Starting from one stored contact and no FacebookManager authorization makes the sync
		// need a sign-in first, and lets a failed sync show whether old contacts are kept.
		new ContactsDatabase(context).replaceContacts(Arrays.asList(new Contact("Old", "1970-01-01")));
		FacebookManager.getInstance().dropAuthorization();
		BirthdaysActivity activity = Robolectric.buildActivity(BirthdaysActivity.class).setup().get();
		activity.findViewById(R.id.facebook).performClick();
		activity.findViewById(R.id.phone).performClick();

		// A refused sign-in fails the sync and keeps what was stored.
		activity.findViewById(R.id.synch_btn).performClick();
		// Answering the started sign-in activity with RESULT_CANCELED is the refusal.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(context.getString(R.string.synch_notification_failed), message());
		assertEquals(Arrays.asList("Old, 1970/1/1"), stored());

		activity.findViewById(R.id.synch_btn).performClick();
		// The second press starts the sign-in again, and it targets an external app's package.
		Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.katana", signIn.getComponent().getPackageName());
		// The result carries an access token and an expires_in of 3600 as strings; the fetch that
		// follows runs in the background, hence the wait for the success text.
		shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "token").putExtra("expires_in", "3600"));
		HostSupport.waitFor(() -> context.getString(R.string.synch_notification_success).equals(message()));
		// Remote contacts are stored first and phone birthdays after them, and the old contact is
		// gone, so a successful sync replaces what was stored.
		assertEquals(Arrays.asList("Berg Anna, 1990/3/14", "Moss Clara, 1984/11/2", "Nash, 1975/5/20",
				"Carl, 1980/" + monthDay(today.plusDays(10), "/"), "Dora, " + monthDay(today.plusDays(20), "/")), stored());
	}

	@Test
	public void alarmGoesToNextOccurrenceAcrossYearEnd() {
		ContactsDatabase database = new ContactsDatabase(context);
		// Yesterday's date, so this year's birthday has passed and its next occurrence is a year
		// away.
		String passed = "1980-" + monthDay(today.minusDays(1), "-");
		database.replaceContacts(Arrays.asList(new Contact("Passed", passed), new Contact("Soon", "--" + monthDay(today.plusDays(1), "-"))));
		BirthdaysActivity.resheduleAlarms(context);
		// With a birthday tomorrow also stored, the alarm goes to it and not to the passed one.
		assertEquals("Soon", shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getStringExtra(AlarmReceiver.INTENT_PARAM_NAME));

		database.replaceContacts(Arrays.asList(new Contact("Passed", passed)));
		BirthdaysActivity.resheduleAlarms(context);
		assertEquals(1, alarms().getScheduledAlarms().size());
		// With only the passed birthday left, the alarm falls on yesterday's date one year on, at
		// 9:00.
		assertEquals(nineOn(today.minusDays(1).plusYears(1)), alarms().getNextScheduledAlarm().triggerAtTime, 2000);

		// Two contacts born on the same day share the one alarm.
		String soon = "--" + monthDay(today.plusDays(1), "-");
		// A year-less and a full birthday on the same day: the single alarm names both, joined by
		// a comma and a space in stored order.
		database.replaceContacts(Arrays.asList(new Contact("Anna", soon), new Contact("Ben", "1990-" + monthDay(today.plusDays(1), "-"))));
		BirthdaysActivity.resheduleAlarms(context);
		Intent alarm = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("Anna, Ben", alarm.getStringExtra(AlarmReceiver.INTENT_PARAM_NAME));
		assertEquals(today.plusDays(1).getDayOfMonth(), alarm.getIntExtra(AlarmReceiver.INTENT_PARAM_BIRTHDAY_DAY_OF_MONTH, 0));
	}

	private static String monthDay(LocalDate date, String separator) {
		// With "/" this gives unpadded month/day as stored contacts print it, for example 3/7;
		// with any other separator it gives zero-padded 03-07 as the contact rows hold dates.
		return "/".equals(separator) ? date.getMonthValue() + "/" + date.getDayOfMonth()
				: String.format("%02d-%02d", date.getMonthValue(), date.getDayOfMonth());
	}

	private static long nineOn(LocalDate date) {
		// 9:00 on that date in the device's default zone, as epoch milliseconds, which is when the
		// alarms are expected.
		return date.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	private List<String> stored() {
		List<String> names = new ArrayList<String>();
		// A new ContactsDatabase is used on each call, so it reads whatever the activity last
		// wrote.
		for (Contact contact : new ContactsDatabase(context).getAllContacts()) {
			names.add(contact.toString());
		}
		return names;
	}

	private static String message() {
		// Null when no dialog has been shown; otherwise the message text of the latest dialog, so
		// each check sees only the most recent notice.
		return ShadowDialog.getLatestDialog() == null ? null
				: String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageView)).getText());
	}
}
