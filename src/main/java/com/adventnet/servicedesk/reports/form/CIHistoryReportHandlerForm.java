package com.adventnet.servicedesk.reports.form;

/**
 * The fields of the CI history report pages: those of the audit report pages (the filter's
 * criteria are read from the request by ReportGenerator.getCriteriaColumns).
 */
public class CIHistoryReportHandlerForm extends AuditReportHandlerForm {
}
