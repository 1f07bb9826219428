/*
 * An exception that carries a numeric error code, with constants for report failures such as a
 * report already running, limits being reached, a timeout or an empty result.
 */
package com.adventnet.servicedesk.reports.utils;

public class ReportException extends Exception {
	/**
	 * Boxed, so null is allowed; callers pass one of the 7000x constants below to tell failure
	 * kinds apart.
	 */
	Long errorCode;
	public static final long ERRORCODE_REPORT_ALREADY_RUNNING = 70001;
	public static final long ERRORCODE_MAX_GENERAL_REPORT_LIMIT_REACHED = 70002;
	public static final long ERRORCODE_MAX_DESC_REPORT_LIMIT_REACHED = 70003;
	public static final long ERRORCODE_REPORT_TIMEDOUT = 70004;
	public static final long ERRORCODE_REPORT_SUMMARIZATION_FIELD_STRING = 70005;
	public static final long ERRORCODE_EMPTY_REPORT = 70006;
	public static final long ERRORCODE_MAX_DOC_COLUMN = 70007;
	
	public ReportException(String msg, Long errorCode) {
		super(msg);
		this.errorCode = errorCode;
	}
	
	public Long getErrorCode() {
		return errorCode;
	}
}
