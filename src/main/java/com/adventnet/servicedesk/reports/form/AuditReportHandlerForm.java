/*
 * Struts form bean for the audit report pages: plain getters and setters with no validation or
 * reset. Struts fills it from the request parameters of the same names. Its fields match the
 * report properties that AuditReportUtil keeps under the same names: the summary report, the date
 * filter column and the date filter settings.
 */
package com.adventnet.servicedesk.reports.form;

import org.apache.struts.action.ActionForm;

/**
 * The fields of the audit report pages: the report, its summary report (historyReport) and its
 * date filter (a predefined period or a range of dates on one date column).
 */
public class AuditReportHandlerForm extends ActionForm {

	/**
	 * In AuditReportUtil, preDateFilterType "predefined" selects the named period in
	 * dateFilterType; any other value selects the days preFromDate to preToDate, each written as
	 * yyyy-MM-dd.
	 */
	private String reportType, reportTitle, reportName, preDateFilterType, dateFilterType, preFromDate, preToDate;
	/**
	 * These may be null when no value is given; AuditReportUtil reads a null or 0 historyReport as
	 * all changes and a null or 0 dateFilterColumn as no date range.
	 */
	private Long moduleID, historyReport, dateFilterColumn;

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public String getReportTitle() {
		return reportTitle;
	}

	public void setReportTitle(String reportTitle) {
		this.reportTitle = reportTitle;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getPreDateFilterType() {
		return preDateFilterType;
	}

	public void setPreDateFilterType(String preDateFilterType) {
		this.preDateFilterType = preDateFilterType;
	}

	public String getDateFilterType() {
		return dateFilterType;
	}

	public void setDateFilterType(String dateFilterType) {
		this.dateFilterType = dateFilterType;
	}

	public String getPreFromDate() {
		return preFromDate;
	}

	public void setPreFromDate(String preFromDate) {
		this.preFromDate = preFromDate;
	}

	public String getPreToDate() {
		return preToDate;
	}

	public void setPreToDate(String preToDate) {
		this.preToDate = preToDate;
	}

	public Long getModuleID() {
		return moduleID;
	}

	public void setModuleID(Long moduleID) {
		this.moduleID = moduleID;
	}

	public Long getHistoryReport() {
		return historyReport;
	}

	public void setHistoryReport(Long historyReport) {
		this.historyReport = historyReport;
	}

	public Long getDateFilterColumn() {
		return dateFilterColumn;
	}

	public void setDateFilterColumn(Long dateFilterColumn) {
		this.dateFilterColumn = dateFilterColumn;
	}
}
