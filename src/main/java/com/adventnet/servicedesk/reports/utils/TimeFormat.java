/*
 * Converts millisecond values into display strings and time-zone-shifted Dates for reports. format
 * renders a duration as HH:MM:SS, or with a leading day field when the report configuration asks
 * for it. Each Date getter hands its work to getYearMonthDayTime, which moves the instant into the
 * current user's zone. Each matching String overload formats that Date with the caller's pattern,
 * or returns the replacement text for null or non-positive input.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeFormat {
	
	private static Logger logger = Logger.getLogger(TimeFormat.class.getName()); 
	
	/**
	 * For 93,784,000 ms: seconds=93784, hrs=26, mins=3, sec=4, giving "26:03:04"; in days mode
	 * ds=1 and hrs=2, giving "01:02:03:04".
	 */
	public static String format(Long l){
		    Calendar cal = Calendar.getInstance();
		    if(l != null)
		    {
		    	cal.setTimeInMillis(l);
		    	cal.clear(Calendar.MILLISECOND);
		    	l  = cal.getTimeInMillis();
		    }
	      	// If the configuration lookup throws, the default is kept; any other value, a null
	      	// from the lookup included, turns on the days field.
	      	String formatType = "HH:MM:SS";
			try
	        {
				formatType = ReportDataUtil.getInstance().getReportConfigParamValue("TimeSpent_Format", "Format_Type");
	        }
			catch(Exception ex)
	        {
				logger.log(Level.INFO, "Error in getting formattype"+ex.getMessage());
	        }
			boolean formatWithDays = "HH:MM:SS".equals(formatType)?false:true;
	        if(l == null){
	        	// Null input gives zeros in the same shape as the chosen format.
	        	String emptyTime = "00:00:00";
					if(formatWithDays)
					{
						emptyTime += ":00";
					}
	            return emptyTime;
	        }
	        long ms = l.longValue();
	        long seconds = ms/1000;
	        long mins = (seconds%3600)/60;
	        long hrs = seconds/3600;
	        String days = "";
	        if(formatWithDays)
	        {
	        	long ds =  hrs/24;
	        	hrs = hrs%24;
	        	days = (ds < 10 ? "0"+ds : String.valueOf(ds)) + ":";
	        }
	            seconds = seconds%60;

	        // Only values below 10 get a leading zero; hours without days can go past 99 and print
	        // wider.
	        String hours = hrs<10? "0"+hrs : String.valueOf(hrs);
	        String minutes = mins<10? "0"+mins : String.valueOf(mins);
	        String sec = seconds<10? "0"+seconds : String.valueOf(seconds);

	        return ( days + hours + ":" + minutes + ":" + sec );
	}
	
	public static Date getYear(Long longDate){
		return getYearMonthDayTime(longDate);
	}
	
	/**
	 * Null, zero or negative input returns replaceNullValueAs unchanged; day and month names use
	 * Locale.US.
	 */
	public static String getYear(Long longDate, String format, String replaceNullValueAs){
		String dateFormat = replaceNullValueAs;
		if(longDate != null && longDate > 0){
			Date date = getYear(longDate);
			dateFormat = new SimpleDateFormat(format, Locale.US).format(date);
		}
		return dateFormat;
	}
	
	public static Date getMonth(Long longDate){
		return getYearMonthDayTime(longDate);
	}
	
	public static String getMonth(Long longDate, String format, String replaceNullValueAs){
		String dateFormat = replaceNullValueAs;
		if(longDate != null && longDate > 0){
			Date date = getMonth(longDate);
			dateFormat = new SimpleDateFormat(format, Locale.US).format(date);
		}
		return dateFormat;
	}
	
	public static Date getYearMonth(Long longDate){
		return getYearMonthDayTime(longDate);
	}
	
	public static String getYearMonth(Long longDate, String format, String replaceNullValueAs){
		String dateFormat = replaceNullValueAs;
		if(longDate != null && longDate > 0){
			Date date = getYearMonth(longDate);
			dateFormat = new SimpleDateFormat(format, Locale.US).format(date);
		}
		return dateFormat;
	}
	
	public static Date getYearMonthDay(Long longDate){
		return getYearMonthDayTime(longDate);
	}
	
	public static String getYearMonthDay(Long longDate, String format, String replaceNullValueAs){
		String dateFormat = replaceNullValueAs;
		if(longDate != null && longDate > 0){
			Date date = getYearMonthDay(longDate);
			dateFormat = new SimpleDateFormat(format, Locale.US).format(date);
		}
		return dateFormat;
	}
	
	/**
	 * longDate must not be null, since it is unboxed on the first line. The instant is formatted
	 * in the user's zone and parsed back in the JVM zone, so the Date's local fields read as the
	 * user's wall-clock time. Only what the default SimpleDateFormat pattern prints survives the
	 * round trip, and on any exception the unshifted Date is returned.
	 */
	public static Date getYearMonthDayTime(Long longDate){
		Date date = new Date(longDate.longValue());
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
			TimeZone tz = TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId()));
			simpleDateFormat.setTimeZone(tz);
			date = new SimpleDateFormat().parse(simpleDateFormat.format(new Date(longDate.longValue())));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
	
	public static String getYearMonthDayTime(Long longDate, String format, String replaceNullValueAs){
		String dateFormat = replaceNullValueAs;
		if(longDate != null && longDate > 0){
			Date date = getYearMonthDayTime(longDate);
			// Unlike its sibling overloads, this uses the default locale rather than Locale.US.
			dateFormat = new SimpleDateFormat(format).format(date);
		}
		return dateFormat;
	}
	
	public static Date getDay(Long longDate){
		return getYearMonthDayTime(longDate);
	}
	
	public static String getDay(Long longDate, String format, String replaceNullValueAs){
		String dateFormat = replaceNullValueAs;
		if(longDate != null && longDate > 0){
			Date date = getDay(longDate);
			dateFormat = new SimpleDateFormat(format, Locale.US).format(date);
		}
		return dateFormat;
	}
	
	public static Date getTime(Long longDate){
		return getYearMonthDayTime(longDate);
	}
	
	public static String getTime(Long longDate, String format, String replaceNullValueAs){
		String dateFormat = replaceNullValueAs;
		if(longDate != null && longDate > 0){
			Date date = getTime(longDate);
			dateFormat = new SimpleDateFormat(format, Locale.US).format(date);
		}
		return dateFormat;
	}
	
	/**
	 * Formats in the JVM default zone and locale with no user shift; values of zero or less give
	 * "NA".
	 */
	public static String getYearMonthDayTime(long longDate){
		String year = "NA";
		if(longDate > 0){
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm");
			return sdf.format(new Date(longDate));
		}
		
		return year;
	}

	 /*
	  * This function used to return the date in format as required
	  */
	public static String getStandardDateFormat(long longDate,String format){
		String year = "NA";
		if(longDate > 0){
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			return sdf.format(new Date(longDate));
			
		}
		
		return year;
	
	}
	// First day of the week containing the given date, not earlier than the first of its month
	public static Date getWeek(Long longDate){
	   Calendar calendar = Calendar.getInstance();
	    calendar.setTime(new Date(longDate.longValue()));
		int year = calendar.get(Calendar.YEAR);
	    int month = calendar.get(Calendar.MONTH);
	    int date = calendar.get(Calendar.DATE);
	    int week = calendar.get(Calendar.WEEK_OF_MONTH);
	    int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
	    calendar.clear();
	    calendar.set(Calendar.YEAR, year);
	    calendar.set(Calendar.MONTH, month);
	    calendar.set(Calendar.WEEK_OF_MONTH, week);
	    if(date < day_of_week)
	    {
	        calendar.set(Calendar.DATE, 1);
	    } else
	    {
	        calendar.set(Calendar.DATE, date - day_of_week + 1);
	    }
	    return calendar.getTime();
	}
}
