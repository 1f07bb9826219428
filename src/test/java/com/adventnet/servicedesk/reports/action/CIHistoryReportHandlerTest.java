/*
 * Exercises the CI history report through HTTP requests as the administrator: it opens the filter
 * page, runs filtered reports, pages, prints, saves and edits them, lists a column's filter
 * operators and refuses a user without the roles. Filters are passed as repeated filterColumn,
 * filterCriteria and filterValue parameters. The assertions show that all given filters must hold
 * at once. Paging, printing and saving act on the report generated last, so those tests call
 * mailServer first.
 */
package com.adventnet.servicedesk.reports.action;

import static com.adventnet.servicedesk.reports.action.ReportRequestHandlerTest.sql;
import static com.calvodex.servicedesk.TestServer.field;
import static com.calvodex.servicedesk.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.reports.utils.ReportUtil;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class CIHistoryReportHandlerTest {

	static final String PAGE = "/CIHistoryReport.do?module=";

	/**
	 * The changes of March 2024 of the CIs whose name contains "MAIL" (any case).
	 */
	static HttpResponse<String> mailServer() throws Exception {
		// The audit date filter is reused with column 204 swapped for 215, which is Modified time
		// here. Criterion 3 on column 211 is contains, per the operator list checked further down.
		return get("administrator", PAGE + "show_report_page&filterColumn=211&filterCriteria=3&filterValue=MAIL" + AuditReportHandlerTest.MARCH.replace("204", "215"));
	}

	@Test
	void opensTheFilterPage() throws Exception {
		HttpResponse<String> page = get("administrator", PAGE + "CIHistoryPage");
		assertEquals("CIHistoryPage true true 0 2", field(page, "forward") + " " + field(page, "isCIHistoryReport") + " " + field(page, "IsCIHistory") + " "
				+ field(page, "dateFilterColumn") + " " + field(page, "dateFilterType"));
		assertEquals("{215=Modified time}", field(page, "date_columns"));
		assertEquals("{211=CI, 212=Attribute, 213=Previous value, 214=Current value, 215=Modified time}", field(page, "filter_columns"));
		// Opening the page stores module 21 as the administrator's current module.
		assertEquals(21L, ReportUtil.getInstance().getUserReportProperties("3_moduleID"));
	}

	@Test
	void generatesTheChangesOfTheFilter() throws Exception {
		HttpResponse<String> changes = mailServer();
		assertEquals("show_report_page 1 0 true CIHistory", field(changes, "forward") + " " + field(changes, "TOTAL_PAGES") + " " + field(changes, "PAGE_INDEX") + " "
				+ field(changes, "isCIHistory") + " " + field(changes, "fromCIHistoryReport"));
		String report = field(changes, "report");
		for (String cell : new String[] {">Debian 12<", ">16 GB<", " 08:00 AM<"}) {
			assertTrue(report.contains(cell), cell + " in " + report);
		}
		assertFalse(report.contains("backup-server"));
		// Criterion 2 (is not) keeps every CI except mail-server. No date range is given, so all
		// dates count.
		report = field(get("administrator", PAGE + "show_report_page&filterColumn=211&filterCriteria=2&filterValue=mail-server"), "report");
		assertTrue(report.contains(">web-portal<") && report.contains(">backup-server<"));
		assertFalse(report.contains("Debian"));
		// Criterion 5 (starts with) on the CI, combined with criterion 12 on Modified time for one
		// day, keeps only that day's change to the mail CI.
		report = field(get("administrator", PAGE + "show_report_page&filterColumn=211&filterCriteria=5&filterValue=mail&filterColumn=215&filterCriteria=12&filterValue=2024-03-18"), "report");
		assertTrue(report.contains(">Debian 12<") && !report.contains(">16 GB<"), report);
		// Does not contain mail, together with ends with server, keeps backup-server and drops
		// both web-portal and the mail CI, so the two conditions combine with and.
		report = field(get("administrator", PAGE + "show_report_page&filterColumn=211&filterCriteria=4&filterValue=mail&filterColumn=211&filterCriteria=6&filterValue=server"), "report");
		assertTrue(report.contains(">backup-server<") && !report.contains(">web-portal<") && !report.contains("Debian"), report);
	}

	@Test
	void showsAnotherPage() throws Exception {
		mailServer();
		// Paging acts on the report that mailServer generated above.
		HttpResponse<String> page = get("administrator", PAGE + "generate_next_report_page&TOTAL_PAGES=1&PAGE_INDEX=0");
		assertEquals("show_report_page 1 CIHistory", field(page, "forward") + " " + field(page, "TOTAL_PAGES") + " " + field(page, "fromCIHistoryReport"));
		assertTrue(field(page, "report").contains(">Debian 12<"));
	}

	@Test
	void runsASavedReport() throws Exception {
		HttpResponse<String> run = get("administrator", PAGE + "generate_report&report_id=21");
		assertEquals("show_report_page 1", field(run, "forward") + " " + field(run, "TOTAL_PAGES"));
		assertTrue(field(run, "folderDetails").contains("21=sdp.folder.cihistoryreport"));
		assertTrue(field(run, "report").contains(">Debian 12<"));
		assertFalse(field(run, "report").contains("backup-server"));
		// Running a saved report leaves freshReport false, unlike a fresh run.
		assertEquals(Boolean.FALSE, ReportUtil.getInstance().getUserReportProperties("3_freshReport"));
	}

	@Test
	void showsTheSavePage() throws Exception {
		HttpResponse<String> page = get("administrator", PAGE + "save_report");
		assertEquals("save_report", field(page, "forward"));
		assertTrue(field(page, "all_folder_names").contains("21=sdp.folder.cihistoryreport"));
		assertEquals("CIHistory Reports", ReportUtil.getInstance().getUserReportProperties("3_reportType"));
	}

	@Test
	void savesTheReportWithItsCriteria() throws Exception {
		mailServer();
		String body = get("administrator", PAGE + "save_report_as&reportName=Mail+server&desc=&folderId=21&ispublic=true").body();
		assertTrue(body.matches("success_\\d+"), body);
		// CRITERIA holds a JSON array. The PostgreSQL ->0->> operators read the first criterion's
		// fields as text, and the value keeps the case it was typed in.
		assertEquals("5 true 211 3 MAIL", sql("SELECT REPORTTYPE_ID || ' ' || IS_PUBLIC || ' ' || (CRITERIA::json->0->>'COLUMN_ID') || ' ' || (CRITERIA::json->0->>'CRITERIA_ID') || ' '"
				+ " || (CRITERIA::json->0->>'VALUE') FROM CustomReport_Details d JOIN CustomReport_HistoryDetails h ON h.REPORTID = d.REPORTID WHERE d.REPORTID = " + body.substring(8)));
		// The saved criteria are applied again when the report is run by id.
		assertTrue(field(get("administrator", PAGE + "generate_report&report_id=" + body.substring(8)), "report").contains(">Debian 12<"));
	}

	@Test
	void previewsAllPagesForPrinting() throws Exception {
		mailServer();
		HttpResponse<String> preview = get("administrator", PAGE + "print_preview");
		assertEquals("print_preview", field(preview, "forward"));
		assertTrue(field(preview, "report").contains(">Debian 12<"));
	}

	@Test
	void opensASavedReportForEditing() throws Exception {
		HttpResponse<String> page = get("administrator", PAGE + "edit_report&report_id=21");
		assertEquals("CIHistoryPage CI history report {215=Modified time}", field(page, "forward") + " " + field(page, "CIHistory_report") + " " + field(page, "date_columns"));
		String criteria = field(page, "criteriaDetails");
		// Report 21's stored criterion has the value mail in lower case, unlike the one saved in
		// the test above.
		assertTrue(criteria.contains("COLUMN_ID=211") && criteria.contains("CRITERIA_ID=3") && criteria.contains("VALUE=mail"), criteria);
		assertEquals(21L, ReportUtil.getInstance().getUserReportProperties("3_reportId"));
	}

	@Test
	void listsTheCriteriaOfAColumnAsXML() throws Exception {
		get("administrator", PAGE + "CIHistoryPage");
		// The filter page is opened first, which stores the module for the user as checked above,
		// before the operators of column 211 are requested.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ReportCriteriaType criteria_type='String' criteria_typeid='1'><ReportCriteria criteria_id=\"1\" criteria_name=\"is\"/>"
				+ "<ReportCriteria criteria_id=\"2\" criteria_name=\"is not\"/><ReportCriteria criteria_id=\"3\" criteria_name=\"contains\"/>"
				+ "<ReportCriteria criteria_id=\"4\" criteria_name=\"does not contain\"/><ReportCriteria criteria_id=\"5\" criteria_name=\"starts with\"/>"
				+ "<ReportCriteria criteria_id=\"6\" criteria_name=\"ends with\"/></ReportCriteriaType>", get("administrator", PAGE + "get_criteria_operator&column_id=211").body());
	}

	@Test
	void refusesWithoutTheRoles() throws Exception {
		assertEquals("ReportException", field(get("guest", PAGE + "CIHistoryPage"), "forward"));
	}
}
