/*
 * Checks how Birthday parses full dates and year-less month-day dates, that toString reads back to
 * the same fields for both, and that a friend's month/day/year string becomes the same date on a
 * Contact. A year-less date reads as year 0, so "--07-02" gives 0/7/2.
 */
package net.valtanor.facemeanimations.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BirthdayTest {
	@Test
	public void readsTheContactsAndStoredFormats() {
		assertDate(1985, 3, 14, new Birthday("1985-03-14"));
		assertDate(0, 7, 2, new Birthday("--07-02"));
		assertDate(1985, 3, 14, new Birthday(new Birthday(1985, 3, 14).toString()));
		assertDate(0, 7, 2, new Birthday(new Birthday(0, 7, 2).toString()));
		assertTrue(new Birthday("--07-02").isValidBirthday());
		assertFalse(new Birthday("July").isValidBirthday());

		// Calendar months start at zero, so month 3 must come out as Calendar.MARCH.
		Calendar date = new Birthday("1985-03-14").toDate();
		assertEquals(Calendar.MARCH, date.get(Calendar.MONTH));
		assertEquals(14, date.get(Calendar.DAY_OF_MONTH));
		assertEquals(1985, date.get(Calendar.YEAR));
	}

	@Test
	public void friendsMonthDayYearBecomesAContactsBirthday() {
		// "03/14/1990" is month/day/year, and the friend reports it as year/month/day without
		// leading zeros.
		FacebookManager.Friend friend = new FacebookManager.Friend("1", "Berg Anna", "03/14/1990");
		assertEquals("1990/3/14", friend.getBirthday());
		assertDate(1990, 3, 14, new Contact(friend).getBirthday());
	}

	private static void assertDate(int year, int month, int day, Birthday birthday) {
		// Joining the three fields into one string makes a failure show all of them at once.
		assertEquals(year + "/" + month + "/" + day, birthday.getYear() + "/" + birthday.getMonth() + "/" + birthday.getDay());
	}
}
