package com.adventnet.servicedesk.reports.utils;

import java.text.NumberFormat;

/**
 * Numbers in report cells (called by DefaultReportCustomizer's expressions): at most decimals
 * places and at least minPrecision of them (no more than decimals); null is 0.
 */
public class DoubleFormat {

	/**
	 * With grouping separators, as a cell shows it.
	 */
	public static String format(Number value, int decimals, int minPrecision) {
		return formatter(decimals, minPrecision, true).format(value == null ? 0 : value);
	}

	/**
	 * Without grouping separators.
	 */
	public static String formatD(Number value, int decimals, int minPrecision) {
		return formatter(decimals, minPrecision, false).format(value == null ? 0 : value);
	}

	private static NumberFormat formatter(int decimals, int minPrecision, boolean grouping) {
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(decimals);
		format.setMinimumFractionDigits(Math.min(minPrecision, decimals));
		format.setGroupingUsed(grouping);
		return format;
	}
}
