/*
 * Holds a day, month and optional year, where 0 means the year is unknown, parsed from contact or
 * Facebook text. It turns that date back into "y/m/d" or "m/d" text and into a midnight Calendar.
 * The string constructor tries a dash form first, then slash forms, and any parse failure sets all
 * three fields to 0, which isValidBirthday rejects. Equality and hash use only day and month, so
 * the same date in different years compares equal.
 */
package net.valtanor.facemeanimations.model;

import com.zenberel.utils.Log;
import com.zenberel.utils.ParseUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Birthday implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Matches "yyyy-mm-dd" or "-mm-dd", with groups 2, 3 and 4 as year, month and day; find()
	 * accepts the match anywhere in the text.
	 */
	private static Pattern contactsPattern = Pattern.compile("(-|(\\d+))-(\\d+)-(\\d+)");

    private final int day;
    private final int month;
    private final int year;

    public Birthday(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public Birthday(String birthday) {
        // parse in yyyy-mm-dd format
        int year = 0, month = 0, day = 0;
        final Matcher m = contactsPattern.matcher(birthday);
        if (m.find()) {
            year = ParseUtils.objToInt(m.group(2)); month = ParseUtils.objToInt(m.group(3)); day = ParseUtils.objToInt(m.group(4));
        } else {
            try {
                // Try to parse in yyyy/mm/dd or mm/dd format
                final String[] parts = birthday.split("/");
                // Three parts are read as year/month/day and anything else as month/day with year
                // 0. A text with no '/' has one part, so parts[1] throws and the catch zeroes
                // every field.
                if (parts.length == 3) {
                    year = Integer.parseInt(parts[0]); month = Integer.parseInt(parts[1]); day = Integer.parseInt(parts[2]);
                } else {
                    year = 0; month = Integer.parseInt(parts[0]); day = Integer.parseInt(parts[1]);
                }
            } catch (Exception e) {
                if (Log.LOG_ENABLED) {
                    Log.e("Cannot parse birthday " + birthday);
                    e.printStackTrace();
                }

                year = month = day = 0;
            }
        }
        this.year = year; this.month = month; this.day = day;
    }

    /**
     * Year 0 is allowed, since a birthday may come without a year.
     */
    public boolean isValidBirthday() {
        return month != 0 && day != 0;
    }

    @Override
    /**
     * Возвращает string в формате yyyy/mm/dd или mm/dd
     */
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // There is no zero padding: Birthday(0, 3, 7) gives "3/7" and Birthday(1990, 3, 7) gives
        // "1990/3/7", and the string constructor reads both back.
        if (year != 0) {
            builder.append(year); builder.append('/');
        }
        builder.append(month); builder.append('/');
        builder.append(day);
        return builder.toString();
    }

    public Calendar toDate() {
        // The calendar starts at the current time, so year 0 keeps the current year; Calendar
        // months are 0-based, hence month - 1.
        Calendar cal = new GregorianCalendar();
        if (year != 0) {
            cal.set(Calendar.YEAR, year);
        }
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DATE, day);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + day;
        result = prime * result + month;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Birthday))
            return false;
        Birthday other = (Birthday) obj;
        if (day != other.day)
            return false;
        if (month != other.month)
            return false;
        return true;
    }
}
