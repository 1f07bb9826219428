package com.adventnet.servicedesk.reports.utils;

/**
 * Does the report engine's part for TimeFormat.format: prints each duration given (milliseconds)
 * in the stored time-spent format, which the report settings page sets.
 */
public class TimeFormatExample {

	public static void main(String[] args) {
		for (String duration : args) {
			System.out.println(duration + " ms: " + TimeFormat.format(Long.valueOf(duration)));
		}
	}
}
