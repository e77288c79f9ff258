/*
 * Replaces the stored contacts twice. The null entry in the second list makes that replacement
 * fail, so Carl must not be stored and the first set must remain. The expected string lists names
 * and birthdays, with year-less dates printed as month/day.
 */
package net.valtanor.facemeanimations.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsDatabaseTest {
	@Test
	public void replacingRollsBackOnFailure() {
		ContactsDatabase database = new ContactsDatabase(RuntimeEnvironment.getApplication());
		database.replaceContacts(Arrays.asList(new Contact("Anna", "1990-03-14"), new Contact("Ben", "--07-02")));
		database.replaceContacts(Arrays.asList(new Contact("Carl", "--01-05"), null));

		List<Contact> stored = database.getAllContacts();
		assertEquals("[Anna, 1990/3/14, Ben, 7/2]", stored.toString());
	}
}
