/*
 * Drives the audit report handler through HTTP requests as the administrator or guest and checks
 * the values each response exposes (forward name, report markup, folder and column maps) along
 * with database rows and per-user report properties. Several tests depend on an earlier request in
 * the same test: paging, print preview and saving act on the report last generated, so a run comes
 * first. Properties read through ReportUtil carry the prefix 3_, the administrator's user id. The
 * last test skips HTTP and calls the handler directly with a proxied request and thread-local
 * helpdesk, user and credential, then clears them.
 */
package com.adventnet.servicedesk.reports.action;

import static com.adventnet.servicedesk.reports.action.ReportRequestHandlerTest.sql;
import static com.calvodex.servicedesk.TestServer.field;
import static com.calvodex.servicedesk.TestServer.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.Fixtures;
import com.calvodex.servicedesk.TestServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

class AuditReportHandlerTest {

	/**
	 * The module parameter names the operation; each test appends it and any further parameters.
	 */
	static final String PAGE = "/AuditReport.do?module=";
	/** The audits of March 2024: the software one alone with historyReport=2. */
	static final String MARCH = "&dateFilterColumn=204&preDateFilterType=custom&preFromDate=2024-03-01&preToDate=2024-03-31";

	/**
	 * Runs the March 2024 audit report with summary as historyReport. In the assertions below, 0
	 * gives hardware and software rows, 1 only hardware and 2 only software, matching the
	 * {1=Hardware changes, 2=Software changes} list.
	 */
	static HttpResponse<String> march(String summary) throws Exception {
		return get("administrator", PAGE + "show_report_page&historyReport=" + summary + MARCH);
	}

	@Test
	void opensTheDesignerWithTheSummaryReportsAndDateColumns() throws Exception {
		HttpResponse<String> page = get("administrator", PAGE + "auditmainpage");
		assertEquals("auditmainpage Reports", field(page, "forward") + " " + field(page, "tabName"));
		assertEquals("{1=Hardware changes, 2=Software changes}", field(page, "summary_reports"));
		assertEquals("{204=Audit time}", field(page, "date_filters"));
	}

	@Test
	void opensTheDesignerFromTheInventoryHomeWithTheFolders() throws Exception {
		HttpResponse<String> page = get("administrator", PAGE + "InventoryHomeauditpage");
		assertEquals("InventoryHomeauditpage", field(page, "forward"));
		assertFalse(field(page, "folder_names").contains("sdp.folder.auditreport"));
		// The audit folder is offered only while this GlobalConfig row turns the Assets module on.
		// The finally block deletes the row again, so later tests see the default state.
		Fixtures.sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ModuleStatus', 'Assets', 'true')");
		try {
			page = get("administrator", PAGE + "InventoryHomeauditpage");
		} finally {
			Fixtures.sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'ModuleStatus' AND PARAMETER = 'Assets'");
		}
		assertTrue(field(page, "folder_names").contains("20=sdp.folder.auditreport"));
		assertEquals("{204=Audit time}", field(page, "date_filters"));
	}

	@Test
	void generatesTheAuditsOfADateRangeAndSummary() throws Exception {
		HttpResponse<String> all = march("0");
		assertEquals("show_report_page 1 0 true", field(all, "forward") + " " + field(all, "TOTAL_PAGES") + " " + field(all, "PAGE_INDEX") + " " + field(all, "fromAuditReport"));
		String report = field(all, "report");
		// Each cell is matched with its angle bracket or leading space, so a longer value or a
		// differently formatted time cannot pass the check.
		for (String cell : new String[] {">Memory 8 GB to 16 GB<", ">Installed LibreOffice 7.6<", " 10:00 AM<"}) {
			assertTrue(report.contains(cell), cell + " in " + report);
		}
		assertFalse(report.contains("Flash Player"));
		report = field(march("2"), "report");
		assertTrue(report.contains(">Installed LibreOffice 7.6<"));
		assertFalse(report.contains("Memory 8 GB"));
		// A run not loaded from a saved report leaves freshReport true for user 3. A saved run
		// leaves it false, as the history report test shows.
		assertEquals(Boolean.TRUE, ReportUtil.getInstance().getUserReportProperties("3_freshReport"));
	}

