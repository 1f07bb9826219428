package com.adventnet.servicedesk.reports.utils;

/**
 * A column of a SQL query report.
 */
public class ColumnData {
	public int COLUMN_INDEX;
	public String DISPLAY_NAME;
	public String DATA_TYPE;
}
