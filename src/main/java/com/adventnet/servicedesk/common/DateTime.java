package com.adventnet.servicedesk.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as text in a pattern and as milliseconds, in the server's time zone.
 */
public class DateTime {

	public static long dateInLong(String date, String format) throws ParseException {
		return new SimpleDateFormat(format).parse(date).getTime();
	}

	public static String longdateToString(long date, String format) {
		return new SimpleDateFormat(format).format(new Date(date));
	}
}