	@Test
	void generatesTheAuditsOfAPredefinedPeriod() throws Exception {
		// The audit time is the current instant, so the predefined today filter picks it up.
		// RETURNING makes the insert yield a row, which the sql helper needs because it reads a
		// result set.
		sql("INSERT INTO InventoryAudit VALUES (10, 'WS-NEW-10', 'Hardware', 'Added monitor', " + System.currentTimeMillis() + ") RETURNING AUDITID");
		String report = field(get("administrator", PAGE + "show_report_page&dateFilterColumn=204&preDateFilterType=predefined&dateFilterType=today"), "report");
		assertTrue(report.contains(">Added monitor<"));
		assertFalse(report.contains("Memory 8 GB"));
	}

	@Test
	void runsASavedAuditReportFromItsKeptCompiledReport() throws Exception {
		HttpResponse<String> run = get("administrator", PAGE + "generate_report&report_id=20");
		assertEquals("show_report_page 1 0", field(run, "forward") + " " + field(run, "TOTAL_PAGES") + " " + field(run, "PAGE_INDEX"));
		assertTrue(field(run, "report").contains(">Installed LibreOffice 7.6<"));
		assertFalse(field(run, "report").contains("Memory 8 GB"));
		assertTrue(field(run, "folderDetails").contains("2=Admin reports"));
		// Running the saved report kept its compiled form on disk, under the owner's id and the
		// report id.
		assertTrue(new File(System.getProperty("server.dir"), "reports/3/20.jasper").exists());
		String copy = get("administrator", "/CustomReportHandler.do?operation=create_duplicate_report&report_id=20&reportName=Copy&folderId=2").body();
		// The duplicate answer has the form success_<id>, and substring(8) drops the
		// eight-character prefix: success_42 yields 42.
		assertTrue(field(get("administrator", PAGE + "generate_report&report_id=" + copy.substring(8)), "report").contains(">Installed LibreOffice 7.6<"), copy);
	}

	@Test
	void showsAnotherPageOfTheReportGenerated() throws Exception {
		// Paging reads the report generated last in the session, so a run must come first.
		march("1");
		HttpResponse<String> page = get("administrator", PAGE + "generate_next_report_page&TOTAL_PAGES=1&PAGE_INDEX=0");
		assertEquals("show_report_page 1 0 true", field(page, "forward") + " " + field(page, "TOTAL_PAGES") + " " + field(page, "PAGE_INDEX") + " " + field(page, "fromAuditReport"));
		assertTrue(field(page, "report").contains(">Memory 8 GB to 16 GB<"));
	}

	@Test
	void previewsAllPagesForPrinting() throws Exception {
		// Print preview also needs a generated report; summary 2 gives the software rows checked
		// below.
		march("2");
		HttpResponse<String> preview = get("administrator", PAGE + "print_preview");
		assertEquals("print_preview", field(preview, "forward"));
		assertTrue(field(preview, "report").contains(">Installed LibreOffice 7.6<"));
	}

	@Test
	void showsTheSavePages() throws Exception {
		HttpResponse<String> page = get("administrator", PAGE + "show_save_page");
		assertEquals("show_save_page", field(page, "forward"));
		assertTrue(field(page, "all_folder_names").contains("2=Admin reports"));
		assertEquals("save_report", field(get("administrator", PAGE + "save_report"), "forward"));
		// Opening the save pages stores the report type under the administrator's key.
		assertEquals("Audit Reports", ReportUtil.getInstance().getUserReportProperties("3_reportType"));
	}

