/*
 * Checks that a boot-completed broadcast makes the app schedule the birthday alarm again from the
 * stored contacts. One contact is stored, the broadcast is sent and the main looper is idled so
 * that the receiver runs, and the pending alarm's intent must then carry that contact's name.
 */
package net.valtanor.facemeanimations.options;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import net.valtanor.facemeanimations.model.Contact;
import net.valtanor.facemeanimations.model.ContactsDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootRecieverTest {
	@Test
	public void bootSetsTheAlarmAgain() {
		Application context = RuntimeEnvironment.getApplication();
		new ContactsDatabase(context).replaceContacts(Arrays.asList(new Contact("Anna", "1990-03-14")));
		// sendBroadcast only queues delivery; the idle below runs the receiver on the main looper.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The date is fixed here, so only the name is checked, not the firing time, which depends
		// on today.
		Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("Anna", fired.getStringExtra(AlarmReceiver.INTENT_PARAM_NAME));
	}
}
