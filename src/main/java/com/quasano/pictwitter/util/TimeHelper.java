/*
 * Turns server times, read as GMT in SERVER_FORMAT, into local strings and relative "ago" texts,
 * and compares two of them. Every server-time method goes through parseServerTime, which yields
 * null for null or unreadable text; each caller then returns null, 0 or its input unchanged. The
 * day-label methods work instead on local "yyyy-MM-dd" days read by parseDay, and take their words
 * from WEEKDAYS and MONTHS.
 */
package com.quasano.pictwitter.util;

import android.content.Context;

import com.quasano.pictwitter.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Times from the server are "yyyy-MM-dd HH:mm:ss" in GMT; these helpers turn them into local
 * times and into the short texts the screens show.
 */
public class TimeHelper {
	private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Ordered Sunday first, so Calendar.DAY_OF_WEEK (1 for Sunday to 7 for Saturday) minus one
	 * indexes it; MONTHS follows Calendar.MONTH, which is 0 for January.
	 */
	private static final int[] WEEKDAYS = { R.string.sunday, R.string.monday, R.string.tuesday,
			R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday };
	private static final int[] MONTHS = { R.string.january, R.string.february, R.string.march,
			R.string.april, R.string.may, R.string.june, R.string.july, R.string.august,
			R.string.september, R.string.october, R.string.november, R.string.december };

	public static long getCurrentTimeStamp() {
		return System.currentTimeMillis();
	}

	//a server time as a Date, or null when it can't be read
	private static Date parseServerTime(String serverTime) {
		if (serverTime == null)
			return null;
		// A fresh formatter on each call, since SimpleDateFormat is not thread-safe; the GMT zone
		// makes the parsed Date the right instant.
		SimpleDateFormat df = new SimpleDateFormat(SERVER_FORMAT);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return df.parse(serverTime);
		} catch (ParseException e) {
			return null;
		}
	}

	//how long ago a server time was, e.g. "5 minutes ago"; null when there is no time
	public static String getPreviosTimeFormat(String serverTime, Context context) {
		Date date = parseServerTime(serverTime);
		if (date == null)
			return null;
		// Whole minutes elapsed, at least 1, so a time under a minute old or in the future still
		// reads as 1 minute.
		long minutes = Math.max(1, (System.currentTimeMillis() - date.getTime()) / 60000);
		long value;
		int unit;
		// Each unit ends where the next begins and its value is floored: 90 minutes gives 1 hour,
		// 14400 minutes (10 days) gives 1 week, and months and years count as 30 and 365 days.
		if (minutes < 60) {
			value = minutes;
			unit = R.string.minutes;
		} else if (minutes < 60 * 24) {
			value = minutes / 60;
			unit = R.string.hours;
		} else if (minutes < 60 * 24 * 7) {
			value = minutes / (60 * 24);
			unit = R.string.days;
		} else if (minutes < 60 * 24 * 30) {
			value = minutes / (60 * 24 * 7);
			unit = R.string.weeks;
		} else if (minutes < 60 * 24 * 365) {
			value = minutes / (60 * 24 * 30);
			unit = R.string.months;
		} else {
			value = minutes / (60 * 24 * 365);
			unit = R.string.years;
		}
		// The parts are joined with nothing between them, so any spacing has to come from the
		// string resources.
		return context.getString(R.string.ago_prefix) + value + context.getString(unit) + context.getString(R.string.ago);
	}

	//-1 when the first server time is earlier than the second, 1 when later, 0 when equal or unreadable
	public static int compareSqlTime(String time1, String time2) {
		Date d1 = parseServerTime(time1);
		Date d2 = parseServerTime(time2);
		if (d1 == null || d2 == null)
			return 0;
		return d1.compareTo(d2) < 0 ? -1 : (d1.compareTo(d2) > 0 ? 1 : 0);
	}

	//a server time in the local time zone, same format
	public static String toLoacalTime(String serverTime) {
		Date date = parseServerTime(serverTime);
		if (date == null)
			return serverTime;
		// This formatter has no zone set and so uses the device's default; a GMT time of 10:00:00
		// prints as 18:00:00 in a GMT+8 zone.
		return new SimpleDateFormat(SERVER_FORMAT).format(date);
	}

	//the "yyyy-MM-dd" day of a local time
	public static String getDate(String localTime) {
		// Relies on the day being the first ten characters; null or shorter text comes back
		// unchanged.
		if (localTime == null || localTime.length() < 10)
			return localTime;
		return localTime.substring(0, 10);
	}

	//a server time as a short local date and time
	public static String getFormatString(String serverTime) {
		Date date = parseServerTime(serverTime);
		if (date == null)
			return serverTime;
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	private static Calendar parseDay(String date) {
		try {
			Calendar c = Calendar.getInstance();
			// DateFormat.parse reads from the start and may ignore trailing text, so a full local
			// time also yields its day, held as local midnight; null or bad input throws and ends
			// as null.
			c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
			return c;
		} catch (Exception e) {
			return null;
		}
	}

	//a local day as "today", "yesterday"... or as month and day
	public static String getProfileDisplayDate(String date, Context context) {
		Calendar day = parseDay(date);
		if (day == null)
			return date;
		// Formatting now and parsing it back gives today's local midnight, on the same footing as
		// day.
		Calendar today = parseDay(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		// Adding half a day before dividing rounds to the nearest whole day, so a 23- or 25-hour
		// day across a daylight-saving change still counts as 1; 47 hours apart gives (47+12)/24 =
		// 2.
		long days = (today.getTimeInMillis() - day.getTimeInMillis() + 12 * 3600000L) / (24 * 3600000L);
		if (days == 0)
			return context.getString(R.string.today);
		if (days == 1)
			return context.getString(R.string.yesterday);
		if (days == 2)
			return context.getString(R.string.two_day_ago);
		if (days == 3)
			return context.getString(R.string.three_day_ago);
		// Four or more days back, or any future day, falls through to month and day; the year is
		// appended only when it differs from the current one.
		String text = context.getString(MONTHS[day.get(Calendar.MONTH)]) + " " + day.get(Calendar.DAY_OF_MONTH);
		if (day.get(Calendar.YEAR) != today.get(Calendar.YEAR))
			text += ", " + day.get(Calendar.YEAR);
		return text;
	}

	//the weekday of a local "yyyy-MM-dd" day
	public static String getDisplayWeekday(String date, Context context) {
		Calendar day = parseDay(date);
		if (day == null)
			return "";
		return context.getString(WEEKDAYS[day.get(Calendar.DAY_OF_WEEK) - 1]);
	}
}