	@Test
	void savesTheReportGeneratedAndRunsIt() throws Exception {
		march("1");
		String body = get("administrator", PAGE + "save_report_as&reportName=Hardware+in+March&desc=Memory+and+disks&folderId=2&ispublic=false").body();
		assertTrue(body.matches("success_\\d+"), body);
		String id = body.substring(8);
		// In order, the joined row reads: name, folder 2, owner 3, private, report type 4, history
		// summary 1 and date column 204.
		assertEquals("Hardware in March 2 3 false 4 1 204", sql("SELECT REPORT_NAME || ' ' || FOLDER_ID || ' ' || OWNERID || ' ' || IS_PUBLIC || ' ' || REPORTTYPE_ID || ' ' || HISTORYREPORT || ' ' || DATEFILTERCOLUMN"
				+ " FROM CustomReport_Details d JOIN CustomReport_HistoryDetails h ON h.REPORTID = d.REPORTID WHERE d.REPORTID = " + id));
		assertEquals("1", sql("SELECT COUNT(*) FROM SystemLog WHERE DESCRIPTION = 'Report Added\nReport ID:" + id + "\nReport Name: Hardware in March\nFolder ID: 2\nFolder Name: Admin reports'"));
		// Running the saved report applies summary 1 again, so only hardware rows come back.
		String report = field(get("administrator", PAGE + "generate_report&report_id=" + id), "report");
		assertTrue(report.contains(">Memory 8 GB to 16 GB<"));
		assertFalse(report.contains("LibreOffice"));
	}

	@Test
	void opensASavedReportForEditing() throws Exception {
		HttpResponse<String> page = get("administrator", PAGE + "edit_report&report_id=20");
		assertEquals("auditmainpage", field(page, "forward"));
		assertEquals("{204=Audit time}", field(page, "date_filters"));
		ReportUtil util = ReportUtil.getInstance();
		// Editing loads the saved report's settings into the user's properties: summary 2, its
		// from date, report id 20 and the edited flag.
		assertEquals("2 2024-03-01 20 true", util.getUserReportProperties("3_historyReport") + " " + util.getUserReportProperties("3_preFromDate") + " "
				+ util.getUserReportProperties("3_reportId") + " " + util.getUserReportProperties("3_editedReport"));
	}

	@Test
	void showsTheReportsHomeForAnyOtherModuleAndRefusesWithoutTheRoleOrTheReport() throws Exception {
		HttpResponse<String> home = get("administrator", PAGE + "no_such_page");
		// An unknown module falls through to the reports home under the failure forward, which
		// still carries the home view and folder list.
		assertEquals("failure", field(home, "forward"));
		assertTrue(field(home, "report_home_view").contains("Software changes of March 2024(20)"));
		assertTrue(field(home, "folder_names").contains("2=Admin reports"));
		// Both cases are refused with the ReportException forward: guest lacks the role, and this
		// handler also turns away report 4.
		assertEquals("ReportException", field(get("guest", PAGE + "auditmainpage"), "forward"));
		assertEquals("ReportException", field(get("administrator", PAGE + "generate_report&report_id=4"), "forward"));
	}

	@Test
	void servesAuditReportsInTheDefaultHelpdeskOnly() throws Exception {
		TestServer.recreateDatabase();
		// The proxy answers auditmainpage for the module parameter and null for every other call,
		// so the handler sees no other input.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpServletRequest.class},
				(proxy, method, args) -> "getParameter".equals(method.getName()) && "module".equals(args[0]) ? "auditmainpage" : null);
		ActionMapping mapping = new ActionMapping();
		// Only the AuthError forward is registered, so the name of the returned forward shows
		// which outcome the handler chose.
		mapping.addForwardConfig(new ActionForward("AuthError", "/auth", false));
		// The user holds the inventory and report roles, so helpdesk 2, rather than a missing
		// role, is what the expected refusal tests.
		MDHThreadLocal.setHelpdesk(2L);
		MDHThreadLocal.setUserId(3L);
		AuthUtil.setUserCredential(new Credential(3, 1, List.of("ViewInventoryWS", "ViewReports")));
		try {
			assertEquals("AuthError", new AuditReportHandler().execute(mapping, null, req, null).getName());
		} finally {
			// These calls reset the credential, helpdesk and user even when the assertion fails,
			// so later tests on this thread start without them.
			AuthUtil.setUserCredential(null);
			MDHThreadLocal.clear();
		}
	}
}
