/*
 * Checks what happens when a birthday alarm fires. With an activity in front, the receiver shows a
 * dialog whose button opens the catalog. With no current activity, it posts a notification whose
 * intent opens the catalog. Before each test two contacts are stored with birthdays 5 and 100 days
 * ahead and alarms are rescheduled, so the pending alarm belongs to the nearer one; fire sends
 * that alarm, runs the main looper, and checks that a next alarm is set.
 */
package net.valtanor.facemeanimations.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.Arrays;

import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.catalog.CatalogActivity;
import net.valtanor.facemeanimations.model.Contact;
import net.valtanor.facemeanimations.model.ContactsDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * The expected text is the two birthday strings around the nearer contact's name, with a space
	 * on each side, so it assumes the alarm names only that contact.
	 */
	private final String message = context.getString(R.string.birthday_notification1) + " Anna "
			+ context.getString(R.string.birthday_notification2);
	private ShadowAlarmManager alarms;

	@Before
	public void birthdays() {
		// Replacing the stored contacts keeps earlier data out; 5 versus 100 days decides which
		// birthday the first alarm is for.
		new ContactsDatabase(context).replaceContacts(Arrays.asList(new Contact("Anna", soon(5)), new Contact("Ben", soon(100))));
		BirthdaysActivity.resheduleAlarms(context);
		// Fetched after rescheduling, but the shadow reflects alarms whenever they are set, so
		// fire sees the receiver's later alarm too.
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void inFrontAlertOpensCatalog() throws Exception {
		// The activity is built before firing so that it is the current activity when the receiver
		// runs, which leads to the dialog path.
		BirthdaysActivity activity = Robolectric.buildActivity(BirthdaysActivity.class).setup().get();
		fire();
		TextView shown = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageView);
		assertEquals(message, shown.getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		// The catalog is started from the activity that was in front.
		assertEquals(CatalogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void inBackgroundNotificationOpensCatalog() throws Exception {
		// Clearing the current activity is what sends the receiver down the notification path.
		MApplication.setCurrentActivity(null);
		fire();
		Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(message, shadowOf(notification).getContentText().toString());
		// Sending the content intent as the system would must start the catalog from the
		// application context.
		notification.contentIntent.send();
		assertEquals(CatalogActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Builds a year-less date string with no zero padding, for example "--3-7" for 7 March.
	 */
	private static String soon(int days) {
		LocalDate date = LocalDate.now().plusDays(days);
		return "--" + date.getMonthValue() + "-" + date.getDayOfMonth();
	}

	/** Fires the pending alarm as the system would; the receiver then sets the next one. */
	private void fire() throws Exception {
		// getNextScheduledAlarm also removes the alarm from the shadow's list, so the zero count
		// below shows nothing else was pending.
		alarms.getNextScheduledAlarm().operation.send();
		assertEquals(0, alarms.getScheduledAlarms().size());
		// The broadcast is delivered on the main looper; idling it runs the receiver, which sets
		// the next alarm that peek then finds without removing it.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(alarms.peekNextScheduledAlarm());
	}
}
